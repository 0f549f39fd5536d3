/*
 * Builds a stream of 0 and 1 samples in the shared levels list and replays it through a new
 * BiphaseDecoder. The decoded bytes go to a PacketReader, and its packets are parsed with
 * AesTrackData and DukptTrackData. Each byte is sent as a frame: idle levels, a start edge, then
 * one edge per bit time whose new level is the bit. The tests check which frames and packets are
 * dropped and which offsets each parser reads.
 */
package com.obvario.audiojack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AudioJackTest {

    /** Samples per bit; the decoder takes 13 to 23 as one bit time. */
    private static final int BIT = 18;

    /**
     * The helpers append here in call order and decodeBytes reads it. JUnit makes a new instance
     * for each test, so each test starts with it empty.
     */
    private final List<Integer> levels = new ArrayList<>();

    private void hold(int level, int samples) {
        for (int k = 0; k < samples; k++) {
            levels.add(level);
        }
    }

    /**
     * Holds level until the edge into next, one bit time on. Staying at the same level needs a
     * short dip first, which the decoder drops as noise.
     */
    private void cell(int level, int next) {
        if (level == next) {
            // 5 + 13 makes 18 samples, so the edge back to level still comes one bit time after
            // the last edge.
            hold(level, 5);
            hold(1 - level, BIT - 5);
        } else {
            hold(level, BIT);
        }
    }

    /**
     * Long idle levels that bring the decoder back to waiting for a start edge after any frame,
     * then the rising start edge, a falling edge, 8 data bits LSB first, parity bit and stop bit.
     */
    private void idleAndStart() {
        hold(1, 40);
        hold(0, 40);
        // The rising edge comes 80 samples in and the falling edge 18 samples later, which leaves
        // the line at 0, as frame's level starts.
        cell(1, 0);
    }

    private void frame(int value, int parity, int stop) {
        idleAndStart();
        int level = 0;
        int[] bits = new int[10];
        for (int k = 0; k < 8; k++) {
            bits[k] = (value >> k) & 1;
        }
        bits[8] = parity;
        bits[9] = stop;
        // Each cell ends on an edge into its bit, so bit k is the level entered one bit time after
        // bit k-1's edge.
        for (int bit : bits) {
            cell(level, bit);
            level = bit;
        }
        hold(level, BIT);
    }

    private void frame(int value) {
        // Even parity: 'A' = 0x41 has two ones, so its parity bit is 0.
        frame(value, Integer.bitCount(value & 0xFF) & 1, 1);
    }

    /**
     * A new decoder is made on each call; a non-null result is one completed byte.
     */
    private List<Integer> decodeBytes() {
        BiphaseDecoder decoder = new BiphaseDecoder();
        List<Integer> bytes = new ArrayList<>();
        for (int level : levels) {
            Integer value = decoder.decodeSample(level);
            if (value != null) {
                bytes.add(value);
            }
        }
        return bytes;
    }

    private static byte[] packet(int totalLength) {
        byte[] packet = new byte[totalLength];
        packet[0] = 35;
        // The length after the 3-byte header, high byte first: 136 gives 133, that is 0x00 and
        // 0x85; 274 gives 0x01 and 0x0F.
        packet[1] = (byte) ((totalLength - 3) >> 8);
        packet[2] = (byte) (totalLength - 3);
        return packet;
    }

    private static byte[] dukptPacket() {
        byte[] packet = packet(274);
        // Flags 0x0F put every block in, giving track 1 data at 5..84, MAC 85..88, track 2 data
        // 89..136 and MAC 137..140.
        packet[4] = 0x0F;
        for (int k = 5; k < 141; k++) {
            packet[k] = (byte) k;
        }
        // Battery is at 142, then the track 1 masked length at 143 with its area 144..222, the
        // track 2 length at 223 with its area 224..263, and the key serial number in the last 10
        // bytes.
        packet[142] = (byte) 200;
        packet[143] = 17;
        System.arraycopy("B4111********1111".getBytes(), 0, packet, 144, 17);
        packet[223] = 19;
        System.arraycopy(";4111********1111=?".getBytes(), 0, packet, 224, 19);
        for (int k = 264; k < 274; k++) {
            packet[k] = (byte) (0xA0 + k - 264);
        }
        return packet;
    }

    @Test
    public void audioLevelsBecomeAesAndDukptTrackData() {
        byte[] aes = packet(136);
        for (int k = 4; k < 132; k++) {
            aes[k] = (byte) (k * 7);
        }
        // Byte 132 stays 0; the track data is bytes 4..131.
        aes[133] = (byte) 200;
        aes[134] = 60;
        aes[135] = 30;
        byte[] dukpt = dukptPacket();
        for (byte b : aes) {
            frame(b & 0xFF);
        }
        for (byte b : dukpt) {
            frame(b & 0xFF);
        }

        PacketReader reader = new PacketReader();
        List<byte[]> packets = new ArrayList<>();
        // All 410 bytes come as one stream, and the reader splits them by their length fields.
        for (int value : decodeBytes()) {
            byte[] packet = reader.addByte(value);
            if (packet != null) {
                packets.add(packet);
            }
        }

        assertEquals(2, packets.size());
        AesTrackData aesData = new AesTrackData(packets.get(0));
        assertArrayEquals(Arrays.copyOfRange(aes, 4, 132), aesData.getTrackData());
        assertEquals(200, aesData.mBatteryStatus);
        assertEquals(60, aesData.mTrack1Length);
        assertEquals(30, aesData.mTrack2Length);
        assertEquals(0, aesData.mTrack1ErrorCode);

        DukptTrackData dukptData = new DukptTrackData(packets.get(1));
        assertArrayEquals(Arrays.copyOfRange(dukpt, 5, 85), dukptData.getTrack1Data());
        assertArrayEquals(Arrays.copyOfRange(dukpt, 85, 89), dukptData.getTrack1Mac());
        assertArrayEquals(Arrays.copyOfRange(dukpt, 89, 137), dukptData.getTrack2Data());
        assertArrayEquals(Arrays.copyOfRange(dukpt, 137, 141), dukptData.getTrack2Mac());
        assertEquals(200, dukptData.mBatteryStatus);
        assertEquals("B4111********1111", dukptData.getTrack1MaskedData());
        assertEquals(";4111********1111=?", dukptData.getTrack2MaskedData());
        assertArrayEquals(Arrays.copyOfRange(dukpt, 264, 274), dukptData.getKeySerialNumber());
    }

    @Test
    public void decoderDropsFramesWithWrongParityLowStopBitOrLateEdge() {
        frame('A');
        // 'B' = 0x42 has two ones, so parity 1 is wrong.
        frame('B', 1, 1);
        frame('C', 1, 0);
        // a bit held for two bit times: the frame is dropped at the late edge
        idleAndStart();
        // 36 samples is past the 23 the decoder allows.
        hold(0, 2 * BIT);
        hold(1, BIT);
        frame('D');

        assertEquals(Arrays.asList((int) 'A', (int) 'D'), decodeBytes());
    }

    @Test
    public void packetReaderRejectsBadLengthsAndDropsAPacketAfterAPause() {
        PacketReader reader = new PacketReader();
        assertNull(reader.addByte(35));
        assertNull(reader.addByte(0));
        assertNull(reader.addByte(2));
        // length 2 was refused, so these are not taken as a packet
        assertNull(reader.addByte(1));
        assertNull(reader.addByte(2));

        reader.addByte(35);
        reader.addByte(0);
        reader.addByte(3);
        reader.addByte('a');
        // A 500 ms gap before 'b' drops the partial packet, so 'b' and 'c' complete nothing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertNull(reader.addByte('b'));
        assertNull(reader.addByte('c'));

        reader.addByte(35);
        reader.addByte(0);
        reader.addByte(3);
        reader.addByte('x');
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        // markActivity restarts the pause timing, so neither 400 ms gap drops the packet.
        reader.markActivity();
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        reader.addByte('y');
        assertArrayEquals(new byte[] {35, 0, 3, 'x', 'y', 'z'}, reader.addByte('z'));
    }

    @Test
    public void aesReadErrorsFallBackToTheMaximumLengthsAndShortDataIsIgnored() {
        byte[] data = packet(136);
        // Both bytes are read as error codes, so the lengths fall back to 79 and 40.
        data[134] = (byte) 0x83;
        data[135] = (byte) 0x90;
        AesTrackData aesData = new AesTrackData(data);
        assertEquals(79, aesData.mTrack1Length);
        assertEquals(0x83, aesData.mTrack1ErrorCode);
        assertEquals(40, aesData.mTrack2Length);
        assertEquals(0x90, aesData.mTrack2ErrorCode);

        // 135 bytes from offset 1 is one short of the 136-byte packet.
        assertNull(new AesTrackData(data, 1, 135).getTrackData());
    }

    @Test
    public void dukptReadsOnlyTheFlaggedBlocksWithinOffsetAndLength() {
        // the packet (track 2 and its masked data only) sits at offset 7, with bytes after it
        byte[] buffer = new byte[130];
        int offset = 7;
        // Without track 1 blocks, track 2 data is 5..52 and its MAC 53..56, so the battery moves
        // up to 58.
        buffer[offset + 4] = 0x0A;
        buffer[offset + 58] = 50;
        buffer[offset + 59] = (byte) 0x81;
        // The track 1 length byte at 59 stays, even with no track 1 area; track 2's 40-byte area
        // from 61 puts the key serial number at 101..110, which length 111 just covers.
        buffer[offset + 60] = 5;
        System.arraycopy(";4111".getBytes(), 0, buffer, offset + 61, 5);
        for (int k = 0; k < 10; k++) {
            buffer[offset + 101 + k] = (byte) (k + 1);
        }

        DukptTrackData dukptData = new DukptTrackData(buffer, offset, 111);
        assertNull(dukptData.getTrack1Data());
        assertNotNull(dukptData.getTrack2Data());
        assertEquals(50, dukptData.mBatteryStatus);
        assertEquals(79, dukptData.mTrack1Length);
        assertEquals(0x81, dukptData.mTrack1ErrorCode);
        assertEquals("", dukptData.getTrack1MaskedData());
        assertEquals(";4111", dukptData.getTrack2MaskedData());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, dukptData.getKeySerialNumber());

        // one byte short: the key serial number no longer fits
        assertNull(new DukptTrackData(buffer, offset, 110).getKeySerialNumber());
    }
}
