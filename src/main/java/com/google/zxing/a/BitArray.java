/*
 * Fixed-length packed bit set: bit i lives in word i >> 5 at position i & 31, counting from the
 * least significant bit. get, isRange, reverse and toString all use this same addressing. reverse
 * swaps in a new word array instead of editing the old one. No method grows the array, so the size
 * chosen at construction holds for the object's life.
 */
package com.google.zxing.a;

public final class BitArray {

    /**
     * Public and replaced by reverse, so a reference taken before reverse goes on showing the old
     * bits.
     */
    public int[] bits;
    public final int size;

    public BitArray(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("size must be at least 1");
        }
        this.size = size;
        // One int stores 32 bits, rounded up. For example, size 32 needs 1 word and size 33 needs
        // 2.
        this.bits = new int[(size & 0x1F) == 0 ? size >> 5 : (size >> 5) + 1];
    }

    public final void reverse() {
        // Bit i takes the value of bit size-1-i. The result is written to a new array so that no
        // source bit is overwritten before it is read.
        int[] newBits = new int[this.bits.length];
        int size = this.size;
        for (int i = 0; i < size; i++) {
            int mirrored = (size - i) - 1;
            // mirrored runs from size-1 down to 0. For example, with size 10, bit 0 reads bit 9
            // and bit 9 reads bit 0.
            boolean set = (this.bits[mirrored >> 5] & (1 << (mirrored & 31))) != 0;
            if (set) {
                int word = i >> 5;
                newBits[word] = newBits[word] | (1 << (i & 31));
            }
        }
        this.bits = newBits;
    }

    /**
     * Not checked against size. An index past the last word throws ArrayIndexOutOfBoundsException.
     */
    public final boolean get(int i) {
        return (this.bits[i >> 5] & (1 << (i & 31))) != 0;
    }

    public final boolean isRange(int start, int end, boolean value) {
        // Returns true only if every bit in [start, end) equals value. An empty range returns true,
        // and end < start throws.
        if (end < start) {
            throw new IllegalArgumentException();
        }
        if (end == start) {
            return true;
        }
        // end is made inclusive so lastInt names the word that holds the final bit.
        end--;
        int firstInt = start >> 5;
        int lastInt = end >> 5;
        for (int i = firstInt; i <= lastInt; i++) {
            int mask;
            int firstBit;
            if (i > firstInt) {
                firstBit = 0;
            } else {
                firstBit = start & 31;
            }
            int lastBit;
            if (i < lastInt) {
                lastBit = 31;
            } else {
                lastBit = end & 31;
            }
            // A full word needs no per-bit loop; -1 sets all 32 bits.
            if (firstBit == 0 && lastBit == 31) {
                mask = -1;
            } else {
                mask = 0;
                for (int j = firstBit; j <= lastBit; j++) {
                    mask |= 1 << j;
                }
            }
            // The masked bits must all be set when value is true, or all clear when it is false.
            // For example, start 3 and end 6 give end 5, one word and mask 0x38.
            if ((mask & this.bits[i]) != (value ? mask : 0)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String toString() {
        // The capacity is only an initial size. The added spaces make the final string longer than
        // size.
        StringBuffer result = new StringBuffer(this.size);
        for (int i = 0; i < this.size; i++) {
            // A space goes before every group of 8 bits, the first group included, as in "
            // XX...X.. X.".
            if ((i & 7) == 0) {
                result.append(' ');
            }
            boolean set = (this.bits[i >> 5] & (1 << (i & 31))) != 0;
            result.append(set ? 'X' : '.');
        }
        return result.toString();
    }
}
