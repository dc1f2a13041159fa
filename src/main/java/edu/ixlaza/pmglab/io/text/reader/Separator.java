/*
 * Ready-made splitting strategies, each delegating to a CustomSeparator built from fixed delimiter
 * bytes or from its own function. The plain variants split on every delimiter, and MULTI_BLANK
 * merges runs of blanks. BDD, CDD and SDD ignore delimiters inside double quotes and strip the
 * quotes around a field.
 */
package edu.ixlaza.pmglab.io.text.reader;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;

/**
 * @Description: 数据的分割行为描述枚举符号
 */
public enum Separator implements ISeparator {
    /**
     * 使用单个空格或制表符来分割字段
     */
    BLANK(new CustomSeparator((lineCache, container) -> {
        // Every space or tab ends a field, so "a", two spaces, then "b" gives "a", "" and "b".
        int index = 0;
        for (int i = 0, length = lineCache.length(); i < length; i++) {
            if (lineCache.fastByteAt(i) == ' ' || lineCache.fastByteAt(i) == '\t') {
                container.add(lineCache.subBytes(index, i));
                index = i + 1;
            }
        }

        // 添加剩余的内容
        container.add(lineCache.subBytes(index));
    })),

    /**
     * 使用空格或制表符来分割字段，相邻的多个分隔符之间不添加空字段
     */
    MULTI_BLANK(new CustomSeparator((lineCache, container) -> {
        int index = 0;
        for (int i = 0, length = lineCache.length(); i < length; i++) {
            if (lineCache.fastByteAt(i) == ' ' || lineCache.fastByteAt(i) == '\t') {
                // Leading blanks and runs of blanks add no empty field.
                if (index != i) {
                    container.add(lineCache.subBytes(index, i));
                }
                index = i + 1;
            }
        }

        // 添加剩余的内容
        if (index != lineCache.length() || index == 0) {
            container.add(lineCache.subBytes(index));
        }
    })),

    /**
     * 使用单个制表符来分割字段
     */
    TAB(new CustomSeparator((byte) '\t')),

    /**
     * 使用单个逗号符来分割字段
     */
    COMMA(new CustomSeparator((byte) ',')),

    /**
     * 使用单个分号符来分割字段
     */
    SEMICOLON(new CustomSeparator((byte) ';')),

    /**
     * 使用空格、逗号、分号、制表符等符号来分割字段
     */
    UNIVERSAL(new CustomSeparator((byte) '\t', (byte) ' ', (byte) ',', (byte) ';')),

    /**
     * 使用空格或制表符来分割字段，双引号内的分隔符不参与分割
     */
    BDD(new CustomSeparator((lineCache, container) -> {
        int index = 0; // 标记字符串起始位置
        boolean quotation = false;

        // Unlike BLANK, an empty line gives no fields here.
        if (lineCache.length() == 0) {
            return;
        }

        for (int i = 0; i < lineCache.length(); i++) {
            // 处理引号
            if (lineCache.fastByteAt(i) == '\"') {
                // Each quote byte flips the flag, so blanks between a pair of quotes do not split.
                quotation = !quotation; // 切换引号状态
            }

            // 仅当不在引号内且遇到空格或制表符时分割
            if (!quotation && (lineCache.fastByteAt(i) == ' ' || lineCache.fastByteAt(i) == '\t')) {
                // A field opening with a quote drops its first byte and the byte just before the
                // delimiter, taken as the closing quote: the quoted text a b followed by a space
                // and c gives a b and c.
                if (lineCache.fastByteAt(index) == '\"') {
                    container.add(lineCache.subBytes(index + 1, i - 1)); // 去除引号
                } else {
                    container.add(lineCache.subBytes(index, i));
                }
                index = i + 1; // 移动到下一个字符
            }
        }

        // 以分隔符结尾时直接添加空字段，否则尝试裁去引号
        if (lineCache.length() == index) {
            container.add(lineCache.subBytes(index));
        } else if (lineCache.length() != index + 1 && lineCache.fastByteAt(index) == '\"' && lineCache.fastLastByteAt(
                0) == '\"') {
            // The last field loses its quotes only when it is at least two bytes long and both
            // starts and ends with a quote; a quoted x gives x.
            container.add(lineCache.subBytes(index + 1, lineCache.length() - 1)); // 去除引号
        } else {
            container.add(lineCache.subBytes(index));
        }
    })),

