package edu.ixlaza.pmglab.stat;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class RobustSolver {
    
    /**
     * Solves AX=Y with ridge regularization and a non-negativity constraint on X.
     * 
     * @param A Matrix A (n x n)
     * @param Y Matrix Y (n x m)
     * @param lambda Regularization parameter
     * @return Solution matrix X (n x m)
     */
    public static RealMatrix solveRobustly(RealMatrix A, RealMatrix Y, double lambda) {
        int n = A.getRowDimension();
        int m = Y.getColumnDimension();
        
        // Create augmented matrices
        RealMatrix I = MatrixUtils.createRealIdentityMatrix(n);
        RealMatrix sqrtLambdaI = I.scalarMultiply(Math.sqrt(lambda));
        
        // A_tilde = [A; sqrt(λ)I]
        RealMatrix A_tilde = MatrixUtils.createRealMatrix(n + n, n);
        A_tilde.setSubMatrix(A.getData(), 0, 0);
        A_tilde.setSubMatrix(sqrtLambdaI.getData(), n, 0);
        
        // Y_tilde = [Y; 0]
        RealMatrix zero = MatrixUtils.createRealMatrix(n, m);
        RealMatrix Y_tilde = MatrixUtils.createRealMatrix(n + n, m);
        Y_tilde.setSubMatrix(Y.getData(), 0, 0);
        Y_tilde.setSubMatrix(zero.getData(), n, 0);
        
        // Initialize solution matrix
        RealMatrix X = MatrixUtils.createRealMatrix(n, m);
        
        // Solve for each column using NNLS
        for (int col = 0; col < m; col++) {
            RealVector Y_tilde_col = Y_tilde.getColumnVector(col);
            RealVector X_col = solveNNLS(A_tilde, Y_tilde_col);
            X.setColumnVector(col, X_col);
        }
        
        return X;
    }
    
    /**
     * Solves min ||Ax - b||² subject to x ≥ 0 for a single column
     * by projected gradient descent.
     * 
     * @param A Matrix A
     * @param b Vector b
     * @return Solution vector x
     */
    private static RealVector solveNNLS(RealMatrix A, RealVector b) {
        int n = A.getColumnDimension();
        RealVector x = new ArrayRealVector(n, 0.0);
        
        // Compute A^T A and A^T b
        RealMatrix AtA = A.transpose().multiply(A);
        RealVector Atb = A.transpose().operate(b);
        
        // Initialize parameters for gradient descent
        double tolerance = 1e-6;
        int maxIterations = 1000;
        // Step 1/||AᵀA||_F stays below 2 divided by the largest eigenvalue of AᵀA, so iterates
        // settle.
        double normAtA = AtA.getFrobeniusNorm();
        double alpha = normAtA > 0 ? 1.0 / normAtA : 1.0;  // Step size
        
        // Gradient descent for NNLS
        for (int iter = 0; iter < maxIterations; iter++) {
            RealVector grad = AtA.operate(x).subtract(Atb);
            
            RealVector xNew = x.subtract(grad.mapMultiply(alpha));
            
            // Projection: x ≥ 0
            for (int i = 0; i < n; i++) {
                // The projection clamps negative entries to 0.
                xNew.setEntry(i, Math.max(0, xNew.getEntry(i)));
            }
            
            // Convergence check
            double change = xNew.subtract(x).getNorm();
            x = xNew;
            
            // Stops on a step under 1e-6. Otherwise the loop ends after 1000 iterations and
            // returns the last iterate.
            if (change < tolerance) {
                break;
            }
        }
        
        return x;
    }
    
    /**
     * Example usage
     */
    public static void main(String[] args) {
        // Create test matrices
        double[][] aData = {
            {1.0, 0.5, 0.3},
            {0.5, 1.0, 0.4},
            {0.3, 0.4, 1.0}
        };
        
        double[][] yData = {
            {1.0, 2.0},
            {1.0, 3.0},
            {1.0, 4.0}
        };
        
        // A small λ barely changes the fit while keeping the stacked system full rank.
        double lambda = 1e-6;  // Small regularization parameter
        
        // Convert to RealMatrix
        RealMatrix A = MatrixUtils.createRealMatrix(aData);
        RealMatrix Y = MatrixUtils.createRealMatrix(yData);
        
        // Solve with regularization
        RealMatrix X = solveRobustly(A, Y, lambda);
        
        // Print result
        System.out.println("Solution X:");
        for (int i = 0; i < X.getRowDimension(); i++) {
            for (int j = 0; j < X.getColumnDimension(); j++) {
                System.out.printf("%.4f ", X.getEntry(i, j));
            }
            System.out.println();
        }
    }
}
