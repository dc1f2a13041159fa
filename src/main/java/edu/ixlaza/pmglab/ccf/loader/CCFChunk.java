package edu.ixlaza.pmglab.ccf.loader;

import edu.ixlaza.pmglab.io.file.LiveFile;

/**
 * One chunk of a CCF file. A chunk is written as a type byte (the ordinal of {@link Type}), the
 * payload length in {@link Type#length} bytes, then the payload; start points at the payload.
 */
public final class CCFChunk {
    final LiveFile file;
    final Type type;
    final long start;
    final long length;

    public CCFChunk(LiveFile file, Type type, long start, long length) {
        this.file = file;
        this.type = type;
        this.start = start;
        this.length = length;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + "[start=" + start + ", length=" + length + "]";
    }

    /**
     * Chunk types; the ordinal is the type byte, so constants may only be appended.
     */
    public enum Type {
        /**
         * Width of the payload length: 4 bytes for metadata chunks and 8 for field group data, so
         * data payloads may exceed the 4-byte range.
         */
        META(4),
        OPTION(4),
        FIELD_GROUP_META(4),
        FIELD_GROUP_DATA(8);

        /**
         * Number of bytes of the payload length field.
         */
        public final int length;

        Type(int length) {
            this.length = length;
        }
    }
}
