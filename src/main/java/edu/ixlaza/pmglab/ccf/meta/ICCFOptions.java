package edu.ixlaza.pmglab.ccf.meta;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.compressor.ICompressor;
import edu.ixlaza.pmglab.ccf.compressor.IDecompressor;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.list.List;

/**
 * The options of a CCF file: entries with unique keys, in insertion order.
 */
public interface ICCFOptions extends Iterable<CCFMetaItem> {
    /**
     * Shared empty options; they cannot be changed.
     */
    ICCFOptions EMPTY = new CCFOptions().asUnmodifiable();

    /**
     * Decodes options written by {@link #encode()}. An entry read later replaces an earlier entry
     * with the same key.
     */
    static ICCFOptions decode(Bytes bytes) {
        CCFOptions options = new CCFOptions();

        if (bytes != null && bytes.length() > 0) {
            // Options are decompressed first with the default decompressor, so they must have been
            // written with the matching default compressor in encode.
            ByteStream reader = IDecompressor.decompress(RuntimeProperty.DEFAULT_DECOMPRESSOR, bytes).toByteStream();
            while (reader.rRemaining() > 0) {
                // Entries are added in order, so a duplicate key keeps the last value read.
                options.add(CCFMetaItem.decode(reader.getBytes()));
            }
        }

        return options;
    }

    /**
     * Adds an entry; an entry with the same key is replaced.
     */
    ICCFOptions add(CCFMetaItem item);

    ICCFOptions adds(Iterable<CCFMetaItem> items);

    ICCFOptions clear();

    /**
     * @return a read-only view of these options; later changes show through it
     */
    ICCFOptions asUnmodifiable();

    int size();

    boolean contains(String key);

    /**
     * @return the value of the entry with this key, or null
     */
    <T> T get(String key);

    /**
     * @return the value of the entry with this key, or the given default when there is none
     */
    default <T> T getOrDefault(String key, T defaults) {
        // The contains check means an entry stored with a null value returns null, not the
        // default.
        return contains(key) ? get(key) : defaults;
    }

    /**
     * @return the entries accepted by the filter
     */
    default Iterable<CCFMetaItem> filter(IFilter<CCFMetaItem> filter) {
        List<CCFMetaItem> items = new List<>();

        for (CCFMetaItem item : this) {
            // A null filter accepts every entry.
            if (filter == null || filter.filter(item)) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Encodes every entry with a length prefix and compresses the result with the default
     * compressor. Empty options encode to no bytes.
     */
    default Bytes encode() {
        // Empty options skip compression and give empty bytes, which decode reads back as empty
        // options.
        if (size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream container = new ByteStream();

        for (CCFMetaItem item : this) {
            container.putBytes(item.encode(), true);
        }

        // Unlike meta, options are compressed after all entries are written.
        return ICompressor.compress(RuntimeProperty.DEFAULT_COMPRESSOR, container.toBytes());
    }
}
