/*
 * Writes zstd frames with one native context per instance, set to the given level and to store the
 * content size in each frame header.
 */
package edu.ixlaza.pmglab.ccf.compressor;

import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdCompressCtx;

/**
 * Zstandard compressor: each call writes one zstd frame that records its content size.
 */
public class ZstdCompressor implements ICompressor {
    private final ZstdCompressCtx context;

    public ZstdCompressor(int level) {
        // The stored content size is what ZstdDecompressor.decompressedLength reads to size its
        // output.
        this.context = new ZstdCompressCtx().setLevel(level).setContentSize(true);
    }

    @Override
    public int bound(int length) {
        return (int) Zstd.compressBound(length);
    }

    @Override
    public int compress(byte[] src, int srcOffset, int srcLength, byte[] dst, int dstOffset) {
        try {
            // The capacity passed is the room left in dst after dstOffset; library errors are
            // rethrown carrying only their message.
            return context.compressByteArray(dst, dstOffset, dst.length - dstOffset, src, srcOffset, srcLength);
        } catch (RuntimeException e) {
            throw new CCFCodingException("zstd compression failed: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        context.close();
    }
}
