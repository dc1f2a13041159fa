package edu.ixlaza.pmglab.ccf.compressor;

import edu.ixlaza.pmglab.bytecode.Bytes;

import java.lang.reflect.InvocationTargetException;

/**
 * A decompressor of the frames written by the matching {@link ICompressor}. Implementations have a
 * constructor without arguments.
 */
public interface IDecompressor extends AutoCloseable {
    /**
     * Creates a decompressor of the given class.
     */
    static IDecompressor newInstance(Class<? extends IDecompressor> type) {
        try {
            // Only a public no-argument constructor is found; other failures are wrapped as
            // IllegalArgumentException.
            return type.getConstructor().newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot create decompressor " + type.getName(), e);
        }
    }

    /**
     * Decompresses one frame with a decompressor of the given class.
     */
    static Bytes decompress(Class<? extends IDecompressor> type, Bytes src) {
        try (IDecompressor decompressor = newInstance(type)) {
            // The output size comes from the frame itself; decompressedLength throws if the frame
            // does not record a usable size.
            byte[] dst = new byte[decompressor.decompressedLength(src.bytes(), src.offset(), src.length())];
            // The returned count is not checked; dst is returned whole at the size the frame
            // recorded.
            decompressor.decompress(src.bytes(), src.offset(), src.length(), dst, 0);
            return new Bytes(dst);
        }
    }

    /**
     * @return the length of the data held by the frame src[offset, offset + length)
     */
    int decompressedLength(byte[] src, int offset, int length);

    /**
     * Decompresses the frame src[srcOffset, srcOffset + srcLength) into dst from dstOffset.
     *
     * @return the number of bytes written to dst
     */
    int decompress(byte[] src, int srcOffset, int srcLength, byte[] dst, int dstOffset);

    /**
     * Redeclared without a checked exception, so try-with-resources callers need not catch
     * Exception.
     */
    @Override
    void close();
}