    /**
     * 使用逗号来分割字段，双引号内的分隔符不参与分割
     */
    CDD(new CustomSeparator((lineCache, container) -> {
        // Same scheme as BDD with the comma as the only delimiter, so blanks stay inside fields.
        int index = 0; // 标记字符串起始位置
        boolean quotation = false;

        if (lineCache.length() == 0) {
            return;
        }

        for (int i = 0; i < lineCache.length(); i++) {
            // 处理引号
            if (lineCache.fastByteAt(i) == '\"') {
                quotation = !quotation; // 切换引号状态
            }

            // 仅当不在引号内且遇到逗号时分割
            if (!quotation) {
                if (lineCache.fastByteAt(i) == ',') {
                    if (lineCache.fastByteAt(index) == '\"') {
                        container.add(lineCache.subBytes(index + 1, i - 1)); // 去除引号
                    } else {
                        container.add(lineCache.subBytes(index, i));
                    }
                    index = i + 1; // 移动到下一个字符
                }
            }
        }

        // As in BDD, a trailing comma yields an empty last field.
        if (lineCache.length() == index) {
            container.add(lineCache.subBytes(index));
        } else if (lineCache.length() != index + 1 && lineCache.fastByteAt(index) == '\"' && lineCache.fastLastByteAt(
                0) == '\"') {
            container.add(lineCache.subBytes(index + 1, lineCache.length() - 1)); // 去除引号
        } else {
            container.add(lineCache.subBytes(index));
        }
    })),

    /**
     * 使用分号来分割字段，双引号内的分隔符不参与分割
     */
    SDD(new CustomSeparator((lineCache, container) -> {
        // Same scheme as BDD with the semicolon as the only delimiter.
        int index = 0; // 标记字符串起始位置
        boolean quotation = false;

        if (lineCache.length() == 0) {
            return;
        }

        for (int i = 0; i < lineCache.length(); i++) {
            // 处理引号
            if (lineCache.fastByteAt(i) == '\"') {
                quotation = !quotation; // 切换引号状态
            }

            // 仅当不在引号内且遇到分号时分割
            if (!quotation) {
                if (lineCache.fastByteAt(i) == ';') {
                    if (lineCache.fastByteAt(index) == '\"') {
                        container.add(lineCache.subBytes(index + 1, i - 1)); // 去除引号
                    } else {
                        container.add(lineCache.subBytes(index, i));
                    }
                    index = i + 1; // 移动到下一个字符
                }
            }
        }

        if (lineCache.length() == index) {
            container.add(lineCache.subBytes(index));
        } else if (lineCache.length() != index + 1 && lineCache.fastByteAt(index) == '\"' && lineCache.fastLastByteAt(
                0) == '\"') {
            container.add(lineCache.subBytes(index + 1, lineCache.length() - 1)); // 去除引号
        } else {
            container.add(lineCache.subBytes(index));
        }
    })),

    /**
     * 不分割字段
     */
    NONE(new CustomSeparator((lineCache, container) -> container.add(lineCache))),
    ;

    /**
     * 分割行为描述
     */
    final ISeparator separator;

    /**
     * Every constant holds a CustomSeparator, and accept forwards each line to it unchanged.
     */
    Separator(CustomSeparator separator) {
        this.separator = separator;
    }

    @Override
    public void accept(Bytes lineCache, List<Bytes> container) {
        separator.accept(lineCache, container);
    }
}
