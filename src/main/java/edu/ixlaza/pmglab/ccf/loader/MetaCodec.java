/*
 * Reads and writes the META chunk, leaving the payload format to ICCFMeta.decode and encode.
 * decode(CCFChunk) seeks to the payload start and reads it whole into memory. saveTo frames the
 * encoded bytes as a type byte, a length field and the payload, and returns the record size. It
 * writes nothing and returns 0 when metas is null, empty, or encodes to no bytes.
 */
package edu.ixlaza.pmglab.ccf.loader;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.writer.IWriterStream;

import java.io.IOException;

public class MetaCodec {
    private MetaCodec() {
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    public static CCFChunk.Type getType() {
        return CCFChunk.Type.META;
    }

    @SuppressWarnings("all")
    public static ICCFMeta decode(CCFChunk chunk, ISeekableReaderStream reader) throws IOException {
        // reject chunks that cannot fit into a single byte array
        if (chunk.length >= 2147483645L) {
            throw new OutOfMemoryError("Out Of Memory: " + chunk.length);
        }
        reader.seek(chunk.start);
        // The length check above keeps this int cast from truncating.
        return decode(reader.readBytes((int) chunk.length));
    }

    public static ICCFMeta decode(Bytes bytes) throws IOException {
        return ICCFMeta.decode(bytes);
    }

    public static Bytes encode(ICCFMeta metas) throws IOException {
        return metas.encode();
    }

    public static int saveTo(ICCFMeta metas, IWriterStream output) throws IOException {
        if (metas != null && metas.size() > 0) {
            Bytes bytes = metas.encode();

            if (bytes.length() > 0) {
                output.write(getType().ordinal());
                output.writeLong(bytes.length(), getType().length);
                output.write(bytes);
                return 1 + getType().length + bytes.length();
            }
        }
        // Returning 0 lets callers that sum written byte counts add nothing when no record was
        // written.
        return 0;
    }
}
