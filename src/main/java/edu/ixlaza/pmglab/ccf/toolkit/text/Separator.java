/*
 * Named splitting rules, each backed by a CustomSeparator to which accept delegates. The plain
 * rules cut at every delimiter byte. BDD, CDD and SDD also keep double-quoted stretches together
 * as one field and drop the enclosing quotes. NONE keeps the line whole.
 */
package edu.ixlaza.pmglab.ccf.toolkit.text;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.array.BaseArray;

public enum Separator implements ISeparator {
    /**
     * Space (32) and tab each end a field, so two blanks in a row yield an empty field between
     * them; no trimming is done.
     */
    BLANK(new CustomSeparator((lineCache, values) -> {
        int mark = 0;
        int length = lineCache.length();

        for (int start = 0; start < length; ++start) {
            if (lineCache.byteAt(start) == 32 || lineCache.byteAt(start) == '\t') {
                values.add(lineCache.subByteCode(mark, start));
                mark = start + 1;
            }
        }

        values.add(lineCache.subByteCode(mark));
    })),
    TAB(new CustomSeparator((lineCache, values) -> {
        int mark = 0;
        int length = lineCache.length();

        // Only tab ends a field here; spaces stay inside field values.
        for (int start = 0; start < length; ++start) {
            if (lineCache.byteAt(start) == '\t') {
                values.add(lineCache.subByteCode(mark, start));
                mark = start + 1;
            }
        }

        values.add(lineCache.subByteCode(mark));
    })),
    COMMA(new CustomSeparator((lineCache, values) -> {
        int mark = 0;
        int length = lineCache.length();

        for (int start = 0; start < length; ++start) {
            if (lineCache.byteAt(start) == ',') {
                values.add(lineCache.subByteCode(mark, start));
                mark = start + 1;
            }
        }

        values.add(lineCache.subByteCode(mark));
    })),
    SEMICOLON(new CustomSeparator((lineCache, values) -> {
        int mark = 0;
        int length = lineCache.length();

        for (int start = 0; start < length; ++start) {
            if (lineCache.byteAt(start) == ';') {
                values.add(lineCache.subByteCode(mark, start));
                mark = start + 1;
            }
        }

        values.add(lineCache.subByteCode(mark));
    })),
    /**
     * Built through the char constructor, so any one of tab, space, comma or semicolon ends a
     * field.
     */
    UNIVERSAL(new CustomSeparator('\t', ' ', ',', ';')),
    /**
     * A quote-aware split on space or tab. Each double quote flips the in-quote state, and a
     * delimiter counts only outside quotes. A field whose first byte, at mark, is a quote is cut
     * from mark+1 up to i-1 (exclusive). This drops the opening quote and the byte just before the
     * delimiter.
     */
    BDD(new CustomSeparator((lineCache, values) -> {
        int mark = 0;
        boolean quotation = false;

        // An empty line yields no fields at all, unlike the plain rules, which yield one empty
        // field.
        if (lineCache.length() == 0) {
            return;
        }

        for (int i = 0; i < lineCache.length(); i++) {
            if (lineCache.byteAt(i) == '\"') {
                quotation = !quotation;
            }
            if (!quotation) {
                if (lineCache.byteAt(i) == ' ' || lineCache.byteAt(i) == '\t') {
                    // This tests the field's first byte at mark, not the delimiter at i.
                    if (lineCache.byteAt(mark) == '"') {
                        values.add(lineCache.subByteCode(mark + 1, i - 1));
                    } else {
                        values.add(lineCache.subByteCode(mark, i));
                    }
                    mark = i + 1;
                }
            }
        }
        // For the final field: it is empty when the line ends on a delimiter, and a single byte is
        // kept as is, even a lone quote. Otherwise the quotes are stripped only when the field
        // starts with a quote and the byte that lastByteAt(0) gives is also a quote.
        if (lineCache.length() == mark) {
            values.add(lineCache.subByteCode(mark));
        } else if (lineCache.length() == mark + 1) {
            // here is one character. so add it directly.
            values.add(lineCache.subByteCode(mark));
        } else {
            // find left quotation
            if (lineCache.byteAt(mark) == '\"') {
                // find right quotation
                if (lineCache.lastByteAt(0) == '\"') {
                    values.add(lineCache.subByteCode(mark + 1, lineCache.length() - 1));
                } else {
                    values.add(lineCache.subByteCode(mark));
                }
            } else {
                values.add(lineCache.subByteCode(mark));
            }
        }
    })),
    /**
     * Uses the same quote handling as BDD, with comma as the delimiter. For "a,b",c: the quote at
     * 0 opens, the comma at 2 is ignored, and the quote at 4 closes. The comma at 5 then emits
     * subByteCode(1, 4), which is a,b, and the one-byte branch adds the tail c.
     */
    CDD(new CustomSeparator((lineCache, values) -> {
        int mark = 0;
        boolean quotation = false;

        if (lineCache.length() == 0) {
            return;
        }

        for (int i = 0; i < lineCache.length(); i++) {
            if (lineCache.byteAt(i) == '\"') {
                quotation = !quotation;
            }
            if (!quotation) {
                if (lineCache.byteAt(i) == ',') {
                    if (lineCache.byteAt(mark) == '"') {
                        values.add(lineCache.subByteCode(mark + 1, i - 1));
                    } else {
                        values.add(lineCache.subByteCode(mark, i));
                    }
                    mark = i + 1;
                }
            }
        }
        if (lineCache.length() == mark) {
            values.add(lineCache.subByteCode(mark));
        } else if (lineCache.length() == mark + 1) {
            // here is one character. so add it directly.
            values.add(lineCache.subByteCode(mark));
        } else {
            // find left quotation
            if (lineCache.byteAt(mark) == '\"') {
                // find right quotation
                if (lineCache.lastByteAt(0) == '\"') {
                    values.add(lineCache.subByteCode(mark + 1, lineCache.length() - 1));
                } else {
                    values.add(lineCache.subByteCode(mark));
                }
            } else {
                values.add(lineCache.subByteCode(mark));
            }
        }
    })),
    /**
     * Uses the same quote handling as CDD, with semicolon as the delimiter.
     */
    SDD(new CustomSeparator((lineCache, values) -> {
        int mark = 0;
        boolean quotation = false;

        if (lineCache.length() == 0) {
            return;
        }

        for (int i = 0; i < lineCache.length(); i++) {
            if (lineCache.byteAt(i) == '\"') {
                quotation = !quotation;
            }
            if (!quotation) {
                if (lineCache.byteAt(i) == ';') {
                    if (lineCache.byteAt(mark) == '"') {
                        values.add(lineCache.subByteCode(mark + 1, i - 1));
                    } else {
                        values.add(lineCache.subByteCode(mark, i));
                    }
                    mark = i + 1;
                }
            }
        }
        if (lineCache.length() == mark) {
            values.add(lineCache.subByteCode(mark));
        } else if (lineCache.length() == mark + 1) {
            // here is one character. so add it directly.
            values.add(lineCache.subByteCode(mark));
        } else {
            // find left quotation
            if (lineCache.byteAt(mark) == '\"') {
                // find right quotation
                if (lineCache.lastByteAt(0) == '\"') {
                    values.add(lineCache.subByteCode(mark + 1, lineCache.length() - 1));
                } else {
                    values.add(lineCache.subByteCode(mark));
                }
            } else {
                values.add(lineCache.subByteCode(mark));
            }
        }
    })),
    /**
     * Keeps every line, empty or not, as exactly one field.
     */
    NONE(new CustomSeparator((lineCache, values) -> values.add(lineCache)));

    final ISeparator separator;

    Separator(CustomSeparator separator) {
        this.separator = separator;
    }

    /**
     * Delegation keeps CustomSeparator's clear-then-fill behaviour, so container is both refilled
     * and returned.
     */
    @Override
    public BaseArray<ByteCode> accept(ByteCode lineCache, BaseArray<ByteCode> container) {
        return this.separator.accept(lineCache, container);
    }
}
