package edu.ixlaza.pmglab.container.bits;

import java.util.Arrays;

/**
 * A growable set of bit positions packed into longs, 64 positions per word.
 */
public class LongBits {
    /**
     * One word to start, covering positions 0 to 63.
     */
    long[] words = new long[1];

    /**
     * Marks the position, growing the words as needed.
     *
     * @param index a position, 0 or more
     */
    public void set(int index) {
        // index >>> 6 is index / 64 for the non-negative positions allowed here. For example, 130
        // falls in word 2, bit 2.
        int word = index >>> 6;
        if (word >= this.words.length) {
            // Growth at least doubles. With 1 word, set(200) needs word 3 and grows to max(4, 2) =
            // 4 words.
            this.words = Arrays.copyOf(this.words, Math.max(word + 1, this.words.length << 1));
        }
        // The shift count of a long is taken modulo 64, so this sets bit index % 64 of the word.
        this.words[word] |= 1L << index;
    }

    /**
     * Unmarks every position; the words are kept for reuse.
     */
    public void clear() {
        Arrays.fill(this.words, 0L);
    }
}
