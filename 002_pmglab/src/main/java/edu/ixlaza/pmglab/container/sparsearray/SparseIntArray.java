package edu.ixlaza.pmglab.container.sparsearray;

public class SparseIntArray {
}
