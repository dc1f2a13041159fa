package edu.ixlaza.pmglab.ccf.meta;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.list.List;

/**
 * The meta data of a CCF file: a list of entries in insertion order; a key may appear more than
 * once.
 */
public interface ICCFMeta extends Iterable<CCFMetaItem> {
    /**
     * Shared empty meta; it cannot be changed.
     */
    ICCFMeta EMPTY = new CCFMeta().asUnmodifiable();

    /**
     * Decodes meta written by {@link #encode()}: each entry with a length prefix.
     */
    static ICCFMeta decode(Bytes bytes) {
        CCFMeta meta = new CCFMeta();

        // Null or empty bytes give an empty meta that can still be changed.
        if (bytes != null && bytes.length() > 0) {
            ByteStream reader = bytes.toByteStream();
            // Entries are read until the stream is used up. Each getBytes call reads one entry
            // written by putBytes in encode.
            while (reader.rRemaining() > 0) {
                meta.add(CCFMetaItem.decode(reader.getBytes()));
            }
        }

        return meta;
    }

    ICCFMeta add(CCFMetaItem item);

    ICCFMeta adds(Iterable<CCFMetaItem> items);

    ICCFMeta clear();

    /**
     * Removes later copies of equal entries.
     */
    ICCFMeta dropDuplicates();

    /**
     * @return a read-only view of this meta; later changes of this meta show through it
     */
    ICCFMeta asUnmodifiable();

    int size();

    /**
     * @return the entries with this key
     */
    List<CCFMetaItem> get(String key);

    /**
     * @return the values of the entries with this key
     */
    <T> List<T> getValues(String key);

    /**
     * @return the entries accepted by the filter
     */
    default Iterable<CCFMetaItem> filter(IFilter<CCFMetaItem> filter) {
        List<CCFMetaItem> items = new List<>();

        for (CCFMetaItem item : this) {
            // A null filter accepts every entry. The result is a new list, so later changes to
            // this meta do not alter it.
            if (filter == null || filter.filter(item)) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Encodes every entry, each with a length prefix.
     */
    default Bytes encode() {
        ByteStream container = new ByteStream();

        for (CCFMetaItem item : this) {
            container.putBytes(item.encode(), true);
        }

        // Unlike options, meta is not compressed.
        return container.toBytes(true);
    }
}
