/*
 * Stores a rows-by-cols grid of 2-bit values in a direct, big-endian byte buffer shared with
 * Python through jep. An 8-byte header holds rows, then cols. After it, cells are laid out
 * row-major and packed 32 per long. get and set reach them through a long view over the same
 * memory, so writes show up in ndarrays already handed out. The getters wrap the whole buffer,
 * only the header, or only the data.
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
 * |  - 前4字节: 行数（int）          |
 * |  - 后4字节: 列数（int）          |
 * --------------------------------
 * | 动态区（变长）                   |
 * |  - 每个long存储32个2位条目       |
 * |  - 存储数据的二进制表示          |
 * --------------------------------
 */
public class DirectNumpyGenotypeArray {
    
    private final int rows;// 二维数组的行数
    private final int cols;// 二维数组的列数
    private final ByteBuffer directBuffer;// 直接内存缓冲区
    private final LongBuffer longView;
    /**
     * Keeps each array from getAsDirectNDArray reachable for this object's lifetime.
     */
    private final List<DirectNDArray<?>> refs = new ArrayList<>();

    // 每个元素占2位，一个long（64位）可以存储32个元素
    private static final int BITS_PER_ELEMENT = 2;
    private static final int ELEMENTS_PER_LONG = 64 / BITS_PER_ELEMENT;

    /**
     * 构造函数，创建指定大小的二维数组
     * 
     * @param rows 行数
     * @param cols 列数
     */
    public DirectNumpyGenotypeArray(int rows, int cols) {
        if (rows <= 0 || cols <= 0) {
            throw new IllegalArgumentException("行数和列数必须为正整数");
        }
        
        this.rows = rows;
        this.cols = cols;
        
        // 计算需要的long数量
        // ceil((rows * cols) / ELEMENTS_PER_LONG)
        int totalElements = rows * cols;
        // For 3 rows and 50 columns, 150 cells need 5 longs, giving a buffer of 8 + 40 = 48 bytes.
        int size = (totalElements + ELEMENTS_PER_LONG - 1) / ELEMENTS_PER_LONG;

        // 元数据头部使用前8个字节(2个int)
        int buffer = ( Integer.BYTES * 2 ) + size * Long.BYTES;
        this.directBuffer = ByteBuffer.allocateDirect(buffer);
        this.directBuffer.order(ByteOrder.BIG_ENDIAN); // 确保字节序一致
        
        // 存储元数据头部（尺寸信息）
        directBuffer.putInt(0, rows);
        directBuffer.putInt(4, cols);
        
        // 保存原始状态
        int originalPosition = directBuffer.position();
        int originalLimit = directBuffer.limit();
        
        // 跳过元数据头部
        directBuffer.position(8);
        // 获取剩余部分作为LongBuffer
        directBuffer.limit(directBuffer.capacity());
        // The duplicate takes position 8 and limit capacity from directBuffer, so the long view
        // covers exactly the data area; both are then restored on the original.
        this.longView = directBuffer.duplicate()
                .order(ByteOrder.BIG_ENDIAN)
                .asLongBuffer();
        
        // 恢复原始状态
        directBuffer.position(originalPosition);
        directBuffer.limit(originalLimit);
    }
    
    /**
     * 获取指定行列的值
     * 
     * @param i 行索引
     * @param j 列索引
     * @return 数组的值（0、1、2或3）
     */
    public int get(int i, int j) {
        validateIndex(i, j);
        
        // 计算一维索引
        int flatIndex = i * cols + j;
        
        // 计算long索引和位偏移
        int longIndex = flatIndex / ELEMENTS_PER_LONG;
        // Cells use a row-major flat index, two bits each from the low end: with 50 columns, cell
        // (1, 10) is flat 60, long 1, bit offset 56.
        int bitOffset = (flatIndex % ELEMENTS_PER_LONG) * BITS_PER_ELEMENT;
        
        // 获取包含目标位对的long值
        long value = longView.get(longIndex);
        
        // 提取特定位对并返回
        return (int) (( value >>> bitOffset ) & 0x3L);
    }

    
    /**
     * 设置指定行列的值
     * 
     * @param i 行索引
     * @param j 列索引
     * @param value 要设置的值（0、1、2或3）
     */
    public void set(int i, int j, int value) {
        validateIndex(i, j);
        
        // 验证值
        if (value < 0 || value > 3) {
            throw new IllegalArgumentException("值必须为0、1、2或3(NaN)");
        }
        
        // 计算一维索引
        int flatIndex = i * cols + j;
        
        // 计算long索引和位偏移
        int longIndex = flatIndex / ELEMENTS_PER_LONG;
        int bitOffset = (flatIndex % ELEMENTS_PER_LONG) * BITS_PER_ELEMENT;

        // 获取当前包含目标位对的long值
        long current = longView.get(longIndex);
        
        // 创建掩码（两个位都设为0）
        long mask = ~( 3L << bitOffset ); // 2个位都设为1，然后取反
        // The mask clears the two target bits and newBits refills them, so the other 31 cells in
        // the long are untouched.
        long newBits = (value & 3L) << bitOffset; // 将值放到正确位置
        
        // 更新值
        long newValue = (current & mask) | newBits;
        
        // 更新存储
        longView.put(longIndex, newValue);
    }
    
