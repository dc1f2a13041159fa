/*
 * Splits one line of text into fields wherever any byte from a chosen separator set occurs. The
 * set is chosen from a keyword or taken from a literal string. A run of adjacent separators yields
 * no empty fields between them, so "a\t\tb" gives "a" and "b".
 */
package edu.ixlaza.pmglab.kgga.io;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.text.reader.ISeparator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ConsecutiveSeparator implements ISeparator {
    byte[] sepBytes;

    /**
     * Null or empty means space plus tab. The keywords match in any case. Any other string
     * contributes each of its UTF-8 bytes as a separate separator, so ";|" splits on either
     * character, not on the pair.
     */
    public ConsecutiveSeparator(String sepString) {
        if (sepString == null || sepString.isEmpty()) {
            this.sepBytes = new byte[]{' ', '\t'};
        } else if (sepString.equalsIgnoreCase("UNIVERSAL")) {
            this.sepBytes = new byte[]{'\t', ' ', ','};
        } else if (sepString.equalsIgnoreCase("TAB")) {
            this.sepBytes = new byte[]{'\t'};
        } else if (sepString.equalsIgnoreCase("BLANK")) {
            this.sepBytes = new byte[]{' '};
        } else if (sepString.equalsIgnoreCase("COMMA")) {
            this.sepBytes = new byte[]{','};
        } else {
            this.sepBytes = sepString.getBytes(StandardCharsets.UTF_8);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (sepBytes != null) {
            // Sorting in place reorders sepBytes, which accept does not depend on. Bytes are
            // appended as numbers, so TAB prints "9,".
            Arrays.sort(sepBytes);
            for (byte sepByte : sepBytes) {
                sb.append(sepByte);
                sb.append(",");
            }
        }

        return sb.toString();
    }

    @Override
    public void accept(Bytes bytes, List<Bytes> values) {
        int mark = 0;
        boolean isHit = false;
        // Trimming first keeps leading and trailing whitespace from producing fields. The mark !=
        // start test skips zero-length fields between adjacent separators. The text after the last
        // separator is added unconditionally.
        bytes = bytes.trim();
        int length = bytes.length();

        for (int start = 0; start < length; start++) {
            isHit = false;
            for (byte sepByte : sepBytes) {
                if (bytes.byteAt(start) == sepByte) {
                    isHit = true;
                    break;
                }
            }

            if (isHit) {
                if (mark != start) {
                    values.add(bytes.subBytes(mark, start));
                }
                mark = start + 1;
            }
        }

        values.add(bytes.subBytes(mark));
    }
}
