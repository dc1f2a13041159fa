package edu.ixlaza.pmglab.container;

import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;

/**
 * A {@link VarInt64RangeList} that carries a name, such as the label of the genomic region whose
 * variant pointers it holds.
 */
public class NamedVarInt64RangeList extends VarInt64RangeList {
    private final String name;

    /**
     * Without a name, getName returns null.
     */
    public NamedVarInt64RangeList() {
        this(null);
    }

    public NamedVarInt64RangeList(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
