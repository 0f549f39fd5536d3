/*
 * Robolectric tests of BarcodeScannerView and CameraUtils2 against shadow cameras registered
 * through ShadowCamera. The first test drives measure, layout, surface creation and a preview
 * frame by hand, then waits for the QR code text to reach the listener. The other tests check
 * which camera switchCamera picks, the error when no camera exists and that a pinch before any
 * camera source exists does not throw.
 */
package com.jalmevel.android.barcodereader;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalmevel.android.barcodereader.ui.camera.CameraSource;
import com.jalmevel.android.barcodereader.util.CameraUtils2;
import com.jalmevel.android.barcodereader.util.NoCameraFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerViewTest {

    @Test
    public void qrCodeInPreviewFrameReachesListener() throws Exception {
        // Registers camera id 0 as back-facing, so the scanner has a camera to open.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The CAMERA permission is granted on the shadow application, so permission checks in the
        // scanner pass.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The listener may be called on another thread. The queue hands the barcode over, and poll
        // waits for it.
        BlockingQueue<Barcode> detected = new LinkedBlockingQueue<>();

        // as ScanCardPresenterImpl sets it up; the layout pass creates and starts the camera source
        BarcodeScannerView scanner = new BarcodeScannerView(activity);
        scanner.init(detected::add, 256, true, true, false, true, 0);
        scanner.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        scanner.layout(0, 0, 640, 480);
        // The code expects the preview view to be a ViewGroup whose first child is the
        // SurfaceView.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes callbacks while
        // running does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            // Calling surfaceCreated on each registered callback tells the view that its surface
            // is ready.
            callback.surfaceCreated(holder);
        }

        // The private cameraSource field is read by reflection, and CameraUtils2 returns the
        // Camera it holds.
        Camera camera = CameraUtils2.getCamera((CameraSource) ReflectionHelpers.getField(scanner, "cameraSource"));
        // The frame must use the preview size the camera was configured with, because the size of
        // an NV21 buffer depends on it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The bytes are delivered to the preview callback registered on the shadow camera, as if a
        // frame had been captured.
        shadowOf(camera).invokePreviewCallback(nv21Frame("CARD-4711", size.width, size.height));

        // poll returns null after 10 seconds, and reading displayValue then throws, which fails
        // the test.
        assertEquals("CARD-4711", detected.poll(10, TimeUnit.SECONDS).displayValue);
    }

    @Test
    public void switchCameraTakesFirstCameraFacingTheOtherWay() {
        // Camera 0 faces front, 1 faces back and 2 faces front.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT);
        BarcodeScannerView scanner = new BarcodeScannerView(Robolectric.buildActivity(Activity.class).setup().get());

        // From back camera 1, the first front camera is 0. From front camera 2, the first back
        // camera is 1.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(scanner.switchCamera(1), scanner.switchCamera(2)));
    }

    @Test(expected = NoCameraFoundException.class)
    public void deviceWithoutCameraHasNoCameraSource() throws Exception {
        // No camera is added here, so the test relies on the shadow camera list starting empty for
        // each test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraUtils2.createCameraSource(activity, 640, 480, barcode -> { }, null, 256, true, false, true, 0);
    }

    @Test
    public void pinchBeforeTheCameraSourceExistsZoomsNothing() {
        BarcodeScannerView scanner = new BarcodeScannerView(Robolectric.buildActivity(Activity.class).setup().get());
        scanner.init(barcode -> { }, 256, true, true, false, true, 0);

        // The first finger goes down at (100, 300).
        scanner.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // Shifting 1 into the pointer-index bits marks this as the second finger, index 1, going
        // down.
        scanner.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        // The fingers spread from 100 px apart to 400 px apart. The test has no assertion and
        // passes as long as no exception is thrown.
        scanner.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 400));
        scanner.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400));
    }

    /** Two fingers on a line, the second one spread that far to the right of the first. */
    private static MotionEvent pinch(int action, int spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The first finger is at x = 100 and the second at 100 + spread, both on y = 300.
            coords[i].x = 100 + i * spread;
            coords[i].y = 300;
        }
        // The arguments are: down time 0, event time 50, the action, 2 pointers, their properties
        // and coordinates, meta state and button state 0, x and y precision 1, and device id, edge
        // flags, source and flags 0.
        return MotionEvent.obtain(0, 50, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void addCamera(int cameraId, int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraInfo.facing = facing;
        ShadowCamera.addCameraInfo(cameraId, cameraInfo);
    }

    /**
     * A white NV21 frame with the QR code in its middle.
     */
    private static byte[] nv21Frame(String text, int width, int height) throws Exception {
        // The QR side is half the frame height, so a 480-pixel-high frame gives a 240x240 matrix.
        BitMatrix qrCode = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
        // NV21 has width * height luma bytes followed by half as many interleaved chroma bytes.
        // For 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma 255 is white, and chroma 128 is neutral, with no color.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // This centres the code: for 640x480 with a 240-pixel code, left is 200 and top is 120.
        int left = (width - qrCode.getWidth()) / 2;
        int top = (height - qrCode.getHeight()) / 2;
        for (int y = 0; y < qrCode.getHeight(); y++) {
            for (int x = 0; x < qrCode.getWidth(); x++) {
                if (qrCode.get(x, y)) {
                    // A black module sets only its luma byte to 0; the chroma stays neutral.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
