/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector of Google Play services
 * vision (com.google.android.gms:play-services-vision): decodes the frame's luminance plane with
 * ZXing (com.google.zxing:core). Format: QR codes, the only one the app asks for.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int barcodeFormats) {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Flags other than QR_CODE are dropped, while the library decodes every format it is
        // given.
        if ((barcodeFormats & Barcode.QR_CODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    /**
     * At most one code per frame. Its points are in the upright frame, that is after turning the
     * image by the frame's rotation.
     */
    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();

        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        byte[] luminance = new byte[width * height];
        ByteBuffer imageData = frame.getGrayscaleImageData().duplicate();
        imageData.rewind();
        imageData.get(luminance);
        for (int turn = 0; turn < metadata.getRotation(); turn++) {
            luminance = rotateClockwise(luminance, width, height);
            int swap = width;
            width = height;
            height = swap;
        }

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
        try {
            Result result = reader.decodeWithState(bitmap);
            Barcode barcode = new Barcode();
            barcode.displayValue = result.getText();
            ResultPoint[] resultPoints = result.getResultPoints();
            barcode.cornerPoints = new Point[resultPoints.length];
            for (int i = 0; i < resultPoints.length; i++) {
                // These are ZXing's result points, for a QR code the finder pattern centres and
                // perhaps an alignment pattern, not the four outer corners the library gives.
                barcode.cornerPoints[i] = new Point(Math.round(resultPoints[i].getX()), Math.round(resultPoints[i].getY()));
            }
            barcodes.append(0, barcode);
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        return barcodes;
    }

    private static byte[] rotateClockwise(byte[] luminance, int width, int height) {
        byte[] rotated = new byte[luminance.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = luminance[y * width + x];
            }
        }
        return rotated;
    }

    public static class Builder {

        private int barcodeFormats;

        public Builder(Context context) {
        }

        /**
         * Gms format flags ORed together; of them, Barcode.QR_CODE is decoded.
         */
        public Builder setBarcodeFormats(int barcodeFormats) {
            this.barcodeFormats = barcodeFormats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(barcodeFormats);
        }
    }
}