    /**
     * 批量设置一行数据
     * 
     * @param row 行索引
     * @param values 数据值数组（0、1、2或3）
     */
    public void setRow(int row, int[] values) {
        // An out-of-range row throws on the first set before anything is written; a bad value
        // mid-row leaves earlier columns already stored.
        if (values.length != cols) {
            throw new IllegalArgumentException("数值长度与列数不匹配");
        }
        
        for (int j = 0; j < cols; j++) {
            set(row, j, values[j]);
        }
    }
    
    /**
     * 批量设置一列数据
     * 
     * @param col 列索引
     * @param values 数据值数组（0、1、2或3）
     */
    public void setCol(int col, int[] values) {
        // Same rules as setRow, with rows and columns swapped.
        if (values.length != rows) {
            throw new IllegalArgumentException("数值长度与行数不匹配");
        }
        
        for (int i = 0; i < rows; i++) {
            set(i, col, values[i]);
        }
    }

    
    /**
     * 将二进制数组保存为jep ndArray对象
     * 
     * @return jep包装的二进制数组
     */
    public DirectNDArray<ByteBuffer> getAsDirectNDArray() {
        // 重置position以供读取
        directBuffer.position(0);
        // Includes the header, so readers must skip the first 8 bytes to reach cell data.
        DirectNDArray<ByteBuffer> array = new DirectNDArray<>(directBuffer);
        refs.add(array);
        return array;
    }
    
    /**
     * 获取数组的元数据ndarray（尺寸信息）
     * 
     * @return 保存元数据(rows, cols)的jep包装的ndarray
     */
    public DirectNDArray<ByteBuffer> getMetaDirectNDArray() {
        // 创建一个只包含头部信息的缓冲区
        ByteBuffer metaBuffer = directBuffer.duplicate();
        // Only rows and cols are visible through this view; the shared buffer's own limit is
        // unchanged.
        metaBuffer.limit(8); // 只包含头部
        
        return new DirectNDArray<>(metaBuffer);
    }
    
    /**
     * 获取二进制数据的ndarray（只包含数据部分）
     * 
     * @return 包装二进制数据的jep DirectNDArray
     */
    public DirectNDArray<LongBuffer> getDataDirectNDArray() {
        // The duplicate starts at the first data long and shares memory with the array.
        LongBuffer dataBuffer = longView.duplicate();
        return new DirectNDArray<>(dataBuffer);
    }
    
    /**
     * 验证索引是否有效
     */
    private void validateIndex(int i, int j) {
        if (i < 0 || i >= rows || j < 0 || j >= cols) {
            throw new IndexOutOfBoundsException("索引超出范围: (" + i + ", " + j + ")");
        }
    }
    
    /**
     * 获取行数
     */
    public int getRows() {
        return rows;
    }
    
    /**
     * 获取列数
     */
    public int getCols() {
        return cols;
    }
    

    /**
     * 返回前n行、前n列元素的字符串表示
     */
    public String toString(int n) {
        StringBuilder sb = new StringBuilder();
        // Prints the top-left block of at most n rows by n columns, one row per line.
        for (int i = 0; i < Math.min(rows, n); i++) {
            for (int j = 0; j < Math.min(cols, n); j++) {
                sb.append(this.get(i, j)).append("\t");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
