/*
 * Sequential big-endian bit reader over a byte array. The cursor is byteOffset plus bitOffset,
 * where bitOffset counts the bits already consumed in the current byte. readBits advances both
 * fields. Both fields are public and non-final, so callers can set them before a read.
 */
package com.google.zxing.a;

public final class BitSource {

    public final byte[] bytes;
    /**
     * Stays in 0 to 7 when it starts there: readBits wraps it to 0 and moves to the next byte on
     * reaching 8.
     */
    public int bitOffset;
    public int byteOffset;

    public BitSource(byte[] bytes) {
        this.bytes = bytes;
    }

    public final int readBits(int numBits) {
        // Reads numBits bits, most significant first, from byte byteOffset starting at bit
        // bitOffset. Asking for 32 bits can give a negative int, and reading past the end throws.
        if (numBits < 1 || numBits > 32) {
            throw new IllegalArgumentException();
        }
        int result = 0;
        int bitOffset = this.bitOffset;
        int toRead;
        int remaining;
        if (bitOffset > 0) {
            // Read what is left of the current, partly consumed byte first.
            int bitsLeft = 8 - bitOffset;
            if (numBits < bitsLeft) {
                toRead = numBits;
            } else {
                toRead = bitsLeft;
            }
            bitsLeft -= toRead;
            // Masks the next toRead bits after those already used. For example, bitOffset=3 and
            // numBits=2 give bitsLeft 3 and mask 0x18.
            result = (this.bytes[this.byteOffset] & ((255 >> (8 - toRead)) << bitsLeft)) >> bitsLeft;
            remaining = numBits - toRead;
            this.bitOffset += toRead;
            // For example, bitOffset 3 and numBits 12 take the 5 low bits of this byte, wrap to
            // the next byte and leave 7 still to read.
            if (this.bitOffset == 8) {
                this.bitOffset = 0;
                this.byteOffset++;
            }
        } else {
            remaining = numBits;
        }
        if (remaining > 0) {
            while (remaining >= 8) {
                // Whole bytes are appended in big-endian order.
                result = (result << 8) | (this.bytes[this.byteOffset] & 255);
                this.byteOffset++;
                remaining -= 8;
            }
            if (remaining > 0) {
                int bitsLeft = 8 - remaining;
                // Takes the top remaining bits of the next byte. bitOffset was 0 here, so it
                // becomes remaining.
                result = (result << remaining) | ((this.bytes[this.byteOffset] & ((255 >> bitsLeft) << bitsLeft)) >> bitsLeft);
                // Continuing the example, the 7 remaining bits come from the top of the next byte
                // and leave bitOffset at 7.
                this.bitOffset += remaining;
            }
        }
        return result;
    }
}
