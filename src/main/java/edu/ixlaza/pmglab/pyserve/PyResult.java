/*
 * Pairs the raw result bytes of one call with a success flag. Both are set once in the
 * constructor, and the bytes may be null.
 */
package edu.ixlaza.pmglab.pyserve;

import edu.ixlaza.pmglab.bytecode.Bytes;

/**
 * Raw result returned by the pyserving.
 */
public class PyResult {
    private final Bytes result;
    private final boolean success;

    public PyResult(Bytes result, boolean success) {
        this.result = result;
        this.success = success;
    }

    public Bytes getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }
}
