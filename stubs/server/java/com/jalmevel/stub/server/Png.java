/*
 * Part of the loyalty server replacement (see LoyaltyServer): draws the small PNG pictures served
 * under media/ in place of the real server's uploaded logos, program and product images.
 */
package com.jalmevel.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

    private Png() {}

    /**
     * An RGB picture of width x height: a colour taken from the name, with a lighter band across
     * the middle so the picture is not a flat block.
     */
    static byte[] draw(String name, int width, int height) throws Exception {
        int hash = name.hashCode();
        int r = 64 + ((hash >> 16) & 0x7f);
        int g = 64 + ((hash >> 8) & 0x7f);
        int b = 64 + (hash & 0x7f);

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int y = 0; y < height; y++) {
                boolean band = y >= height / 3 && y < height * 2 / 3;
                row[0] = 0; // filter: none
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (band ? (r + 255) / 2 : r);
                    row[2 + x * 3] = (byte) (band ? (g + 255) / 2 : g);
                    row[3 + x * 3] = (byte) (band ? (b + 255) / 2 : b);
                }
                deflater.write(row);
            }
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        headerOut.writeInt(width);
        headerOut.writeInt(height);
        headerOut.writeByte(8); // bit depth
        headerOut.writeByte(2); // colour type: RGB
        headerOut.writeByte(0); // compression
        headerOut.writeByte(0); // filter
        headerOut.writeByte(0); // interlace
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
