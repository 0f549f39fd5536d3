package com.google.zxing.a;

public final class h {

    public final byte[] a_4;
    public int b;
    public int a;

    public h(byte[] bytes) {
        this.a_4 = bytes;
    }

    public final int a(int i) {
        // Reads i bits, most significant first, from byte a starting at bit offset b. Asking for
        // 32 bits can give a negative int, and reading past the end throws.
        if (i < 1 || i > 32) {
            throw new IllegalArgumentException();
        }
        int result = 0;
        int bitOffset = this.b;
        int toRead;
        int remaining;
        if (bitOffset > 0) {
            // Read what is left of the current, partly consumed byte first.
            int bitsLeft = 8 - bitOffset;
            if (i < bitsLeft) {
                toRead = i;
            } else {
                toRead = bitsLeft;
            }
            bitsLeft -= toRead;
            // Masks the next toRead bits after those already used. For example, b=3 and i=2 give
            // bitsLeft 3 and mask 0x18.
            result = (this.a_4[this.a] & ((255 >> (8 - toRead)) << bitsLeft)) >> bitsLeft;
            remaining = i - toRead;
            this.b = toRead + this.b;
            if (this.b == 8) {
                this.b = 0;
                this.a++;
            }
        } else {
            remaining = i;
        }
        if (remaining > 0) {
            while (remaining >= 8) {
                // Whole bytes are appended in big-endian order.
                result = (result << 8) | (this.a_4[this.a] & 255);
                this.a++;
                remaining -= 8;
            }
            if (remaining > 0) {
                int bitsLeft2 = 8 - remaining;
                // Takes the top remaining bits of the next byte. b was 0 here, so it becomes
                // remaining.
                result = (result << remaining) | ((this.a_4[this.a] & ((255 >> bitsLeft2) << bitsLeft2)) >> bitsLeft2);
                this.b = remaining + this.b;
            }
        }
        return result;
    }
}
