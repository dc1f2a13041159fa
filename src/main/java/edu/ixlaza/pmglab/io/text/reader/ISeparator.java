package edu.ixlaza.pmglab.io.text.reader;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;

/**
 * @Description: 数据分割函数
 */
public interface ISeparator {
    /**
     * 将lineCache的内容以Bytes的形式分割，并输出到container中
     * @param lineCache 行缓存
     * @param container Bytes列表
     */
    void accept(Bytes lineCache, List<Bytes> container);

    /**
     * 将lineCache的内容以Bytes的形式分割，并返回
     * @param lineCache 行缓存
     */
    default List<Bytes> accept(Bytes lineCache) {
        // Each call fills a new list, so results from different calls never share storage.
        List<Bytes> array = new List<>();
        this.accept(lineCache, array);

        return array;
    }

    /**
     * 将lineCache的内容以Bytes的形式分割，并返回
     * @param lineCache 行缓存
     */
    default List<Bytes> accept(String lineCache) {
        List<Bytes> array = new List<>();
        this.accept(new Bytes(lineCache), array);

        return array;
    }
}
