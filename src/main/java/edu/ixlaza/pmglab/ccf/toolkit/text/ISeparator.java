/*
 * The contract for splitting a line into fields: either fill a given array, or let the default
 * method allocate a new ByteCodeArray on each call.
 */
package edu.ixlaza.pmglab.ccf.toolkit.text;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.ByteCodeArray;

public interface ISeparator {
    BaseArray<ByteCode> accept(ByteCode lineCache, BaseArray<ByteCode> container);

    default BaseArray<ByteCode> accept(ByteCode lineCache) {
        BaseArray<ByteCode> container = new ByteCodeArray();
        accept(lineCache, container);
        return container;
    }
}
