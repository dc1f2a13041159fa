package edu.ixlaza.pmglab.stat;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RobustTTestTest {
    /**
     * The one-sided p-value is for A > B: a group A clearly below B gets a p-value near 1.
     */
    @Test
    void oneSidedPValueFollowsTheDirection() {
        // Unequal group sizes (8 and 10); only the order of the groups changes, and the p-value
        // flips from near 0 to near 1.
        float[] low = {1.0f, 1.2f, 0.9f, 1.1f, 1.3f, 0.8f, 1.0f, 1.1f};
        float[] high = {3.0f, 3.2f, 2.9f, 3.1f, 3.3f, 2.8f, 3.0f, 3.1f, 2.95f, 3.05f};
        assertTrue(RobustTTest.compareGroupsRobust(high, low, 0.1f).pValueOneSided < 0.001);
        assertTrue(RobustTTest.compareGroupsRobust(low, high, 0.1f).pValueOneSided > 0.999);
    }
}
