package edu.ixlaza.pmglab.ccf.compressor;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.Bytes;

import java.lang.reflect.InvocationTargetException;

/**
 * A compressor of CCF data. Each call compresses one self-contained frame that the matching
 * {@link IDecompressor} restores. Implementations have a constructor taking the compression level.
 */
public interface ICompressor extends AutoCloseable {
    /**
     * Creates a compressor of the given class.
     *
     * @param type  implementation class (with a constructor taking an int level)
     * @param level compression level
     */
    static ICompressor newInstance(Class<? extends ICompressor> type, int level) {
        try {
            // getConstructor finds only a public (int) constructor. Any failure, including an
            // exception thrown by the constructor, becomes an IllegalArgumentException.
            return type.getConstructor(int.class).newInstance(level);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot create compressor " + type.getName(), e);
        }
    }

    /**
     * Compresses one frame with a compressor of the given class at the default level.
     */
    static Bytes compress(Class<? extends ICompressor> type, Bytes src) {
        // try-with-resources closes the compressor after this one frame, even when compression
        // throws.
        try (ICompressor compressor = newInstance(type, RuntimeProperty.DEFAULT_COMPRESSION_LEVEL)) {
            return compress(compressor, src);
        }
    }

    /**
     * Compresses one frame with the given compressor.
     */
    static Bytes compress(ICompressor compressor, Bytes src) {
        // The buffer is sized by bound(), so a single frame always fits.
        byte[] dst = new byte[compressor.bound(src.length())];
        int length = compressor.compress(src.bytes(), src.offset(), src.length(), dst, 0);
        // The buffer is kept as is when the frame fills it exactly; otherwise it is copied down to
        // the frame's length.
        return new Bytes(length == dst.length ? dst : java.util.Arrays.copyOf(dst, length));
    }

    /**
     * @return the largest frame the compression of length bytes may give
     */
    int bound(int length);

    /**
     * Compresses src[srcOffset, srcOffset + srcLength) into dst from dstOffset, which has room for
     * {@link #bound(int)} bytes.
     *
     * @return the length of the frame written
     */
    int compress(byte[] src, int srcOffset, int srcLength, byte[] dst, int dstOffset);

    /**
     * Redeclared without a checked exception, so try-with-resources callers need not catch
     * Exception.
     */
    @Override
    void close();
}
