package edu.ixlaza.pmglab.container.array;

/**
 * Shared zero-length arrays, so that empty containers need not allocate their own.
 */
public final class EmptyArray {
    /**
     * A zero-length array has no slots to write, so one instance can be shared by every empty
     * container.
     */
    public static final byte[] BYTE = new byte[0];
    public static final short[] SHORT = new short[0];
    public static final int[] INT = new int[0];
    public static final long[] LONG = new long[0];
    public static final float[] FLOAT = new float[0];
    public static final double[] DOUBLE = new double[0];
    public static final Object[] OBJECT = new Object[0];

    private EmptyArray() {
    }
}
