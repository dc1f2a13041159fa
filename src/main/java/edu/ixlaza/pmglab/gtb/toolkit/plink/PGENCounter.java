/*
 * Answers genotype count queries from a flat array of counts, where each slot index maps to a
 * genotype through the PL code conversion and the last slot holds missing genotypes. The
 * constructor accepts only array lengths of the form k(k+1)/2 + 1. Most queries walk the slots in
 * order, skip empty ones, and stop early once the counts seen add up to total, so total is
 * expected to equal the array's sum. indexToGenotype is the one mapping from slot to genotype that
 * every query uses.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.gtb.exception.GTBComponentException;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.PLTypedGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.EmptyCounter;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

import gnu.trove.iterator.TIntIterator;

import java.util.NoSuchElementException;

public class PGENCounter extends ICounter {
    final int[] counter;
    final int total;

    public PGENCounter(int[] counter, int total) {
        // A null or empty array becomes a single slot holding total, and since the last slot is
        // the missing one, a total of 50 reads as 50 missing genotypes.
        this.counter = (counter == null || counter.length == 0) ? new int[]{total} : counter;
        this.total = total;

        if (!isValidPLCounterSequenceLength(this.counter.length)) {
            throw new GTBComponentException("Validation failed: The inspection did not meet the required PL's standard");
        }
    }

    /**
     * Valid lengths are k(k+1)/2 + 1; the fast path covers k = 0 to 4 (1, 2, 4, 7, 11), and the
     * loop starts at k = 5 (16, then 22), stopping as soon as the expected length passes the given
     * one, so 12 fails at 16.
     */
    private static boolean isValidPLCounterSequenceLength(int sequenceLength) {
        // short fast paths
        if (sequenceLength == 1 || sequenceLength == 2 || sequenceLength == 4 || sequenceLength == 7 || sequenceLength == 11) {
            return true;
        }

        for (int i = 5; i < 4095; i++) {
            int expectLength = i * (i + 1) / 2 + 1;
            if (expectLength == sequenceLength) return true;
            else if (expectLength > sequenceLength) return false;
        }
        return false;
    }

    @Override
    public int count(int code) {
        int pl = PLTypedGenotypes.toPLCode(Genotype.of(code));
        // A PL code of -1 reads the missing slot, -2 counts as zero, and a code beyond the last
        // non-missing slot also yields zero.
        if (pl == -1) {
            // missing genotype
            return counter[counter.length -1];
        } else if (pl == -2) {
            return 0;
        }
        return pl < counter.length - 1 ? counter[pl] : 0;
    }

    @Override
    public int getAC() {
        // The missing slot is excluded from the loop, and each non-empty slot adds its genotype's
        // allele count times its sample count; a slot of 2 samples whose genotype has AC 1 adds 2.
        if (total == 0) return 0;

        int AC = 0;
        int total = this.total;

        for (int i = 0; i < counter.length - 1; i++) {
            int count = counter[i];
            if (count > 0) {
                AC += indexToGenotype(i).getAC() * count;
                total -= count;
                // Once the counts seen reach total, every later slot must be empty, so the walk
                // stops early.
                if (total == 0) {
                    break;
                }
            }
        }

        return AC;
    }

    @Override
    public int getAN() {
        if (total == 0) return 0;

        int AN = 0;
        int total = this.total;

        for (int i = 0; i < counter.length - 1; i++) {
            int count = counter[i];
            if (count > 0) {
                AN += indexToGenotype(i).getAN() * count;
                total -= count;
                if (total == 0) {
                    break;
                }
            }
        }

        return AN;
    }

    @Override
    public float getAF() {
        // AF is NaN when there are no samples, and also below when only missing genotypes were
        // seen, which leaves AN at zero.
        if (total == 0) return Float.NaN;

        int AN = 0;
        int AC = 0;
        int total = this.total;

        for (int i = 0; i < counter.length - 1; i++) {
            int count = counter[i];
            if (count > 0) {
                Genotype genotype = indexToGenotype(i);
                AC += genotype.getAC() * count;
                AN += genotype.getAN() * count;
                total -= count;

                if (total == 0) {
                    break;
                }
            }
        }

        if (AN == 0) {
            return Float.NaN;
        }

        return (float) AC / AN;
    }

    @Override
    public int getAC(int alleleIndex) {
        if (total == 0) return 0;

        int AC = 0;
        int total = this.total;

        for (int i = 0; i < counter.length - 1; i++) {
            int count = counter[i];
            if (count > 0) {
                AC += indexToGenotype(i).getAC(alleleIndex) * count;
                total -= count;
                if (total == 0) {
                    break;
                }
            }
        }

        // Missing genotypes are skipped by the loop, so they are counted only here, two per
        // missing sample; 4 missing samples add 8 to the count for index -1.
        if (alleleIndex == -1) {
            // missing genotypes
            AC += 2 * counter[counter.length - 1];
        }
        return AC;
    }

    @Override
    public int[] getACs() {
        // The result is sized from maxAlleleIndex, and allele sides equal to -1 are skipped so
        // missing halves never index the array.
        if (total == 0) return EmptyArray.INT;

        int maxAlleleIndex = maxAlleleIndex();
        if (maxAlleleIndex == -1) {
            return EmptyArray.INT;
        }

        int[] acs = new int[maxAlleleIndex + 1];
        int total = this.total;
        for (int i = 0; i < counter.length - 1; i++) {
            int count = counter[i];
            if (count > 0) {
                Genotype genotype = indexToGenotype(i);
                // add left allele count
                if (genotype.left() != -1) {
                    acs[genotype.left()] += count;
                }
                // add right allele count
                if (genotype.right() != -1) {
                    acs[genotype.right()] += count;
                }
                total -= count;

                if (total == 0) {
                    break;
                }
            }
        }

        return acs;
    }

    @Override
    public int maxAlleleIndex() {
        // With only the missing slot, or no samples, no allele is present and -1 is returned.
        if (total == 0 || counter.length == 1) {
            return -1;
        }

        // the max allele is the left allele of the last non-missing genotype
        return indexToGenotype(counter.length - 2).left();
    }

    @Override
    public Genotype argmax() {
        if (total == 0) return Genotype.MISSING;

        // The missing slot takes part here; the strict comparison keeps the lowest slot on ties,
        // and MISSING is returned when every count is zero.
        int maxCount = 0;
        Genotype maxGenotype = Genotype.MISSING;
        int total = this.total;
        for (int i = 0; i < counter.length; i++) {
            int count = counter[i];
            if (count > 0) {
                // update the max info
                if (count > maxCount) {
                    maxCount = count;
                    maxGenotype = indexToGenotype(i);
                }

                total -= count;
                if (total == 0) {
                    break;
                }
            }
        }

        return maxGenotype;
    }

    @Override
    public int count(IFilter<Genotype> filter) {
        if (total == 0) return 0;

        int sum = 0;
        int total = this.total;

        // The walk includes the missing slot, and a null filter counts every sample.
        for (int i = 0; i < counter.length; i++) {
            int count = counter[i];
            if (count > 0) {
                if (filter == null || filter.filter(indexToGenotype(i))) {
                    sum += count;
                }

                total -= count;
                if (total == 0) {
                    break;
                }
            }
        }

        return sum;
    }

    @Override
    public int count() {
        // Returns total as passed to the constructor, not a sum of the array.
        return total;
    }

    @Override
    public int size() {
        // Counts distinct non-empty slots, the missing slot included.
        if (total == 0) return 0;

        int size = 0;
        int total = this.total;

        for (int count : counter) {
            if (count > 0) {
                size++;
                total -= count;
                if (total == 0) {
                    break;
                }
            }
        }
        return size;
    }

    @Override
    public TIntIterator codeIterator() {
        if (total == 0) return EmptyCounter.INSTANCE().codeIterator();

        return new TIntIterator() {
            int currentIndex = 0;
            int total = PGENCounter.this.total;

            @Override
            public int next() {
                if (!hasNext()) throw new NoSuchElementException();

                // The missing slot is reported as code 0; every other slot yields the integer code
                // of its genotype.
                total -= counter[currentIndex];
                if (currentIndex == counter.length - 1) {
                    currentIndex++;
                    // missing genotypes
                    return 0;
                }

                return indexToGenotype(currentIndex++).intcode();
            }

            @Override
            public boolean hasNext() {
                // Advances currentIndex past empty slots, so hasNext changes the iterator's
                // position and next relies on it having run first.
                while (currentIndex < counter.length && total > 0) {
                    if (counter[currentIndex] > 0) {
                        return true;
                    }
                    currentIndex++;
                }
                return false;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * The last slot always maps to MISSING; any other index is converted as a PL code.
     */
    private Genotype indexToGenotype(int index) {
        if (index == counter.length - 1) {
            // the last index holds the missing genotypes
            return Genotype.MISSING;
        }
        return PLTypedGenotypes.toGenotype(index);
    }
}
