/*
 * Keeps meta entries in a list in insertion order, and a key may repeat. Methods that change the
 * list first reject an unmodifiable instance, then lock on the list itself. Lookups scan the list
 * and collect matches into a new list. asUnmodifiable wraps the same list, so entries added later
 * through the modifiable instance also appear in the view.
 */
package edu.ixlaza.pmglab.ccf.meta;

import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * List-based {@link ICCFMeta}.
 */
public class CCFMeta implements ICCFMeta {
    final List<CCFMetaItem> items;
    /**
     * False only for views made by asUnmodifiable; each changing method checks it before touching
     * items.
     */
    final boolean modifiable;

    public CCFMeta() {
        this(new List<>(), true);
    }

    private CCFMeta(List<CCFMetaItem> items, boolean modifiable) {
        this.items = items;
        this.modifiable = modifiable;
    }

    private void checkModifiable() {
        if (!modifiable) {
            throw new UnsupportedOperationException("This object is immutable");
        }
    }

    /**
     * Null is ignored.
     */
    @Override
    public CCFMeta add(CCFMetaItem item) {
        checkModifiable();

        if (item != null) {
            synchronized (items) {
                items.add(item);
            }
        }

        return this;
    }

    /**
     * Adds a line "key=value" (or a bare key) as a string entry.
     */
    public CCFMeta add(String line) {
        // Null adds nothing; any other line still goes through add(CCFMetaItem), which rejects it
        // on an unmodifiable instance.
        if (line == null) {
            return this;
        }

        // Splits at the first '=', so "a=b=c" becomes key "a" with value "b=c"; a line without '='
        // becomes a key-only entry.
        int index = line.indexOf('=');
        return index < 0 ? add(CCFMetaItem.of(line)) : add(line.substring(0, index), line.substring(index + 1));
    }

    public CCFMeta add(String key, String value) {
        return add(CCFMetaItem.of(key, value));
    }

    @Override
    public CCFMeta adds(Iterable<CCFMetaItem> items) {
        checkModifiable();

        // Skipping this instance keeps the loop from appending to the same list it is iterating
        // over.
        if (items != null && items != this) {
            for (CCFMetaItem item : items) {
                add(item);
            }
        }

        return this;
    }

    @Override
    public CCFMeta clear() {
        checkModifiable();

        synchronized (items) {
            items.clear();
        }

        return this;
    }

    @Override
    public CCFMeta dropDuplicates() {
        checkModifiable();

        synchronized (items) {
            // LinkedHashSet keeps the first of each group of equal entries (same key, type and
            // value) in their order, e.g. [a=1, b=2, a=1] becomes [a=1, b=2].
            LinkedHashSet<CCFMetaItem> unique = new LinkedHashSet<>();
            for (CCFMetaItem item : items) {
                unique.add(item);
            }

            items.clear();
            for (CCFMetaItem item : unique) {
                items.add(item);
            }
        }

        return this;
    }

    @Override
    public CCFMeta asUnmodifiable() {
        return modifiable ? new CCFMeta(items, false) : this;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public List<CCFMetaItem> get(String key) {
        List<CCFMetaItem> values = new List<>();

        for (CCFMetaItem item : items) {
            // Entry keys are never null, so a null key matches nothing and yields an empty list.
            if (item.getKey().equals(key)) {
                values.add(item);
            }
        }

        return values;
    }

    @Override
    public <T> List<T> getValues(String key) {
        List<T> values = new List<>();

        for (CCFMetaItem item : items) {
            if (item.getKey().equals(key)) {
                values.add(item.getValue());
            }
        }

        return values;
    }

    @Override
    public Iterator<CCFMetaItem> iterator() {
        return items.iterator();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        for (CCFMetaItem item : items) {
            if (builder.length() > 0) {
                builder.append('\n');
            }

            // Each entry is written as "##key=value" on its own line; a meta with no entries gives
            // an empty string.
            builder.append("##").append(item);
        }

        return builder.toString();
    }
}
