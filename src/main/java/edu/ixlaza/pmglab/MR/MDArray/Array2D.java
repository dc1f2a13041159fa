/*
 * Holds a dense two-dimensional double matrix as row arrays with a two-element shape. It offers
 * access to cells, rows and columns, and to subsets of rows or columns. It also reshapes,
 * transposes, sums and does element-wise arithmetic. Most operations build their result through
 * the (array, true) constructor, which adopts the given rows without copying. Row-wise arithmetic
 * hands each row to Array1D and collects the returned arrays. Loops read shape rather than
 * dataBuffer's own lengths, so the two must agree.
 */
package edu.ixlaza.pmglab.MR.MDArray;

import edu.ixlaza.pmglab.MR.MDArray.Op.DoubleOp;

public class Array2D {
    /**
     * Public, so callers can replace or change it without shape or length following.
     */
    public double[][] dataBuffer;
    private int length = 0;
    private int[] shape = new int[2];

    /**
     * Binary division used by div(double): params[0] is the element, params[1] the divisor.
     */
    DoubleOp divOp = params -> params[0] / params[1];

    /**
     * Fills rows in order from the flat values: shape {2,3} with 1..6 gives rows {1,2,3} and
     * {4,5,6}. Values beyond shape[0]*shape[1] are ignored, and too few throw
     * ArrayIndexOutOfBoundsException.
     */
    public Array2D(int[] shape, double... doubleArray) {
        this.shape = shape.clone();
        dataBuffer = new double[shape[0]][shape[1]];
        int nextIndex = 0;
        for (int i = 0; i < shape[0]; i++) {
            for (int j = 0; j < shape[1]; j++) {
                dataBuffer[i][j] = doubleArray[nextIndex++];
            }
        }
        this.length = nextIndex;
    }
    /**
     * Shape is taken from the outer length and the first row's length, so there must be at least
     * one row and all rows are assumed equally long.
     */
    public Array2D(double[][] array2D,boolean inPlace){
        if(inPlace){
            dataBuffer=array2D;
        }else{
            // clone copies only the outer array; the row arrays stay shared with the caller.
            dataBuffer=array2D.clone();
        }
        this.shape[0]=array2D.length;
        this.shape[1]=array2D[0].length;
        this.length=this.shape[0]*this.shape[1];
    }


    public Array2D(int... shape) {
        dataBuffer = new double[shape[0]][shape[1]];
        this.shape = shape.clone();
        length = shape[0]*shape[1];

    }

    public int length() {
        return this.length;
    }

    public static Array2D parseMatrixi(double[][] array2D) {
        return new Array2D(array2D, true);
    }

    public double get(int... indices) {
        return dataBuffer[indices[0]][indices[1]];
    }

    public void set(double val, int... indices) {
        dataBuffer[indices[0]][indices[1]] = val;
    }

    /**
     * dim 0 copies shape[1] values into row index; dim 1 writes the first shape[0] values down
     * column index; any other dim changes nothing.
     */
    public void set1D(int index, int dim, double[] array1D) {
        switch (dim) {
            case 0:
                System.arraycopy(array1D, 0, this.dataBuffer[index], 0, shape[1]);
                break;
            case 1:
                for (int a = 0; a < shape[0]; ++a) {
                    dataBuffer[a][index] = array1D[a];
                }
                break;
        }
    }
    public void set1D(int index,  double[] array1D) {
        set1D(index,0,array1D);
    }

    /**
     * Builds a copy of row index for dim 0, or gathers column index across all rows for dim 1.
     */
    public Array1D get1D(int index, int dim) {
        double[] out = null;
        switch (dim) {
            case 0:
                out = this.dataBuffer[index].clone();
                break;
            case 1:
                out = new double[shape[0]];
                for (int a = 0; a < shape[0]; ++a) {
                    out[a] = dataBuffer[a][index];
                }
                break;
        }
        return new Array1D(out, true);
    }

    public Array1D get1D(int index) {
        return get1D(index,0);
    }

    /**
     * For dim 0 the result reuses this matrix's row arrays, so writes through it change this
     * matrix. For dim 1 each selected column becomes a new row: indices {2,0} on a 3x3 give a 2x3
     * result holding columns 2 and 0.
     */
    public Array2D getSub2D(int[] indices, int dim) {
        double[][] out = null;
        int j=0;
        switch (dim) {
            case 0:
                out = new double[indices.length][];
                for (int i : indices) {
                    out[j++] = this.dataBuffer[i];
                }
                break;
            case 1:
                out = new double[indices.length][];
                for (int i : indices) {
                    out[j++] = get1D(i, 1).toArray();
                }
                break;
        }
        return new Array2D(out,true);
    }

