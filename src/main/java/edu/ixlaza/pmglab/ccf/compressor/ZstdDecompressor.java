/*
 * Restores zstd frames with one native context per instance; decompressedLength reads the size
 * from the frame header, so the caller can allocate dst before calling decompress.
 */
package edu.ixlaza.pmglab.ccf.compressor;

import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdDecompressCtx;

/**
 * Zstandard decompressor of the frames written by {@link ZstdCompressor}.
 */
public class ZstdDecompressor implements IDecompressor {
    private final ZstdDecompressCtx context = new ZstdDecompressCtx();

    @Override
    public int decompressedLength(byte[] src, int offset, int length) {
        long size = Zstd.getFrameContentSize(src, offset, length);

        // A negative size means the header is invalid or holds no size. Sizes above
        // Integer.MAX_VALUE - 8 are rejected, so the int cast cannot overflow.
        if (size < 0 || size > Integer.MAX_VALUE - 8) {
            throw new CCFCodingException("Invalid zstd frame (content size: " + size + ")");
        }

        return (int) size;
    }

    @Override
    public int decompress(byte[] src, int srcOffset, int srcLength, byte[] dst, int dstOffset) {
        try {
            // Errors from the native context are rethrown as CCFCodingException carrying only
            // their message.
            return context.decompressByteArray(dst, dstOffset, dst.length - dstOffset, src, srcOffset, srcLength);
        } catch (RuntimeException e) {
            throw new CCFCodingException("zstd decompression failed: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        context.close();
    }
}
