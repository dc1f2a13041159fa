/*
 * Splits one line of bytes into fields by running a splitting function that appends each field to
 * an array the caller supplies. The function is passed in directly or built from a set of
 * separator bytes or chars. accept empties the array before each call, so the returned array holds
 * only the fields of the latest line.
 */
package edu.ixlaza.pmglab.ccf.toolkit.text;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.Assert;

import java.util.function.BiConsumer;

public class CustomSeparator implements ISeparator {
    /**
     * Receives the line and the already cleared output array, and must append every field to that
     * array.
     */
    private final BiConsumer<ByteCode, BaseArray<ByteCode>> function;

    /**
     * 自定义分隔函数，分隔函数不可为null
     *
     * @param function 分隔函数
     */
    public CustomSeparator(BiConsumer<ByteCode, BaseArray<ByteCode>> function) {
        Assert.that(function != null);
        this.function = function;
    }

    /**
     * 自定义分隔符，如果分隔符为null，或为空，则全部文本作为一个字段
     *
     * @param separators 分隔符
     */
    public CustomSeparator(byte... separators) {
        this((lineCache, values) -> {
            if (separators == null || separators.length == 0) {
                values.add(lineCache);
            } else {
                // mark is where the current field begins. Each byte that matches any separator
                // closes one field, so adjacent separators give an empty field: with ',' and ';'
                // the line a,b;;c gives a, b, an empty field, then c.
                int mark = 0;
                int length = lineCache.length();

                for (int start = 0; start < length; ++start) {
                    for (byte separator : separators) {
                        if (lineCache.byteAt(start) == separator) {
                            values.add(lineCache.subByteCode(mark, start));
                            mark = start + 1;
                            break;
                        }
                    }
                }

                // The tail after the last separator is always added, so a line ending in a
                // separator ends with an empty field, and an empty line gives one empty field.
                values.add(lineCache.subByteCode(mark));
            }
        });
    }

    /**
     * 自定义分隔符，如果分隔符为null，或为空，则全部文本作为一个字段
     *
     * @param separators 分隔符
     */
    public CustomSeparator(char... separators) {
        this((lineCache, values) -> {
            if (separators == null || separators.length == 0) {
                values.add(lineCache);
            } else {
                int mark = 0;
                int length = lineCache.length();

                for (int start = 0; start < length; ++start) {
                    for (char separator : separators) {
                        // The byte is widened to a signed int before the comparison, so only chars
                        // 0 to 127 can ever match.
                        if (lineCache.byteAt(start) == separator) {
                            values.add(lineCache.subByteCode(mark, start));
                            mark = start + 1;
                            break;
                        }
                    }
                }

                values.add(lineCache.subByteCode(mark));
            }
        });
    }

    @Override
    public BaseArray<ByteCode> accept(ByteCode lineCache, BaseArray<ByteCode> values) {
        // Clearing first lets one array be reused line after line.
        values.clear();
        this.function.accept(lineCache, values);
        return values;
    }
}