    public Array2D getSub2D(int[] indices) {
        return getSub2D(indices,0);
    }
    public double sum() {
        double sum = 0;
        for (int i = 0; i < shape[0]; ++i) {
            for (int j = 0; j < shape[1]; ++j) {
                sum += this.dataBuffer[i][j];
            }
        }
        return sum;
    }

    public double[][] toMDArrayi() {
        return dataBuffer;
    }

    public Array2D div(double dv) {
        double[][] out = op(divOp, dv);
        return new Array2D(out,true);
    }

    /**
     * Writes f(element, d) for every cell into a new array and leaves this matrix unchanged.
     */
    public double[][] op(DoubleOp f, double d) {
        double[][] out = new double[shape[0]][shape[1]];
        for (int i = 0; i < shape[0]; ++i) {
            for (int j = 0; j < shape[1]; ++j) {
                out[i][j]=f.apply(dataBuffer[i][j], d);
            }
        }
        return out;
    }

    public int[] shape() {
        return this.shape.clone();
    }

    /**
     * Flattens row-major and refills, so {1,2,3},{4,5,6} reshaped to {3,2} becomes
     * {1,2},{3,4},{5,6}. The new shape's product must not exceed length.
     */
    public Array2D reshape(int... shape) {
        return new Array2D(shape,flatten());
    }

    public double[] flatten() {
        double[] out = new double[length];
        int index=0;
        for (int i = 0; i < shape[0]; ++i) {
            for (int j = 0; j < shape[1]; ++j) {
                out[index++] = dataBuffer[i][j];
            }
        }
        return out;
    }

    /**
     * Row i is scaled by dv.get(i), so dv needs at least shape[0] entries.
     */
    public Array2D mulColumnVector(Array1D dv){
        double[][] out = new double[shape[0]][shape[1]];
        for (int i = 0; i < shape[0]; ++i) {
            out[i] = Array1D.parseVectori(dataBuffer[i]).mul(dv.get(i)).toArrayi();
        }
        return new Array2D(out,true);
    }

    /**
     * Cell (i,j) moves to (j,i), so a 2x3 matrix yields a 3x2 one.
     */
    public Array2D transpose(){
        double[][] out=new double[shape[1]][shape[0]];
        for (int i = 0; i < shape[0]; i++) {
            for (int j = 0; j < shape[1]; j++) {
                out[j][i] = this.dataBuffer[i][j];

            }
        }
        return parseMatrixi(out);
    }

    public Array2D mul(double[][] dv) {
        double[][] out = new double[shape[0]][shape[1]];
        for (int i = 0; i < shape[0]; ++i) {
            out[i] = Array1D.parseVectori(dataBuffer[i]).mul(dv[i]).toArrayi();
        }
        return new Array2D(out,true);
    }
    public Array2D mul(Array1D dv) {
        double[][] out = new double[shape[0]][shape[1]];
        for (int i = 0; i < shape[0]; ++i) {
            out[i] = Array1D.parseVectori(dataBuffer[i]).mul(dv).toArrayi();
        }
        return new Array2D(out,true);
    }
    public Array2D div(double[][] dm) {
        double[][] out = new double[shape[0]][shape[1]];
        for (int i = 0; i < shape[0]; ++i) {
            out[i] = Array1D.parseVectori(dataBuffer[i]).div(dm[i]).toArrayi();
        }
        return new Array2D(out,true);
    }

    public Array2D log() {
        double[][] out = new double[shape[0]][shape[1]];
        for (int i = 0; i < shape[0]; ++i) {
            out[i] = Array1D.parseVectori(dataBuffer[i]).log().toArrayi();
        }
        return new Array2D(out,true);
    }

    /**
     * Strict > keeps the first maximum in row-major order. If no cell exceeds -Double.MAX_VALUE,
     * as when all are NaN, the result stays {0,0}.
     */
    public int[] argmax() {
        double max=-Double.MAX_VALUE;
        int[] argmax=new int[2];
        for (int i = 0; i < shape[0]; ++i) {
            for (int j = 0; j < shape[1]; ++j) {
                if(dataBuffer[i][j]>max){
                    max=dataBuffer[i][j];
                    argmax[0]=i;
                    argmax[1]=j;
                }
            }
        }
        return argmax;
    }

    public double[] rowSums() {
        double[] out = new double[shape[0]];
        for (int i = 0; i < shape[0]; ++i) {
            double rowSum = 0;
            for (int j = 0; j < shape[1]; ++j) {
                rowSum += this.dataBuffer[i][j];
            }
            out[i] = rowSum;
        }
        return out;
    }


}
