package edu.ixlaza.pmglab.bytecode;

import edu.ixlaza.pmglab.utils.ValueUtils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits a {@link Bytes} value at a separator without copying: every part is a view of the value's array.
 * Works as {@link StringSplitter} does for strings.
 */
public class BytesSplitter implements Iterator<Bytes> {
    final byte separator; // 分隔符
    final int minLength; // 最小分割块大小
    Bytes values = null; // 目标 bytes 对象
    int pointer = -1; // 用于标记当前内部索引值

    public BytesSplitter(byte separator) {
        this.minLength = 0;
        this.separator = separator;
    }

    /**
     * @param minLength the number of bytes at the start of every part in which a separator does not split
     * @param separator the separator
     */
    public BytesSplitter(int minLength, byte separator) {
        this.minLength = ValueUtils.valueOf(minLength, 0, Integer.MAX_VALUE);
        this.separator = separator;
    }

    /**
     * Sets the value to split and starts at its beginning.
     *
     * @param bytes target value
     * @return splitter
     */
    public BytesSplitter init(Bytes bytes) {
        this.values = bytes;
        // Must be called before hasNext or next: before init values is null, and clear sets it
        // back to null.
        this.pointer = 0;
        return this;
    }

    @Override
    public boolean hasNext() {
        // A trailing separator or an empty value still yields one last empty part.
        return pointer <= values.length();
    }

    @Override
    public Bytes next() {
        if (pointer > values.length()) {
            throw new NoSuchElementException();
        }
        // The search starts minLength bytes into the part, so separators in its first minLength
        // bytes are kept. If that passes the end, the rest of the value is the last part.
        for (int i = pointer + minLength; i < values.length(); i++) {
            if (values.fastByteAt(i) == separator) {
                final Bytes returns = values.subBytes(pointer, i);
                pointer = i + 1;
                return returns;
            }
        }
        final Bytes returns = values.subBytes(pointer);
        // length() + 1 marks the end, so hasNext becomes false.
        pointer = values.length() + 1;
        return returns;
    }

    public void clear() {
        values = null;
        pointer = -1;
    }
}
