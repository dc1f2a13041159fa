package edu.ixlaza.pmglab.io.reader;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.VarIntCodec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Binary input of the io package: an {@link InputStream} that also reads the project's byte codecs
 * (varints) and hands out {@link Bytes}.
 */
public abstract class IReaderStream extends InputStream {
    /**
     * Reads up to len bytes and appends them to dst.
     *
     * @return the number of bytes read, fewer than len only at the end of the stream, or -1 when
     * the stream had already ended
     */
    public int read(ByteStream dst, int len) throws IOException {
        return dst.transferFrom(this, len);
    }

    /**
     * Reads up to len bytes; fewer are returned only when the stream ends first.
     */
    public Bytes readBytes(int len) throws IOException {
        // The ByteStream is sized to len up front. At the end of the stream the returned Bytes can
        // be shorter, even empty.
        ByteStream cache = new ByteStream(len);
        cache.transferFrom(this, len);
        return cache.toBytes();
    }

    /**
     * Reads one varInt32 in the coding of {@link ByteStream#putVarInt32(int)}: the first byte tells
     * how many bytes the value takes.
     */
    public int readVarInt32() throws IOException {
        int first = read();
        if (first == -1) {
            throw new EOFException("Unexpected end of stream while reading a varInt32");
        }

        // The first byte alone fixes the encoded length, so exactly len - 1 further bytes are
        // read.
        int len = VarIntCodec.getDecodedLength((byte) first);
        ByteStream cache = new ByteStream(len);
        cache.write((byte) first);
        // A one-byte value needs no further read. A short transfer means the stream ended inside
        // the value.
        if (len > 1 && cache.transferFrom(this, len - 1) != len - 1) {
            throw new EOFException("Unexpected end of stream while reading a varInt32");
        }

        return cache.getVarInt32();
    }
}
