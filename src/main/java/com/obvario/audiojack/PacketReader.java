/*
 * Builds framed packets out of single bytes handed to addByte in arrival order. A packet is the
 * sync byte 35, a big-endian 16-bit payload length from 3 to 302, then that many payload bytes.
 * The whole packet, header included, comes back as a new array on the call that supplies its last
 * byte; other calls return null. If 500 ms or more pass between bytes while a packet is open, the
 * partial packet is dropped. markActivity restarts that timer without adding a byte.
 */
package com.obvario.audiojack;

import android.os.SystemClock;

final class PacketReader {

    enum ReadState {
        INITIAL,
        LENGTH1,
        LENGTH2,
        DATA,
    }

    private ReadState state = ReadState.INITIAL;

    /**
     * 3 header bytes plus the largest allowed payload of 302.
     */
    private byte [] buffer = new byte[305];
    private int pos;
    private int totalLength;

    private long lastReceiveTime;

    public final byte[] addByte(int byt) {

        if (state != ReadState.INITIAL) {
            long now = SystemClock.elapsedRealtime();
            long durationMillis = now - lastReceiveTime;
            if (Math.abs(durationMillis) >= 500) {
                // The timed-out byte then falls through to INITIAL, so it may itself start a new
                // packet.
                state = ReadState.INITIAL;
            }
        }

        byte[] result = null;
        switch (state) {
            case INITIAL:
                // A packet starts with the sync byte.
                if (byt == 35) {
                    pos = 0;
                    totalLength = 0;
                    buffer[pos++] = (byte) byt;
                    state = ReadState.LENGTH1;
                }
                break;
            case LENGTH1:
                buffer[pos++] = (byte) byt;
                totalLength = (byt & 0xff) << 8;
                state = ReadState.LENGTH2;
                break;
            case LENGTH2:
                buffer[pos++] = (byte) byt;
                totalLength |= (byt & 0xff);
                if (totalLength < 3 ||
                    totalLength > 302) {
                    state = ReadState.INITIAL;
                    break;
                }
                state = ReadState.DATA;
                break;
            case DATA:
                // pos counts the 3 header bytes: a length of 5 makes an 8-byte result after 5 more
                // bytes.
                if (pos < totalLength + 3) {
                    if (pos + 1 <= buffer.length) {
                        buffer[pos] = (byte) byt;
                    }
                    pos++;
                }
                if (pos >= totalLength + 3) {
                    if (pos <= buffer.length) {
                        result = new byte[pos];
                        System.arraycopy(buffer, 0, result, 0, pos);
                    }
                    state = ReadState.INITIAL;
                }
                break;
            default:
                state = ReadState.INITIAL;
                break;
        }

        lastReceiveTime = SystemClock.elapsedRealtime();

        return result;
    }

    public final void markActivity() {

        lastReceiveTime = SystemClock.elapsedRealtime();
    }
}
