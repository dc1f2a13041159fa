/*
 * Loader declares load and a static scan that walks every chunk record of a file from offset 0.
 * Each record is a type ordinal byte, a length stored in type.length bytes, then the payload. scan
 * keeps a CCFChunk descriptor (file, type, payload start, length) for each record whose type is
 * requested, or for all records when types is null, and returns them unmodifiable.
 */
package edu.ixlaza.pmglab.ccf.loader;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.ccf.exception.CCFComponentException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;

import java.io.IOException;
import java.util.Set;

public interface Loader {
    static List<CCFChunk> scan(LiveFile file, Set<CCFChunk.Type> types) throws IOException {
        try {
            List<CCFChunk> chunks = new List<>();
            ByteStream cache = ByteStream.getThreadInstance();

            try (ISeekableReaderStream reader = file.openAsBinary()) {
                long start = 0;
                CCFChunk.Type type;
                long length;
                while (start < file.length()) {
                    cache.clear();

                    reader.seek(start);
                    // A byte with no matching type ordinal throws ArrayIndexOutOfBoundsException,
                    // which the catch below reports as a non-CCF file.
                    type = CCFChunk.Type.values()[reader.read()];
                    if (reader.read(cache, type.length) != type.length) {
                        throw new CCFComponentException("Exception information at file pointer: " + (start + 1) + ", caught type " + type + ", but insufficient length to obtain the total length of this data segment (required: " + type.length + " bytes)");
                    }
                    length = cache.getLong(type.length);

                    if (types == null || types.contains(type)) {
                        // The payload starts after the type byte and length field, at start + 1 +
                        // type.length.
                        chunks.add(new CCFChunk(file, type, start + 1 + type.length, length));
                    }

                    // For example, a record at 0 with a 4-byte length field and length 10 has its
                    // payload at 5, and the next record starts at 15.
                    start += 1 + type.length + length;
                }
            }

            return chunks.asUnmodifiable();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new CCFComponentException("Invalid file format: Expected file '" + file + "' in Columnar Chunked Format (CCF) but received a different format");
        }
    }

    Object[] load(LiveFile file) throws IOException;
}
