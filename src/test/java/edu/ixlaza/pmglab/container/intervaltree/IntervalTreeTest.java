/*
 * Checks the two interval trees, one keyed by int and one generic over a comparable key, built
 * once through their builders and then only queried. Each interval is closed, so both end points
 * belong to it. A point or range counts as contained only when a single stored interval covers all
 * of it. Overlap and containment queries return the attached values sorted by interval start
 * rather than by insertion order, and reversed bounds or an empty tree give no match.
 */
package edu.ixlaza.pmglab.container.intervaltree;

import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.intervaltree.generics.IntervalTree;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.*;

class IntervalTreeTest {
    @Test
    void intTreeContainsClosedIntervalsAtTheirEdges() {
        // The tree mixes both add forms, the bare bounds and an IntInterval, with a point interval
        // 35~35 inside 30~40, and a wide 100~200 after a gap.
        IntIntervalTree<Void> tree = new IntIntervalTree.Builder<Void>()
                .add(10, 20, null)
                .add(new IntInterval(30, 40), null)
                .add(35, 35, null)
                .add(100, 200, null)
                .build();

        // 10 and 20 are the two ends of 10~20, so a closed interval must report both of them.
        assertTrue(tree.contains(10));
        assertTrue(tree.contains(20));
        assertFalse(tree.contains(21));
        // 29 falls in the gap between 20 and 30, so it is not covered even though it lies between
        // stored intervals.
        assertFalse(tree.contains(29));
        assertTrue(tree.contains(35));
        assertTrue(tree.contains(200));
        assertFalse(tree.contains(201));

        // A range query needs one interval that spans the whole range, and 30~40 spans itself
        // exactly.
        assertTrue(tree.contains(30, 40));
        assertTrue(tree.contains(150, 200));
        // 15~35 is covered only by 10~20 and 30~40 taken together, with the gap 21~29 left between
        // them, so the query fails.
        assertFalse(tree.contains(15, 35));
        // A range whose start is greater than its end matches nothing and raises no error.
        assertFalse(tree.contains(40, 30));
        // An empty tree answers false instead of failing on a missing root.
        assertFalse(new IntIntervalTree.Builder<Void>().build().contains(0));
    }

    @Test
    void intTreeRangeQueriesAcrossTheCenterNeedOneCoveringInterval() {
        // Intervals overlapping at the center together cover 1~9, but no single one does.
        IntIntervalTree<String> tree = new IntIntervalTree.Builder<String>()
                .add(1, 6, "a").add(4, 9, "b").add(5, 5, "c").build();
        // 2~6 fits inside a = 1~6, and 4~9 is b itself.
        assertTrue(tree.contains(2, 6));
        assertTrue(tree.contains(4, 9));
        // The union of a and b covers 1~9, but the query fails because a stops at 6 and b starts
        // at 4.
        assertFalse(tree.contains(1, 9));
        // 3~8 also fails, because a ends before 8 and b begins after 3.
        assertFalse(tree.contains(3, 8));

        // The point 6 is the last value of a and lies inside b, but it misses c = 5~5, so only a
        // and b are returned, in start order.
        assertEquals(java.util.List.of("a", "b"), new ArrayList<>(tree.getOverlaps(6, 6)));
        // The range 0~5 reaches 1~6, 4~9 and the point 5, so all three values come back.
        assertEquals(java.util.List.of("a", "b", "c"), new ArrayList<>(tree.getOverlaps(0, 5)));
        // 9 is the closed end of b and lies past a, so only b matches.
        assertEquals(java.util.List.of("b"), new ArrayList<>(tree.getOverlaps(9, 20)));
        assertTrue(tree.getOverlaps(10, 20).isEmpty());
        // Reversed bounds give an empty result rather than an error.
        assertTrue(tree.getOverlaps(6, 5).isEmpty());
    }

    @Test
    void genericTreeReturnsMatchesInIntervalOrder() {
        // The intervals are added out of order on purpose, so that the results below show the
        // sorting by start: wide (1), early (10), late (50), next (61).
        IntervalTree<Long, String> tree = new IntervalTree.Builder<Long, String>()
                .add(50L, 60L, "late")
                .add(1L, 100L, "wide")
                .add(10L, 20L, "early")
                .add(61L, 70L, "next")
                .build();

        // wide is listed before early even though it was added after late, because results follow
        // interval start and not insertion.
        assertEquals(java.util.List.of("wide", "early"), new ArrayList<>(tree.getContains(15L)));
        // late ends at 60 and next starts at 61, so the two-point range touches both of them, plus
        // wide which spans it.
        assertEquals(java.util.List.of("wide", "late", "next"), new ArrayList<>(tree.getOverlaps(60L, 61L)));
        // getContains keeps only the intervals that hold all of 50~60, which are wide and late.
        assertEquals(java.util.List.of("wide", "late"), new ArrayList<>(tree.getContains(50L, 60L)));
        assertTrue(tree.contains(100L));
        assertFalse(tree.contains(101L));
        assertFalse(tree.overlaps(101L, 200L));
        assertTrue(tree.overlaps(70L, 200L));
        // 0~101 is one unit wider than wide = 1~100 at each end, so no interval contains it.
        assertFalse(tree.contains(0L, 101L));
        assertTrue(new IntervalTree.Builder<Long, String>().build().getOverlaps(0L, 1L).isEmpty());
    }
}
