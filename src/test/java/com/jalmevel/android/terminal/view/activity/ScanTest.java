/*
 * Exercises the main screen's scan tab under Robolectric: codes are either typed into the search
 * or turned into camera preview frames, and the tests check which transaction, registration,
 * referral or voucher dialog follows and what the test server then holds. signIn, which every test
 * calls first, sets up a back and a front fake camera, signs in and grants the camera permission,
 * filling the main field the steps share. startPreview must run before scan, because scan waits
 * for an open camera and hands it an NV21 frame containing a QR code. The server is stopped before
 * and after each test, so every test starts from seed data.
 */
package com.jalmevel.android.terminal.view.activity;

import static com.jalmevel.android.terminal.SignIn.shown;
import static com.jalmevel.android.terminal.SignIn.startedBy;
import static com.jalmevel.android.terminal.TestServer.until;
import static com.jalmevel.android.terminal.view.activity.TransactionActivityTest.latestDialog;
import static com.jalmevel.android.terminal.view.activity.TransactionActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalmevel.android.barcodereader.BarcodeScannerView;
import com.jalmevel.android.barcodereader.ui.camera.CameraSource;
import com.jalmevel.android.barcodereader.util.CameraUtils2;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.SignIn;
import com.jalmevel.android.terminal.TestServer;
import com.jalmevel.android.terminal.service.FirebaseMessagingServiceImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** The main screen's scan jobs (C4-C7, C12): a card or voucher typed or scanned, and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Set by signIn and null before it; every step reads the main screen through this field.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        // Stopping before get() throws away any server state left running from an earlier test.
        TestServer.stop(); // each test starts from the seed data
        TestServer.get();
    }

    @After
    public void forgetTheDatabaseHelper() throws Exception {
        SignIn.forgetTheDatabaseHelper();
        TestServer.stop(); // a test may have changed the server's data
    }

    @Test
    public void knownCardOpensItsTransactionAndAnOpenOneIsContinuedOrStartedAnew() throws Exception {
        signIn();
        type("100001");
        Activity first = transaction();
        assertEquals("Maja Horvat", text(first, R.id.transaction_customer_name));
        ((EditText) first.findViewById(R.id.transaction_points_amount_input)).setText("20");
        first.findViewById(R.id.transaction_points_amount_done_button).performClick();
        until(() -> shown(first, R.id.transaction_points_status_layout));

        type("100001");
        AlertDialog question = latestDialog();
        // Typing a card that has an open transaction asks first; the positive answer keeps the
        // earlier amount.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // continue
        Activity continued = transaction();
        assertEquals("Amount: 20 EUR", text(continued, R.id.transaction_points_status_amount));

        type("100001");
        // The negative answer starts a new transaction, which has no status layout yet.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // new
        Activity anew = transaction();
        assertFalse(shown(anew, R.id.transaction_points_status_layout));
    }

    @Test
    public void unknownCardIsRegisteredWithAProfileOrAsAnonymous() throws Exception {
        signIn();
        // The server does not know this card, so a dialog offers to register it.
        type("100005");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // register
        // The profile screen is built from the intent main recorded, since Robolectric does not
        // launch it.
        ActivityController<CustomerProfileActivity> profile = Robolectric.buildActivity(CustomerProfileActivity.class,
                startedBy(main.get(), CustomerProfileActivity.class)).setup();
        assertEquals("100005", text(profile.get(), R.id.profile_scanned_card_text));
        ((EditText) profile.get().findViewById(R.id.profile_name)).setText("Eva Kos");
        ((EditText) profile.get().findViewById(R.id.profile_email)).setText("eva.kos@example.com");
        profile.get().findViewById(R.id.profile_button_register_layout).performClick();
        until(() -> profile.get().isFinishing());
        // The finished profile's result is handed to main by hand, which is what moves the flow on
        // to the referral question.
        shadowOf(main.get()).receiveResult(profile.get().getIntent(), shadowOf(profile.get()).getResultCode(),
                shadowOf(profile.get()).getResultIntent());
        // A newly registered customer is asked for a referral code, which is declined here.
        noReferral();
        assertEquals("Eva Kos", text(transaction(), R.id.transaction_customer_name));
        assertEquals(50, TestServer.get().getState().getCustomer("100005").getInt("points")); // registration event

        type("100006");
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // anonymous
        noReferral();
        assertTrue(shown(transaction(), R.id.transaction_customer_anonymous));
        // The anonymous choice creates the customer on the server with a null name.
        assertTrue(TestServer.get().getState().getCustomer("100006").isNull("name"));
    }

    @Test
    public void firstVisitReferralIsSkippedOrRefusedWhenUnknownThenApplied() throws Exception {
        signIn();
        type("100004");
        // The first visit asks for a referral code; declining it still opens the transaction.
        noReferral();
        assertEquals("Nina Zupan", text(transaction(), R.id.transaction_customer_name));

        type("100004"); // still her first visit
        // The positive answer opens the referral code dialog.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog referral = latestDialog();
        EditText code = referral.findViewById(R.id.dialog_apply_referral_qr_code_input);
        code.setText("NOPE42");
        referral.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> main.get().getString(R.string.err_referral_code_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // An unknown code only shows a toast and keeps the dialog open for another try.
        assertTrue(referral.isShowing());

        code.setText("MAJA24");
        referral.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity screen = transaction();
        assertFalse(referral.isShowing());
        // A known code closes the dialog and updates both the new customer's points, shown on the
        // transaction screen, and the referrer's points on the server.
        assertEquals(main.get().getString(R.string.profile_label_total) + " 20 pts", text(screen, R.id.transaction_customer_current_points));
        assertEquals(20, TestServer.get().getState().getCustomer("100004").getInt("points"));
        assertEquals(270, TestServer.get().getState().getCustomer("100001").getInt("points"));
    }

    @Test
    public void bookedVoucherScannedIsRedeemedWithThePinAndAUsedOneIsRefused() throws Exception {
        signIn();
        // The preview is started first, because scan waits for an opened camera.
        startPreview();
        scan("VCH1001");
        AlertDialog voucher = latestDialog();
        EditText pin = voucher.findViewById(R.id.dialog_use_voucher_pin_input);
        pin.setText("0000");
        voucher.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong PIN shows an error on the PIN field while the voucher dialog stays open.
        until(() -> pin.getError() != null);
        assertEquals(main.get().getString(R.string.err_missing_or_wrong_pin), pin.getError().toString());
        pin.setText("1234");
        voucher.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The right PIN closes the dialog and a success toast follows.
        until(() -> !voucher.isShowing());
        assertEquals(main.get().getString(R.string.info_completion_success), ShadowToast.getTextOfLatestToast());

        scan("VCH1003"); // Luka's, used before
        until(() -> main.get().getString(R.string.err_voucher_already_used).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scannerAsksForTheCameraDecodesACardAndSwitchesCameras() throws Exception {
        signIn();
        // Signing in asked for the camera permission, and it was the first permission in that
        // request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shown(main.get(), R.id.scan_card_camera_switch_button));
        startPreview();
        scan("100002");
        assertEquals("Luka Kovac", text(transaction(), R.id.transaction_customer_name));

        main.get().findViewById(R.id.scan_card_camera_switch_button).performClick();
        assertEquals(main.get().getString(R.string.info_camera_switched), ShadowToast.getTextOfLatestToast());
        // The switch button reports the change with a toast, and the scanner's CameraSource then
        // faces front.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraSource().getCameraFacing());
    }

    // ---- steps ----

    /** Types the code in the main screen's search by code, as an employee does for a card that will not scan. */
    private void type(String code) {
        SignIn.typeCode(main.get(), code);
    }

    private Activity transaction() throws Exception {
        // Returns the activity of the transaction screen that typing or scanning opened.
        return SignIn.transactionScreen(main.get()).get();
    }

    private void noReferral() throws Exception {
        AlertDialog question = latestDialog();
        // The message is checked before declining, so a different dialog fails the test instead of
        // being answered by mistake.
        assertEquals(main.get().getString(R.string.question_referral_code),
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** Signs in on a device with a back (0) and a front (1) camera; the employee allows the camera the scan tab asks for. */
    private void signIn() throws Exception {
        // ShadowCamera gets one camera for each facing constant, keyed by that constant, so camera
        // lookup and switching find both.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        main = SignIn.mainScreen("101", "ana-pass1");
        // The permission is granted on the shadow, and then the result callback is called
        // directly, since Robolectric does not deliver permission results.
        shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The scanner creates its CameraSource only after the permission result, so this waits for
        // it.
        until(() -> cameraSource() != null);
    }

    /** The preview's surface appears, which starts the camera. */
    private void startPreview() {
        // The preview container's first child is taken to be the SurfaceView whose holder the
        // camera waits on.
        SurfaceView surface = (SurfaceView) ((ViewGroup) main.get().findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied before the loop, so a callback that adds or removes callbacks
        // during surfaceCreated cannot break the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private CameraSource cameraSource() {
        BarcodeScannerView scanner = main.get().findViewById(R.id.scan_card_scanner);
        // CameraSource is read from the scanner's field by reflection; it stays null until the
        // scanner creates it.
        return ReflectionHelpers.getField(scanner, "cameraSource");
    }

    /** A preview frame showing the code as a QR code reaches the open camera's preview callback. */
    private void scan(String code) throws Exception {
        // The camera opens some time after the surface appears, so this waits until CameraSource
        // holds one.
        until(() -> CameraUtils2.getCamera(cameraSource()) != null);
        Camera camera = CameraUtils2.getCamera(cameraSource());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code is a square half the preview height wide, so it fits inside the frame in
        // both directions.
        BitMatrix qrCode = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        // For a 640×480 preview, the frame holds 307200 luminance bytes and then 153600 chroma
        // bytes, 460800 in all.
        byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: luminance, then chroma
        // All luminance bytes are set to 255, making the frame white.
        Arrays.fill(frame, (byte) 255);
        // Setting the chroma bytes to 128 leaves the frame without colour, so only the luminance
        // carries the code.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // The code is centred; with a width of 640 and a code 240 wide, left is 200.
        int left = (size.width - qrCode.getWidth()) / 2;
        int top = (size.height - qrCode.getHeight()) / 2;
        for (int y = 0; y < qrCode.getHeight(); y++) {
            for (int x = 0; x < qrCode.getWidth(); x++) {
                if (qrCode.get(x, y)) {
                    // Each dark module sets one luminance byte to 0, indexed row by row across the
                    // full preview width.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // The shadow camera passes the frame to the preview callback the scanner registered, as a
        // real camera frame would be.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void bookedVoucherDialogShowsTheCurrencyOfTheProgramAsReloaded() throws Exception {
        signIn();
        type("VCH1002"); // Maja's paid 10 EUR cash voucher
        AlertDialog first = latestDialog();
        // The first voucher dialog is answered with the negative button before the currency
        // changes.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The server's private business object is read by reflection and changed in place, so the
        // next reload returns the new currency.
        JSONObject business = ReflectionHelpers.getField(TestServer.get().getState(), "business");
        business.put("currency", "CHF"); // the merchant changes the currency; a push tells the terminal
        // A messaging service is built with an intent carrying action and time extras, and
        // startCommand delivers it as if it were a push message.
        Robolectric.buildService(FirebaseMessagingServiceImpl.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("action", "1").putExtra("time", String.valueOf(System.currentTimeMillis()))).create().startCommand(0, 1);
        // Waits a second for the terminal to reload the program after the push.
        TestServer.settle(1000);

        type("VCH1002");
        // The same voucher dialog now shows the amount in the reloaded currency.
        assertEquals("Use this cash voucher of 10 CHF, or revert it?",
                ((TextView) latestDialog().findViewById(R.id.dialog_use_voucher_message)).getText().toString());
    }
}
