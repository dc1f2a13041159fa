/*
 * Holds a three-dimensional double array with a cached shape and length. It reads or writes whole
 * 2D slices or 1D lines along a chosen axis. The array constructors read shape from the first row
 * of the first slab, so data must be non-empty and rectangular. Several paths share inner arrays
 * with callers instead of copying them.
 */
package edu.ixlaza.pmglab.MR.MDArray;

import java.io.Serializable;

public class Array3D implements Serializable {
    private double[][][] dataBuffer;
    private int length = 0;
    private int[] shape = new int[3];

    public Array3D(int... shape) {
        this.shape = shape.clone();
        dataBuffer = new double[shape[0]][shape[1]][shape[2]];
        length = shape[0] * shape[1] * shape[2];

    }

    /**
     * data.clone() copies only the outermost array; slabs and rows remain shared with the caller.
     */
    public Array3D(double[][][] data) {
        this.dataBuffer = data.clone();
        this.shape[0] = data.length;
        this.shape[1] = data[0].length;
        this.shape[2] = data[0][0].length;
        length = shape[0] * shape[1] * shape[2];
    }

    public Array3D(double[][][] data, boolean inPlace) {
        if (inPlace) {
            this.dataBuffer = data;
        } else {
            this.dataBuffer = data.clone();
        }

        this.shape[0] = data.length;
        this.shape[1] = data[0].length;
        this.shape[2] = data[0][0].length;
        length = shape[0] * shape[1] * shape[2];
    }

    /**
     * Goes through the one-argument constructor, as dup does, so the result shares slabs and rows
     * with this instance.
     */
    @Override
    public Array3D clone() {
        return new Array3D(this.dataBuffer);
    }

    public Array3D dup() {
        return new Array3D(this.dataBuffer);
    }


    /**
     * dim fixes one axis at index and returns the other two in order: dim 0 gives
     * [shape1][shape2], dim 1 gives [shape0][shape2], dim 2 gives [shape0][shape1]. Only the dim 0
     * result shares rows with this array; an unknown dim returns null.
     */
    public double[][] get2D(int index, int dim) {
        double[][] out = null;
        switch (dim) {
            //axis0
            case 0:
                out = dataBuffer[index].clone();
                break;
            case 1:
                out = new double[shape[0]][shape[2]];
                for (int a = 0; a < shape[0]; a++) {
                    System.arraycopy(dataBuffer[a][index], 0, out[a], 0, shape[2]);
                }
                break;
            case 2:
                out = new double[shape[0]][shape[1]];
                for (int a = 0; a < shape[0]; ++a) {
                    for (int b = 0; b < shape[1]; ++b) {
                        out[a][b] = dataBuffer[a][b][index];
                    }
                }
                break;
        }
        return out;
    }



    /**
     * dim 0 stores array2D itself as the slab, so later changes to it show here; dims 1 and 2 copy
     * the values in.
     */
    public void set2D(int index, int dim, double[][] array2D) {
        switch (dim) {
            //axis0
            case 0:
                this.dataBuffer[index] = array2D;
                break;
            case 1:
                for (int a = 0; a < shape[0]; ++a) {
                    System.arraycopy(array2D[a], 0, this.dataBuffer[a][index], 0, shape[2]);
                }
                break;
            case 2:
                for (int a = 0; a < shape[0]; ++a) {
                    for (int b = 0; b < shape[1]; ++b) {
                        this.dataBuffer[a][b][index] = array2D[a][b];
                    }
                }
                break;
        }
    }

    /**
     * x and y fix the two axes other than dim, in their original order, and the result runs along
     * dim; for dim 1 it reads dataBuffer[x][i][y] over i.
     */
    public double[] getArray(int x, int y, int dim) {
        double[] out = null;
        switch (dim) {
            case 0:
                out = new double[shape[0]];
                for (int i = 0; i < shape[0]; ++i) {
                    out[i] = dataBuffer[i][x][y];
                }
                break;
            case 1:
                out = new double[shape[1]];
                for (int i = 0; i < shape[1]; ++i) {
                    out[i] = dataBuffer[x][i][y];
                }
                break;
            case 2:
                out = this.dataBuffer[x][y].clone();
                break;
        }

        return out;
    }

    public int[] shape() {
        return shape.clone();
    }

    /**
     * The int value is widened to double when stored.
     */
    public void set(int dim0, int dim1, int dim2, int value) {
        this.dataBuffer[dim0][dim1][dim2] = value;
    }

}
