/*
 * Splits one line of Bytes into fields and appends them to a caller-supplied list, using a
 * splitting function fixed at construction. The function comes straight from the caller, from a
 * template in which each "{}" marks a field between literal text, or from one or more single-byte
 * delimiters; accept just runs it. A template that does not fit a line throws
 * IllegalArgumentException.
 */
package edu.ixlaza.pmglab.io.text.reader;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.Assert;

import java.util.function.BiConsumer;

/**
 * @Description: 数据的分割行为描述符号
 */
public class CustomSeparator implements ISeparator {
    private final BiConsumer<Bytes, List<Bytes>> function;

    public CustomSeparator(BiConsumer<Bytes, List<Bytes>> function) {
        Assert.that(function != null);
        this.function = function;
    }

    /**
     * The template is first compiled into keywords, where null marks a placeholder and a non-null
     * entry is literal text; for example "{}:{}" becomes [null, ":", null]. A '{' not followed by
     * '}' stays part of the literal.
     */
    public CustomSeparator(String format) {
        Bytes rule = new Bytes(format);
        List<Bytes> keywords = new List<>();
        int index = 0;
        int offset = 0;

        // 构建关键词列表
        while (index < rule.length()) {
            if (rule.fastByteAt(index) == '{' && index < rule.length() - 1 && rule.fastByteAt(index + 1) == '}') {
                if (index != offset) {
                    keywords.add(rule.subBytes(offset, index));
                }

                index += 2;
                offset = index;
                // Two placeholders with nothing between them, as in "{}{}", are rejected because
                // no literal could tell where the first field ends.
                if (keywords.size() >= 1 && keywords.fastLastGet(0) == null) {
                    throw new IllegalArgumentException("Ambiguous format: adjacent placeholders without separators");
                }
                keywords.add(null);
            } else {
                index++;
            }
        }

        // 添加最后的非占位符部分
        if (index != offset) {
            keywords.add(rule.subBytes(offset, index));
        }

        // 定义分隔函数
        if (keywords.size() == 0) {
            // An empty template yields a function that adds no fields.
            this.function = (lineCache, container) -> {
            };
        } else {
            // A cursor index1 walks the line: a placeholder takes the bytes up to the first
            // occurrence of the following literal, and i++ consumes that literal with it. Tracing
            // "{}:{}" on "chr1:100": ':' is found at 4, "chr1" is added and index1 becomes 5. The
            // final placeholder then takes "100", and index1 reaches 8, the line length.
            this.function = (lineCache, container) -> {
                int index1 = 0;
                outer: for (int i = 0; i < keywords.size(); i++) {
                    Bytes keyword = keywords.fastGet(i);
                    if (keyword == null) {
                        // 占位符处理
                        if (i != keywords.size() - 1) {
                            Bytes nextKeyword = keywords.fastGet(i + 1);
                            if (nextKeyword == null) {
                                throw new IllegalArgumentException("Ambiguous format: adjacent placeholders without separators");
                            }
                            // 匹配占位符之间的内容
                            if (index1 + nextKeyword.length() > lineCache.length()) {
                                // The following literal cannot fit in what is left of the line.
                                throw new IllegalArgumentException("Input does not match the format: " + format);
                            }
                            search:
                            for (int j = index1; j < lineCache.length() - nextKeyword.length() + 1; j++) {
                                for (int k = 0; k < nextKeyword.length(); k++) {
                                    if (lineCache.fastByteAt(j + k) != nextKeyword.fastByteAt(k)) {
                                        continue search;
                                    }
                                }

                                // 找到占位符之后的关键词
                                container.add(lineCache.subBytes(index1, j));
                                index1 = j + nextKeyword.length();
                                i++;
                                continue outer;
                            }

                            throw new IllegalArgumentException("Input does not match the format: " + format);
                        } else {
                            // 最后一个占位符, 直接取剩余的部分
                            container.add(lineCache.subBytes(index1));
                            index1 = lineCache.length();
                        }
                    } else {
                        // 匹配非占位符部分
                        if (lineCache.startsWith(keyword)) {
                            // Only a leading literal reaches this branch, because every literal
                            // after a placeholder is consumed by the search above, so index1 is
                            // still 0 and checking the line start is enough.
                            index1 += keyword.length();
                        } else {
                            // 未找到匹配
                            throw new IllegalArgumentException("Input does not match the format: " + format);
                        }
                    }
                }

                // 检查是否所有内容都被分配
                if (index1 != lineCache.length()) {
                    // Bytes left over after a trailing literal fail the match; e.g. "{}:" on "a:b"
                    // leaves index1 at 2 of 3 and throws.
                    throw new IllegalArgumentException("Input does not match the format: " + format);
                }
            };
        }
    }

    public CustomSeparator(byte... separators) {
        if (separators == null || separators.length == 0) {
            // With no delimiter bytes the whole line becomes the single field.
            this.function = (lineCache, container) -> container.add(lineCache);
        } else if (separators.length == 1) {
            byte separator = separators[0];
            // Each delimiter ends a field and the remainder is always added, so n delimiters give
            // n+1 fields, empty ones included: "a,,b" gives "a", "" and "b".
            this.function = (lineCache, container) -> {
                int index = 0;
                for (int i = 0; i < lineCache.length(); i++) {
                    if (lineCache.fastByteAt(i) == separator) {
                        container.add(lineCache.subBytes(index, i));
                        index = i + 1;
                    }
                }

                // 添加剩余的内容
                container.add(lineCache.subBytes(index));
            };
        } else {
            // Any of the given bytes ends a field; break stops testing the rest once one matches.
            this.function = (lineCache, container) -> {
                int index = 0;
                for (int i = 0; i < lineCache.length(); i++) {
                    for (byte separator : separators) {
                        if (lineCache.fastByteAt(i) == separator) {
                            container.add(lineCache.subBytes(index, i));
                            index = i + 1;
                            break;
                        }
                    }
                }

                // 添加剩余的内容
                container.add(lineCache.subBytes(index));
            };
        }
    }

    /**
     * Fields are appended to the container; it is not cleared first.
     */
    @Override
    public void accept(Bytes bytes, List<Bytes> container) {
        this.function.accept(bytes, container);
    }
}
