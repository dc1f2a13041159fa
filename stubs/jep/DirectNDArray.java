package jep;

import java.nio.Buffer;

/**
 * Stand-in for jep's direct numpy array: set into a {@link SharedInterpreter}, its buffer (from
 * index 0 to its capacity) arrives in Python as a 1-D numpy array of the buffer's element type
 * (ByteBuffer: int8, LongBuffer: int64). Python gets a copy, not the Java memory.
 */
public class DirectNDArray<T extends Buffer> {
    final T data;

    /**
     * Takes any buffer; jep's DirectNDArray rejects a buffer that is not direct.
     */
    public DirectNDArray(T data) {
        this.data = data;
    }
}
