/*
 * Recognizes metadata lines by a leading marker and stores them as meta items. After the marker is
 * optionally removed and the rest trimmed, the text before '=' becomes the key and the text after
 * it the value; the whole text becomes one item when there is no '='.
 */
package edu.ixlaza.pmglab.io.text.reader;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;

/**
 * @Description: 元信息解析器
 */
public interface IMetadataParser {
    /**
     * 以“#”开头的元信息解析器
     */
    IMetadataParser BEGIN_WITH_1_NUMBER_SIGN = IMetadataParser.beginWith("#", true);

    /**
     * 以“##”开头的元信息解析器
     */
    IMetadataParser BEGIN_WITH_2_NUMBER_SIGN = IMetadataParser.beginWith("##", true);

    /**
     * 不抽离元数据的解析器
     */
    IMetadataParser NO_METADATA = (pointer, data, metas) -> false;

    static IMetadataParser beginWith(String prefix, boolean removePrefix) {
        Bytes marker = new Bytes(prefix);

        return (pointer, data, metas) -> {
            if (data.startsWith(marker)) {
                if (removePrefix) {
                    data = data.subBytes(marker.length()).trim();
                } else {
                    data = data.trim();
                }

                // A line holding only the marker and blanks still counts as metadata but adds no
                // item.
                if (data.length() >= 1) {
                    int index = data.indexOf((byte) '=');

                    if (index == -1) {
                        metas.add(CCFMetaItem.of(data.toString()));
                    } else {
                        // index + 1 skips the '=' itself, so "source=abc" gives key "source" and
                        // value "abc".
                        metas.add(CCFMetaItem.of(data.subBytes(0, index).toString(), data.subBytes(index + 1).toString()));
                    }
                }
                return true;
            }

            return false;
        };
    }

    /**
     * 元数据解析
     *
     * @param pointer 数据行的起始地址，相较于文本的开头，单位为字节
     * @param data 存储了字节数组的存储器
     * @param metas 输出的附加元信息
     * @return 返回true表示当前为元数据描述行
     */
    boolean parse(long pointer, Bytes data, ICCFMeta metas);
}
