package edu.ixlaza.pmglab.stat;

/**
 * Rows of the cyclic Latin square in reduced form: row {@code i} lists the {@code n} items starting at
 * item {@code i}, so that parallel workers taking different rows visit the items in interlaced orders.
 */
public class LatinSquaresInReducedForm {
    private LatinSquaresInReducedForm() {
    }

    /**
     * @param start the first item
     * @param n     the number of items, {@code start ... start + n - 1}
     * @param rows  the number of rows wanted; rows beyond {@code n} repeat the square
     * @return {@code rows} orders of the items; row {@code i}, column {@code j} holds {@code start + (i + j) mod n}
     */
    public static int[][] produce(int start, int n, int rows) {
        int[][] square = new int[rows][n];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < n; j++) {
                // With start = 10 and n = 3, row 0 is 10 11 12, row 1 is 11 12 10, row 2 is 12 10
                // 11, and row 3 equals row 0 again.
                square[i][j] = start + (i + j) % n;
            }
        }
        return square;
    }
}
