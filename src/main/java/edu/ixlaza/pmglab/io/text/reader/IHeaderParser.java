/*
 * Strategies that decide whether a line is the header line and, if so, fill the header set with
 * field names. A header comes from parsing a line that starts with a marker, from a fixed list of
 * names, or from no line at all.
 */
package edu.ixlaza.pmglab.io.text.reader;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.InvalidFieldException;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;

/**
 * @Description: 表头解析器
 */
public interface IHeaderParser {
    /**
     * 以“#”开头的表头解析器
     */
    IHeaderParser BEGIN_WITH_1_NUMBER_SIGN = IHeaderParser.beginWith("#", true);

    /**
     * 首行为表头的解析器
     */
    IHeaderParser FIRST_LINE = IHeaderParser.beginWith("", false);

    /**
     * 不设置表头的解析器
     */
    IHeaderParser NO_HEADER_LINE = (data, separator, header) -> false;

    /**
     * Lines starting with the prefix are split with the given separator, optionally after dropping
     * the prefix, and every piece becomes a field name; other lines return false and leave header
     * untouched.
     */
    static IHeaderParser beginWith(String prefix, boolean removePrefix) {
        Bytes marker = new Bytes(prefix);

        return (data, separator, header) -> {
            if (data.startsWith(marker)) {
                List<String> cutValues;

                if (removePrefix) {
                    cutValues = separator.accept(data.subBytes(marker.length()))
                            .apply(Bytes::toString);
                } else {
                    cutValues = separator.accept(data).apply(Bytes::toString);
                }

                for (String fieldName : cutValues) {
                    // Empty names become "_" so that every column still gets a key.
                    if (fieldName == null || fieldName.length() == 0) {
                        fieldName = "_";
                    }

                    if (header.contains(fieldName)) {
                        int dupIndex = 1;
                        String baseName = fieldName;

                        while (true) {
                            // Duplicates get a counter suffix, joined by "_" unless the base
                            // already ends with one: "pos", "pos", "pos" become "pos", "pos_1",
                            // "pos_2", and two empty names become "_" and "_1".
                            fieldName = baseName + (baseName.endsWith("_") ? "" : "_") + dupIndex;
                            if (!header.contains(fieldName)) {
                                break;
                            }
                            dupIndex++;
                        }
                    }

                    header.add(fieldName);
                }

                return true;
            }

            return false;
        };
    }

    /**
     * 设置表头
     */
    static IHeaderParser assign(boolean returns, boolean checkLength, String... headers) {
        // The returns flag is what parse reports, that is, whether this line is taken as the
        // header. With checkLength the line is split only to count its fields, and a count other
        // than headers.length throws InvalidFieldException before any name is added.
        if (checkLength) {
            return (data, separator, header) -> {
                List<Bytes> firstLine = separator.accept(data);
                if (firstLine.size() != headers.length) {
                    throw new InvalidFieldException("Requires " + headers.length + " column fields, but " + firstLine.size() + " were provided");
                }
                header.addAll(headers);
                return returns;
            };
        } else {
            // Without the length check the line's content is never examined.
            return (data, separator, header) -> {
                header.addAll(headers);
                return returns;
            };
        }
    }

    /**
     * 表头解析
     *
     * @param data 存储了字节数组的存储器
     * @param separator 分隔符
     * @param header 输出的表头字段
     * @return 返回true表示为表头行
     */
    boolean parse(Bytes data, ISeparator separator, IndexableSet<String> header);
}
