/*
 * Turns a stream of 0/1 samples into bytes, one sample per decodeSample call, by timing the gaps
 * between level changes. A rising edge from idle arms the decoder, and the next edge must come 13
 * to 23 samples later to begin a frame. After that come eight data bits, a parity bit and a stop
 * bit, each taken from the level after a long edge. Edges that arrive sooner are skipped. A
 * finished byte is returned only on the call that sees a valid stop bit; every other call returns
 * null.
 */
package com.obvario.audiojack;

class BiphaseDecoder {

    private int lastLevel = 0;
    private int lastEdgeIndex = 0;
    private int sampleCount = 0;

    enum DecodeState {
        STARTBIT, SAMEBIT, NEXTBIT, STOPBIT,
        STARTBIT_FALL, DECODE,
    }

    private DecodeState state = DecodeState.STARTBIT;
    private int bitCount;
    private int parity;
    private int data;

    public final Integer decodeSample(int level) {
        sampleCount++;
        Integer decodedByte = null;
        if (level != lastLevel) {
            // Samples since the last counted edge; sampleCount is reset on the start edge, so the
            // gap is measured from it.
            int halfBit = sampleCount - lastEdgeIndex;
            switch (state) {

                case STARTBIT:
                    if (lastLevel == 0 && level == 1) {
                        state = DecodeState.STARTBIT_FALL;
                        sampleCount = 0;
                    }
                    break;

                case STARTBIT_FALL:
                    if (12 < halfBit && halfBit < 24) {
                        bitCount = 0;
                        parity = 0;
                        data = 0;
                        state = DecodeState.DECODE;
                    } else {
                        state = DecodeState.STARTBIT;
                    }
                    break;

                case DECODE:
                    if (12 < halfBit && halfBit < 24) {
                        if (bitCount < 8) {
                            // Bits arrive least significant first: after the levels
                            // 1,0,0,0,0,0,0,0 the byte is 0x01.
                            data = (data >> 1) + (level << 7);
                            bitCount++;
                            parity += level;
                            break;

                        } else if (bitCount == 8) {
                            // The parity bit must equal the count of ones modulo 2, or the frame
                            // is dropped.
                            if (level == (parity & 1)) {
                                bitCount++;
                            } else {
                                state = DecodeState.STARTBIT;
                            }
                            break;

                        } else if (level == 1) {
                            decodedByte = data;
                        }
                        state = DecodeState.STARTBIT;
                    } else if (halfBit > 24) {
                        state = DecodeState.STARTBIT;
                    } else {
                        // Short gaps are mid-bit changes: lastEdgeIndex stays put so the next gap
                        // is measured from the last long edge.
                        lastLevel = level;
                        return null;
                    }
                    break;
                default:
                    break;
            }
            lastEdgeIndex = sampleCount;
        }
        lastLevel = level;

        return decodedByte;
    }
}
