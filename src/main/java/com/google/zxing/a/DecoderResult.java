/*
 * Holds the output of decoding: raw bytes, text and byte segments. Also provides a stable
 * insertion sort for Vectors.
 */
package com.google.zxing.a;

import java.util.Comparator;
import java.util.Vector;

public final class DecoderResult {

    public byte[] rawBytes;
    public String text;
    public Vector byteSegments;

    private DecoderResult() {

    }

    public DecoderResult(byte[] bytes, String text, Vector segments) {
        // At least one of bytes or text must be non-null; segments may be null.
        if (bytes == null && text == null) {
            throw new IllegalArgumentException();
        }
        this.rawBytes = bytes;
        this.text = text;
        this.byteSegments = segments;
    }

    /**
     * Sorts in place in ascending comparator order with quadratic cost. A Vector of 0 or 1
     * elements is left untouched.
     */
    public static void insertionSort(Vector array, Comparator comparator) {
        int last = array.size();
        // An in-place insertion sort. Elements move only when the comparator returns > 0, so equal
        // elements keep their order.
        for (int i = 1; i < last; i++) {
            Object ai = array.elementAt(i);
            int j = i - 1;
            while (j >= 0) {
                Object aj = array.elementAt(j);
                if (comparator.compare(aj, ai) > 0) {
                    array.setElementAt(aj, j + 1);
                    j--;
                } else {
                    break;
                }
            }
            // j + 1 is the slot left after larger elements were shifted right. For [3, 1], the 3
            // moves to index 1 and the 1 is written at index 0.
            array.setElementAt(ai, j + 1);
        }
    }
}
