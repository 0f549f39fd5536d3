/*
 * JUnit tests of the package's sampling and decoding helpers. PerspectiveImage draws MODULES as an
 * 80x80 image seen in perspective, and the first test samples it back through GridSampler and
 * compares every bit. The other tests check point nudging at the image edge, BitArray ranges,
 * string form and reversal, bit-by-bit reading from BitSource, the stable insertion sort and the
 * static registries of CharacterSetECI.
 */
package com.google.zxing.a;

import com.google.zxing.MonochromeBitmapSource;
import com.google.zxing.NotFoundException;
import org.junit.Test;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class BarcodeFragmentTest {

    /**
     * Each string is one row, indexed by v, and each character is one column, indexed by u; 'X'
     * marks a black module.
     */
    private static final String[] MODULES = {
            "X.XX.",
            ".X..X",
            "XX.X.",
            "...XX",
            "X.X.X"};

    /**
     * An 80x80 image of the 5x5 modules seen in perspective: module point (u, v) lands on
     * ((12u + 10) / w, (12v + 10) / w) with w = 1 + 0.04v, so the far rows shrink.
     */
    private static class PerspectiveImage extends MonochromeBitmapSource {
        /**
         * With blackPoint 128, the pixels returned as 0 read as black and those returned as 255
         * read as white.
         */
        PerspectiveImage() {
            width = 80;
            height = 80;
            blackPoint = 128;
        }

        @Override
        public int getLuminance(int x, int y) {
            // The pixel centre is sampled.
            float px = x + 0.5f;
            float py = y + 0.5f;
            // This inverts the forward map. From py * (1 + 0.04v) = 12v + 10 it follows that v =
            // (py - 10) / (12 - 0.04py). For pixel (10, 10), the centre 10.5 gives v ≈ 0.043 and u
            // ≈ 0.043, which is module 0,0, an 'X', so the pixel is black.
            float v = (py - 10) / (12 - 0.04f * py);
            float u = (px * (1 + 0.04f * v) - 10) / 12;
            int column = (int) Math.floor(u);
            int row = (int) Math.floor(v);
            boolean black = column >= 0 && column < 5 && row >= 0 && row < 5
                    && MODULES[row].charAt(column) == 'X';
            return black ? 0 : 255;
        }
    }

    @Test
    public void samplingAPerspectiveGridGivesBackTheDrawnModules() throws Exception {
        // w at the far edge v = 5 is 1 + 0.04 * 5 = 1.2.
        float far = 1.2f;
        // The grid has five modules a side. The source corners (0,0), (5,0), (5,5), (0,5) in
        // module units go to the image points given by the formula: (10,10), (70,10), about
        // (58.3,58.3) and about (8.3,58.3).
        BitMatrix bits = GridSampler.getInstance().sampleGrid(new PerspectiveImage(), 5,
                0, 0, 5, 0, 5, 5, 0, 5,
                10, 10, 70, 10, 70 / far, 70 / far, 10 / far, 70 / far);

        assertEquals(5, bits.dimension);
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 5; column++) {
                // The test reads the matrix column-major: module column 1, row 2 is bit 7. bit >>
                // 5 picks the 32-bit word and bit & 31 picks the position within it.
                int bit = bits.dimension * column + row;
                boolean set = (bits.bits[bit >> 5] & (1 << (bit & 31))) != 0;
                assertEquals("module " + column + "," + row, MODULES[row].charAt(column) == 'X', set);
            }
        }
    }

    @Test
    public void pointsJustOutsideTheImageAreNudgedAndFartherOnesRejected() throws Exception {
        PerspectiveImage image = new PerspectiveImage();
        // The values are x,y pairs: (-1,80), (40,40) and (80,-1). A point one pixel outside is
        // clamped to 0 or to 79, the last index.
        float[] points = {-1, 80, 40, 40, 80, -1};
        GridSampler.checkAndNudgePoints(image, points);
        assertArrayEquals(new float[] {0, 79, 40, 40, 79, 0}, points, 0f);

        // -2 lies two pixels outside, which is beyond what gets nudged.
        assertThrows(NotFoundException.class,
                () -> GridSampler.checkAndNudgePoints(image, new float[] {-2, 0}));
        // a grid mapped partly off the image fails the same way
        assertThrows(NotFoundException.class, () -> GridSampler.getInstance().sampleGrid(image, 5,
                0, 0, 5, 0, 5, 5, 0, 5,
                40, 40, 140, 40, 140, 140, 40, 140));
    }

    @Test
    public void bitArrayTestsRangesAgainstTheValueAndReverses() {
        BitArray array = new BitArray(40);
        // 40 bits fill two ints. 0xF sets bits 0 to 3, and 1 << 1 in the second word sets bit 33.
        array.bits[0] = 0xF;
        array.bits[1] = 1 << 1;

        // The asserts show the end is exclusive. 0 to 4 is all set, while 0 to 5 takes in the
        // clear bit 4. 4 to 33 is all clear, while 4 to 34 takes in bit 33. The empty range 7 to 7
        // passes, and an end before the start throws.
        assertTrue(array.isRange(0, 4, true));
        assertFalse(array.isRange(0, 5, true));
        assertTrue(array.isRange(4, 33, false));
        assertFalse(array.isRange(4, 34, false));
        assertTrue(array.isRange(7, 7, true));
        assertThrows(IllegalArgumentException.class, () -> array.isRange(5, 4, false));
        // A space comes before each group of eight bits, and bit 0 is printed first.
        assertEquals(" XXXX.... ........ ........ ........ .X......", array.toString());

        // Reversal maps bit i to 39 - i, so bit 33 goes to 6 and bits 0 to 3 go to 36 to 39.
        array.reverse();
        assertTrue(array.get(6));
        assertTrue(array.isRange(36, 40, true));
        assertFalse(array.get(33));
    }

    @Test
    public void bitReaderReadsMostSignificantFirstAcrossBytes() {
        // The bits are 10110101 00111100 11111111. The first 3 bits, 101, give 5. The next 9,
        // 10101 0011, give 0x153. The last 12, 1100 11111111, give 0xCFF. After that all 24 bits
        // are used up.
        BitSource reader = new BitSource(new byte[] {(byte) 0xB5, (byte) 0x3C, (byte) 0xFF});

        assertEquals(0x5, reader.readBits(3));
        assertEquals(0x153, reader.readBits(9));
        assertEquals(0xCFF, reader.readBits(12));
        // An IllegalArgumentException here rather than an index error shows the count is checked
        // before any byte is read.
        assertThrows(IllegalArgumentException.class, () -> reader.readBits(33));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> reader.readBits(1));
    }

    @Test
    public void sortKeepsTheOrderOfEqualElements() {
        // The lengths are 2, 1, 2, 1 and 3. A stable sort keeps "a" before "d" and "bb" before
        // "cc", as they were in the input.
        Vector names = new Vector(Arrays.asList("bb", "a", "cc", "d", "eee"));
        DecoderResult.insertionSort(names, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                // The result is negative when the first string is shorter.
                return ((String) first).length() - ((String) second).length();
            }
        });

        assertEquals(Arrays.asList("a", "d", "bb", "cc", "eee"), names);
        assertThrows(IllegalArgumentException.class, () -> new DecoderResult(null, null, null));
    }

    @Test
    public void eciRegistryFindsACharsetByValueAndByEachName() {
        // Names can be given as an array or as a single string. Both registries are static, so
        // these entries stay in place for later tests in the same class loader.
        CharacterSetECI.addCharacterSet(3, new String[] {"ISO8859_1", "ISO-8859-1"});
        CharacterSetECI.addCharacterSet(26, "UTF8");

        CharacterSetECI latin1 = (CharacterSetECI) CharacterSetECI.VALUE_TO_ECI.get(3);
        // The first name in the array becomes the encoding name, and each name maps to the same
        // instance.
        assertEquals("ISO8859_1", latin1.encodingName);
        assertSame(latin1, CharacterSetECI.NAME_TO_ECI.get("ISO-8859-1"));
        assertSame(latin1, CharacterSetECI.NAME_TO_ECI.get("ISO8859_1"));
        assertSame(CharacterSetECI.VALUE_TO_ECI.get(26), CharacterSetECI.NAME_TO_ECI.get("UTF8"));
    }
}
