/*
 * Keeps option entries in a synchronized LinkedHashMap keyed by entry key, so each key holds one
 * entry and iteration follows first insertion. asUnmodifiable shares the same map, so later
 * additions show through the view.
 */
package edu.ixlaza.pmglab.ccf.meta;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map-based {@link ICCFOptions}.
 */
public class CCFOptions implements ICCFOptions {
    final Map<String, CCFMetaItem> items;
    final boolean modifiable;

    public CCFOptions() {
        this(Collections.synchronizedMap(new LinkedHashMap<>()), true);
    }

    private CCFOptions(Map<String, CCFMetaItem> items, boolean modifiable) {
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
    public CCFOptions add(CCFMetaItem item) {
        checkModifiable();

        if (item != null) {
            // Replacing an existing key keeps its original position in iteration order, because
            // the map orders entries by first insertion.
            items.put(item.getKey(), item);
        }

        return this;
    }

    @Override
    public CCFOptions adds(Iterable<CCFMetaItem> items) {
        checkModifiable();

        if (items != null && items != this) {
            for (CCFMetaItem item : items) {
                add(item);
            }
        }

        return this;
    }

    @Override
    public CCFOptions clear() {
        checkModifiable();
        items.clear();
        return this;
    }

    @Override
    public CCFOptions asUnmodifiable() {
        return modifiable ? new CCFOptions(items, false) : this;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public <T> T get(String key) {
        CCFMetaItem item = items.get(key);
        // A missing key and a key whose value is null both give null; getOrDefault tells them
        // apart with contains.
        return item == null ? null : item.getValue();
    }

    @Override
    public Iterator<CCFMetaItem> iterator() {
        // The unmodifiable wrapper makes remove through the iterator throw, so entries cannot be
        // dropped without checkModifiable.
        return Collections.unmodifiableCollection(items.values()).iterator();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        for (CCFMetaItem item : items.values()) {
            if (builder.length() > 0) {
                builder.append('\n');
            }

            // Unlike meta, options print without a "##" prefix, one "key=value" per line.
            builder.append(item);
        }

        return builder.toString();
    }
}
