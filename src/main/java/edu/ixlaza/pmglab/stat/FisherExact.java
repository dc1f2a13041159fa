package edu.ixlaza.pmglab.stat;

import java.util.Arrays;

/**
 * Fisher's exact test of a 2x2 table
 * <pre>
 *     a  b
 *     c  d
 * </pre>
 * from the hypergeometric distribution of {@code a} given the margins, for tables whose total is at most
 * the size given to the constructor. The table of log factorials is shared by all instances and grows as
 * needed, so an instance per test is cheap.
 */
public class FisherExact {
    /**
     * Tables whose probability is within this relative distance of the observed one count as equally
     * likely in the two-tailed test.
     */
    private static final double RELATIVE_ERROR = 1e-7;

    /**
     * Starts with ln 0! = 0. It is volatile so that a table grown under the lock is seen whole by
     * readers on the unlocked path.
     */
    private static volatile double[] sharedLogFactorials = {0};

    private final int maxSize;
    /**
     * The table this instance got. Later growth of the shared one does not replace it, and it
     * already covers maxSize.
     */
    private final double[] logFactorials;

    /**
     * @param maxSize the largest table total to be tested
     */
    public FisherExact(int maxSize) {
        this.maxSize = maxSize;
        this.logFactorials = logFactorials(maxSize);
    }

    /**
     * @return the shared table of {@code ln i!}, grown to hold at least {@code i = n}
     */
    private static double[] logFactorials(int n) {
        double[] table = sharedLogFactorials;
        // Fast path without locking when the table is already long enough.
        if (table.length > n) {
            return table;
        }
        synchronized (FisherExact.class) {
            // Re-read under the lock, as another thread may have grown it meanwhile.
            table = sharedLogFactorials;
            if (table.length <= n) {
                // The table at least doubles, so repeated small growths stay cheap. The old table
                // is never written.
                double[] grown = Arrays.copyOf(table, Math.max(n + 1, 2 * table.length));
                for (int i = table.length; i < grown.length; i++) {
                    grown[i] = grown[i - 1] + Math.log(i);
                }
                sharedLogFactorials = table = grown;
            }
            return table;
        }
    }

    /**
     * @return the probability of the table given its margins
     */
    private double probability(int a, int b, int c, int d) {
        int n = a + b + c + d;
        if (n > this.maxSize) {
            throw new IllegalArgumentException("The table total " + n + " exceeds the size " + this.maxSize + " of this FisherExact");
        }
        double[] f = this.logFactorials;
        // Log space keeps large factorials from overflowing. a = 1, b = 2, c = 3, d = 4 gives 3!
        // 7! 4! 6! / (10! 1! 2! 3! 4!) = 0.5.
        return Math.exp(f[a + b] + f[c + d] + f[a + c] + f[b + d] - f[n] - f[a] - f[b] - f[c] - f[d]);
    }

    /**
     * @return the probability of the tables with the same margins whose {@code a} is at least the observed
     * one (association in the direction of a larger {@code a})
     */
    public double getRightTailedP(int a, int b, int c, int d) {
        double p = 0;
        // a grows while b and c shrink, keeping the margins
        for (int min = Math.min(b, c), i = 0; i <= min; i++) {
            // Stops at min(b, c), where b or c reaches zero.
            p += probability(a + i, b - i, c - i, d + i);
        }
        // Clipped because summed rounding can exceed 1.
        return Math.min(p, 1);
    }

    /**
     * @return the probability of the tables with the same margins that are at most as likely as the
     * observed one
     */
    public double getTwoTailedP(int a, int b, int c, int d) {
        // The tolerance keeps tables tied with the observed one, up to rounding, inside the tail.
        double observed = probability(a, b, c, d) * (1 + RELATIVE_ERROR);
        int rowA = a + b;
        int colA = a + c;
        int n = a + b + c + d;
        double p = 0;
        // x runs over every a the margins allow. The lower bound keeps d non-negative; the upper
        // keeps b and c non-negative.
        for (int x = Math.max(0, rowA + colA - n), max = Math.min(rowA, colA); x <= max; x++) {
            double px = probability(x, rowA - x, colA - x, n - rowA - colA + x);
            if (px <= observed) {
                p += px;
            }
        }
        return Math.min(p, 1);
    }

    /**
     * The odds ratio {@code ad/bc} with its 95% confidence interval by Woolf's logit method; when a cell is
     * zero, 0.5 is added to every cell (Haldane-Anscombe).
     *
     * @return {odds ratio, lower bound, upper bound}
     */
    public static double[] getOddsRatioAnd95thConfidenceInterval(int a, int b, int c, int d) {
        double da = a, db = b, dc = c, dd = d;
        if (a == 0 || b == 0 || c == 0 || d == 0) {
            da += 0.5;
            db += 0.5;
            dc += 0.5;
            dd += 0.5;
        }
        double logOR = Math.log(da * dd / (db * dc));
        double se = Math.sqrt(1 / da + 1 / db + 1 / dc + 1 / dd);
        return new double[]{Math.exp(logOR), Math.exp(logOR - 1.959963984540054 * se), Math.exp(logOR + 1.959963984540054 * se)};
    }
}
