/*
 * Splits a string on one separator character and yields the chunks in order through Iterator. init
 * must be called before hasNext or next, and calling init again reuses the instance on a new
 * string.
 */
package edu.ixlaza.pmglab.bytecode;

import edu.ixlaza.pmglab.utils.ValueUtils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 用于高效分割 String 对象值，优化了内存复制&索引操作
 *
 */
public class StringSplitter implements Iterator<String> {
    final char separator; // 分隔符
    final int minLength; // 最小分割块大小
    String values = null; // 目标string对象
    int pointer = -1; // 用于标记当前内部索引值

    public StringSplitter(char separator) {
        this.minLength = 0;
        this.separator = separator;
    }

    public StringSplitter(int minLength, char separator) {
        this.minLength = ValueUtils.valueOf(minLength, 0, Integer.MAX_VALUE);
        this.separator = separator;
    }

    /**
     * 设置目标 bytes 以及开始分割位置
     *
     * @param bytes target string
     * @return splitter
     */
    public StringSplitter init(String bytes) {
        this.values = bytes;
        this.pointer = 0;
        return this;
    }

    @Override
    public boolean hasNext() {
        return pointer <= values.length();
    }

    @Override
    public String next() {
        // Scanning starts minLength chars past the chunk start, so separators inside that span
        // stay in the chunk; with minLength 2, "a,b,c" first yields "a,b".
        for (int i = pointer + minLength; i < values.length(); i++) {
            if (values.charAt(i) == separator) {
                final String returns = values.substring(pointer, i);
                pointer = i + 1;
                return returns;
            }
        }
        // With no separator left, the rest is returned and the pointer is set past the end so
        // hasNext turns false; "a,b," yields "a", "b" and then "". A call after that throws
        // NoSuchElementException.
        try {
            return values.substring(pointer);
        } catch (StringIndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        } finally {
            pointer = values.length() + 1;
        }
    }

    /**
     * Drops the target and resets the pointer to -1, so init is needed before the next use.
     */
    public void clear() {
        values = null;
        pointer = -1;
    }
}
