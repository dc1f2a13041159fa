package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.compressor.IDecompressor;
import edu.ixlaza.pmglab.ccf.exception.CCFComponentException;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.type.decoder.Decoder;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;

import gnu.trove.map.hash.THashMap;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * Reads blocks written by {@link Compressor} from one CCF file and decodes the columns of the
 * selected fields into their object pools. Columns of other fields are skipped.
 */
final class Decompressor implements Closeable {
    final ISeekableReaderStream reader;
    final IDecompressor decompressor;
    final Map<FieldMeta, Decoder<?>> decoders = new THashMap<>();
    byte[] cache = new byte[0];
    boolean closed = false;

    Decompressor(CCFTable table) throws IOException {
        this.reader = table.getFile().openAsBinary();
        this.decompressor = IDecompressor.newInstance(RuntimeProperty.DEFAULT_DECOMPRESSOR);
    }

    /**
     * Decodes one block.
     *
     * @param fields   all fields of the group, in the order their columns were written
     * @param selected fields to decode
     * @param pointer  file position of the block
     * @param length   byte length of the block
     * @param pools    one pool per selected field; each is cleared and then filled with the
     *                 block's values
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    synchronized void decompress(FieldGroupMeta fields, FieldGroupMeta selected, long pointer, int length, THashMap<FieldMeta, LinkedObjectPool<?>> pools) throws IOException {
        // The cache only ever grows and is reused for every block. Only the first length bytes are
        // valid for the current block.
        if (cache.length < length) {
            cache = new byte[length];
        }

        reader.seek(pointer);
        int read = 0;
        // A single read may return fewer bytes than asked for, so this loops until the whole block
        // is in the cache. A count of zero or less is treated as the end of the file.
        while (read < length) {
            int count = reader.read(cache, read, length - read);
            if (count <= 0) {
                throw new CCFComponentException("Unexpected end of file at " + (pointer + read) + " (block of " + length + " bytes)");
            }
            read += count;
        }

        int offset = 0;
        for (FieldMeta field : fields) {
            // Every column starts with a 4-byte frame length, so even an unselected field needs 4
            // more bytes.
            if (offset + 4 > length) {
                throw new CCFComponentException("Block at " + pointer + " ends before the column of field " + field.fullName());
            }

            // This reads back the little-endian int written by Compressor.
            int frame = cache[offset] & 0xFF | (cache[offset + 1] & 0xFF) << 8 | (cache[offset + 2] & 0xFF) << 16 | (cache[offset + 3] & 0xFF) << 24;
            offset += 4;

            // A set high bit gives a negative length. Both that case and a frame running past the
            // block are rejected before any slicing.
            if (frame < 0 || offset + frame > length) {
                throw new CCFComponentException("Illegal column length " + frame + " of field " + field.fullName() + " in block at " + pointer);
            }

            // A column that is not selected, or that has no pool, is not decoded. The offset still
            // advances past it, so fields must be in the written column order.
            LinkedObjectPool pool = selected.containsField(field) ? pools.get(field) : null;
            if (pool != null) {
                // a new array per column, since decoded boxes may keep references into it
                byte[] column = new byte[decompressor.decompressedLength(cache, offset, frame)];
                decompressor.decompress(cache, offset, frame, column, 0);

                // One decoder is created per field and reused for every later block.
                Decoder decoder = decoders.computeIfAbsent(field, f -> f.type().newBox().getDecoder());
                // The pool is cleared first, so it holds only this block's values.
                pool.clear();
                decoder.decodeTo(new Bytes(column), pool);
            }

            offset += frame;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            decompressor.close();
            reader.close();
            cache = new byte[0];
        }
    }
}
