/*
 * Packs single-bit values into a direct, big-endian byte buffer that Python code can read through
 * jep without copying. An 8-byte header holds the element count, followed by longs carrying 64
 * bits each. get and set address bits through a long view that starts after the header and shares
 * the buffer's memory, so later writes appear in any ndarray already handed out. The three getters
 * wrap the whole buffer, only the header, or only the longs.
 */
package edu.ixlaza.pmglab.kgga.command.python.toolkit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;

import jep.DirectNDArray;

/**
 * 组成结构如下：
 * --------------------------------
 * | 静态区 (8字节)                  |
 * |  - 前4字节: 元素数量（int）       |
 * |  - 后4字节: 保留（填充0）        |
 * --------------------------------
 * | 动态区（变长）                   |
 * |  - 每个long存储64个二进制位条目   |
 * |  - 存储数据的二进制表示          |
 * --------------------------------
 */
public class DirectNumpyBinaryArray {

    private final int size; // 数组的元素数量
    private final ByteBuffer directBuffer; // 直接内存缓冲区
    private final LongBuffer longView; // 以LongBuffer视图存储二进制数据
    /**
     * Holds every array returned by getAsDirectNDArray, keeping them reachable as long as this
     * object is.
     */
    private final List refs;

    // 每个二进制元素占1位（bit），一个long（64位）可以存储64个元素
    private static final int BITS_PER_ELEMENT = 1;
    private static final int ELEMENTS_PER_LONG = 64 / BITS_PER_ELEMENT;

    /**
     * 构造函数，创建指定大小的二进制数组
     *
     * @param size 数组的大小（元素总数）
     */
    public DirectNumpyBinaryArray(int size) {
        this.refs = new ArrayList<>();
        if (size <= 0) {
            throw new IllegalArgumentException("数组大小必须为正整数");
        }

        this.size = size;

        // 计算需要的long数量
        // ceil(size / ELEMENTS_PER_LONG)
        int longCount = (size + ELEMENTS_PER_LONG - 1) / ELEMENTS_PER_LONG;

        // 元数据头部使用前8个字节(2个int)
        int buffer = (int) ((long) Integer.BYTES * 2 + longCount * 8L);
        // For size 100, longCount is 2 and the buffer is 8 + 16 = 24 bytes; unused high bits of
        // the last long stay zero.
        this.directBuffer = ByteBuffer.allocateDirect(buffer);
        this.directBuffer.order(ByteOrder.BIG_ENDIAN); // 确保字节序一致

        // 存储元数据头部（尺寸信息）
        directBuffer.putInt(0, size);
        directBuffer.putInt(4, 0); // 保留位置

        // 保存原始状态
        int originalPosition = directBuffer.position();
        int originalLimit = directBuffer.limit();

        // 跳过元数据头部
        directBuffer.position(8);

        // 获取剩余部分作为LongBuffer
        int remaining = directBuffer.remaining();
        // The duplicate shares memory and inherits position 8, so the long view begins right after
        // the header; the original buffer's position and limit are restored afterwards.
        ByteBuffer slicedView = directBuffer.duplicate();
        slicedView.limit(slicedView.position() + remaining);

        this.longView = slicedView
                .order(ByteOrder.BIG_ENDIAN)
                .asLongBuffer();

        // 恢复原始状态
        directBuffer.position(originalPosition);
        directBuffer.limit(originalLimit);
    }

    /**
     * 获取指定索引的值
     *
     * @param index 元素索引
     * @return 二进制数组的值（0或1）
     */
    public int get(int index) {
        validateIndex(index);

        // 计算long索引和位偏移
        int longIndex = index / ELEMENTS_PER_LONG;
        // Bits fill each long from the least significant end: index 70 is bit 6 of long 1. Because
        // longs are stored big-endian, bit 0 sits in the last byte of its 8-byte group.
        int bitOffset = index % ELEMENTS_PER_LONG;

        // 获取包含目标位的long值
        long value = longView.get(longIndex);

        // 提取特定位并返回0或1
        return (int) (( value >>> bitOffset ) & 1L);
    }



    /**
     * 设置指定索引的值
     *
     * @param index 元素索引
     * @param value 要设置的值（0或1）
     */
    public void set(int index, int value) {
        validateIndex(index);

        // 验证值
        if (value != 0 && value != 1) {
            throw new IllegalArgumentException("值必须为0或1");
        }

        // 计算long索引和位偏移
        int longIndex = index / ELEMENTS_PER_LONG;
        int bitOffset = index % ELEMENTS_PER_LONG;

        // 获取当前包含目标位的long值
        long current = longView.get(longIndex);

        // 创建掩码
        long mask = 1L << bitOffset;

        // 根据value决定设置该位为0或1
        long newValue;
        // OR sets the masked bit and AND with the inverted mask clears it, leaving the other 63
        // bits of the long unchanged.
        if (value == 1) {
            // 设置该位为1
            newValue = current | mask;
        } else {
            // 设置该位为0
            newValue = current & ~mask;
        }

        // 更新存储
        longView.put(longIndex, newValue);
    }

    /**
     * 批量设置数据
     *
     * @param startIndex 一维数组起始索引
     * @param values     数据值数组（0或1）
     */
    public void setRange(int startIndex, int[] values) {
        // The range is checked before any write, but a value other than 0 or 1 throws from set
        // after earlier elements are already stored.
        if (startIndex < 0 || startIndex + values.length > size) {
            throw new IndexOutOfBoundsException("索引超出范围");
        }

        for (int i = 0; i < values.length; i++) {
            set(startIndex + i, values[i]);
        }
    }

    /**
     * 将二进制数组保存为jep ndArray对象
     *
     * @return jep包装的二进制数组
     */
    public DirectNDArray getAsDirectNDArray() {
        // 重置position以供读取
        directBuffer.position(0);
        // The wrapped buffer includes the header, so its first 8 bytes are the count and padding,
        // not data.
        DirectNDArray array = new DirectNDArray(directBuffer);
        refs.add(array);
        return array;
    }

    /**
     * 获取数组的元数据ndarray（尺寸信息）
     *
     * @return 保存元数据(size)的jep包装的ndarray
     */
    public DirectNDArray getMetaDirectNDArray() {
        // 创建一个只包含头部信息的缓冲区
        ByteBuffer metaBuffer = directBuffer.duplicate();
        // Limit 8 keeps only the count and the reserved int; the duplicate leaves the shared
        // buffer's limit untouched.
        metaBuffer.limit(8); // 只包含头部

        return new DirectNDArray(metaBuffer);
    }

    /**
     * 获取二进制数据的ndarray（只包含数据部分）
     *
     * @return 包装二进制数据的jep DirectNDArray
     */
    public DirectNDArray getDataDirectNDArray() {
        // Wraps only the long words, without the header.
        return new DirectNDArray(longView.duplicate());
    }

    /**
     * 验证索引是否有效
     */
    private void validateIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("索引超出范围: " + index + ", 数组大小: " + size);
        }
    }

    /**
     * 获取数组大小
     */
    public int size() {
        return size;
    }

    /**
     * 返回前n个元素的字符串表示
     */
    public String toString(int n) {
        StringBuilder sb = new StringBuilder();
        // Prints at most size values, tab-separated, even when n is larger.
        for (int i = 0; i < Math.min(size, n); i++) {
            sb.append(this.get(i)).append("\t");
        }
        return sb.toString();
    }
}
