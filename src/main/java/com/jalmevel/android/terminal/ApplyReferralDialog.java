/*
 * Presents a modal dialog where a referral code for a given card is typed, or scanned as a QR code
 * with the camera, and then sent to the terminal API. show builds the layout, scanner, input
 * listeners and dialog once and reuses them on later calls. The confirm button or the keyboard's
 * done action calls onReferralConfirmed, which shows a progress dialog and sends the request.
 * Success closes the dialog and hands the customer details to the listener. A not-found error
 * shows its own toast, and other errors go to GenericFailListener, built with a callback that
 * hides the progress dialog.
 */
package com.jalmevel.android.terminal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.jalmevel.android.barcodereader.BarcodeScannerView;
import com.jalmevel.android.barcodereader.IBarcodeDetectionListener;
import com.jalmevel.android.common.exception.ErrorCode;
import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.model.dto.ApplyReferralCodeResult;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;

import java.net.URL;

public class ApplyReferralDialog {

  @SuppressWarnings({"PMD.LongVariable", "PMD.ShortVariable"})
  private static final String LOG_TAG = ApplyReferralDialog.class.getSimpleName();

  private View applyReferralDialogLayout;
  private AlertDialog applyReferralDialog;
  private TextInputEditText applyReferralDialogQrCodeInput;

  private BarcodeScannerView barcodeScanner;
  private int cameraId;

  private TerminalApiCommunicator apiCommunicator;
  private EmployeeStorage employeeStorage;

  private OnApplyReferralDialogListener onApplyReferralDialogListener;

  private ProgressDialog progressDialog;

  private Activity activity;

  private String cardId;

  private GenericFailListener failListener;

  /**
   * Shows failure messages as long toasts on the owning activity.
   */
  private ShowMessageView showMessageView = new ShowMessageView() {
    @Override
    public void showMessage(final int resId) {
      Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Runs when the code is accepted: it hides the progress dialog and closes the referral dialog,
   * which also triggers the dismiss callback set in show. It then passes the returned customer
   * details, wrapped with the flag set to true, to the listener if one is set.
   */
  private HttpAsyncTaskSuccessListener<ApplyReferralCodeResult> successListener =
      new HttpAsyncTaskSuccessListener<ApplyReferralCodeResult>() {

        public void onSuccess(final ApplyReferralCodeResult result) {
          showModalProgressDialog(false);
          applyReferralDialog.dismiss();
          CustomerDetailsWrapper customerDetailsWrapper =
              new CustomerDetailsWrapper(result.getCustomerDetails(), true);
          if (onApplyReferralDialogListener != null) {
            onApplyReferralDialogListener.onApplyReferralCodeSuccess(customerDetailsWrapper);
          }
        }
      };

  /**
   * Gets the API client, the employee storage (source of the access token) and the camera chosen
   * in settings once. Any factory failure propagates as the checked Exception.
   */
  public ApplyReferralDialog(final Activity argActivity) throws Exception {
    this.activity = argActivity;
    this.apiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(argActivity);
    this.employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(argActivity);
    this.cameraId = new SettingsStorageFactory(argActivity).getSettingsStorage().getCurrentCameraId();

    // Shared by both error paths so that the progress dialog is hidden whichever way the request
    // fails.
    Runnable failCallback = () -> showModalProgressDialog(false);

    this.failListener = new GenericFailListener(LOG_TAG, showMessageView, failCallback) {

      @Override
      public void onJalmevelException(final JalmevelException argException, final URL url) {

        // A referral code the server does not find gets a specific message instead of the generic
        // handling, and the callback still hides the progress dialog.
        if (argException.getJalmevelCode() == ErrorCode.NotFound) {
          showMessageView.showMessage(R.string.err_referral_code_not_found);
          failCallback.run();
        } else {
          super.onJalmevelException(argException, url);
        }
      }
    };
  }

  public void setListener(final OnApplyReferralDialogListener listener) {
    this.onApplyReferralDialogListener = listener;
  }

  /**
   * Lifecycle forwarding to the scanner. This and the next forwarding methods are valid only after
   * show has run, because barcodeScanner is null until the layout is inflated there.
   */
  public void onPause() {
    barcodeScanner.onPause();
  }

  public void onResume() {
    barcodeScanner.onResume();
  }

  public void onDestroy() {
    barcodeScanner.onDestroy();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    barcodeScanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    barcodeScanner.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Keeps the card the code will be applied to, so each call can target a different card while the
   * same dialog is reused.
   */
  public void show(final String argCardId) {
    this.cardId = argCardId;
    // The layout, scanner, input listeners and dialog are created only on the first call. Later
    // calls go straight to rebinding the confirm button, clearing the input and reshowing.
    if (this.applyReferralDialogLayout == null) {
      this.applyReferralDialogLayout = LayoutInflater.from(this.activity).inflate(R.layout.dialog_apply_referral, null);

      this.barcodeScanner = (BarcodeScannerView) applyReferralDialogLayout.findViewById(R.id.dialog_apply_referral_card_scanner);
      setBarcodeScannerView();

      applyReferralDialogQrCodeInput = (TextInputEditText) this.applyReferralDialogLayout.findViewById(R.id.dialog_apply_referral_qr_code_input);
      applyReferralDialogQrCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Treats the keyboard's done action like pressing confirm. Returning true consumes the
          // event, and any other action is left to the default handling.
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            onReferralConfirmed();
            return true;
          }
          return false;
        }
      });

      applyReferralDialogQrCodeInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
          // do nothing
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
          // Removes a previous empty-code error as soon as the user edits the text.
          applyReferralDialogQrCodeInput.setError(null);
        }

        @Override
        public void afterTextChanged(Editable editable) {
          // do nothing
        }
      });

      // Not cancelable by back press or outside touch, so the dialog closes through the cancel
      // button or after success. It is shown here because getButton only returns the buttons once
      // the dialog has been shown.
      this.applyReferralDialog = new AlertDialog.Builder(this.activity, R.style.AlertDialogTheme)
          .setTitle(R.string.refer_friend)
          .setView(this.applyReferralDialogLayout)
          .setCancelable(false)
          .setNeutralButton(R.string.cancel, null)
          .setPositiveButton(R.string.confirm, null)
          .show();
      this.applyReferralDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
          if (onApplyReferralDialogListener != null) {
            onApplyReferralDialogListener.onApplyReferralDialogDismissed();
          }
        }
      });
    }

    // Setting the button's own click listener replaces the builder's handler, so confirming keeps
    // the dialog open while the request runs or when the input is empty.
    this.applyReferralDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onReferralConfirmed();
      }
    });

    // Clears the code left from a previous use.
    applyReferralDialogQrCodeInput.setText("");

    // On the first call the builder has already shown the dialog, so this only reopens it on later
    // calls.
    if (!this.applyReferralDialog.isShowing()) {
      this.applyReferralDialog.show();
    }
  }

  /**
   * Beeps on every detection. For a non-empty value it pauses the preview, copies the value into
   * the input and resumes the preview. The value is not submitted, and the user still has to
   * confirm it.
   */
  private IBarcodeDetectionListener barcodeDetectionListener = new IBarcodeDetectionListener() {
    @Override
    public void onBarcodeDetected(Barcode barcode) {
      final String qrCode = barcode.displayValue;
      (new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)).startTone(ToneGenerator.TONE_PROP_BEEP);
      if (!Is.empty(qrCode)) {
        //temporary pause camera preview
        barcodeScanner.pauseCameraPreview();
        // Views must be changed on the main thread, so the text is set through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
          public void run() {
            applyReferralDialogQrCodeInput.setText(qrCode);
          }
        });
        resumeCameraPreview();
      }
    }
  };

  /**
   * Initialises the scanner with a detection rectangle dimension of 256, autofocus on, the X axis
   * flipped, no drawn frame and the camera id read from settings in the constructor.
   */
  private void setBarcodeScannerView() {
    int rectDimension = 256;
    boolean autoFocus = true;
    boolean flipXAxis = true;
    boolean barcodeScannerFrame = false;
    barcodeScanner.init(barcodeDetectionListener, rectDimension, autoFocus, flipXAxis, barcodeScannerFrame, true, cameraId);
  }

  /**
   * true opens an indeterminate please-wait dialog and keeps it in progressDialog. false dismisses
   * the last one opened, if any.
   */
  private void showModalProgressDialog(boolean show) {
    if (show) {
      progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), true);
    } else {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }
  }

  /**
   * Any exception from resuming the preview is only printed, so it does not escape the detection
   * callback.
   */
  private void resumeCameraPreview() {
    try {
      barcodeScanner.resumeCameraPreview();
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * An empty input shows an inline error and nothing is sent. Otherwise the code is trimmed and
   * sent with the card id and the employee's access token; for example " AB12 " goes out as
   * "AB12".
   */
  private void onReferralConfirmed() {
    Editable qrCodeText = applyReferralDialogQrCodeInput.getText();
    if (Is.empty(qrCodeText)) {
      applyReferralDialogQrCodeInput.setError(activity.getString(R.string.err_empty_referral_code));
      return;
    }

    String qrCode = qrCodeText.toString().trim();
    showModalProgressDialog(true);

    try {
      apiCommunicator.applyReferralCode(successListener, failListener, null,
          cardId, qrCode, employeeStorage.getAccessToken());
    } catch (Exception e) {
      failListener.onUnknownException(e);
    }
  }

  /**
   * Host callbacks: one receives the customer details after a successful apply, and the other runs
   * whenever the dialog is dismissed.
   */
  public interface OnApplyReferralDialogListener {

    void onApplyReferralCodeSuccess(final CustomerDetailsWrapper customerDetails);

    void onApplyReferralDialogDismissed();
  }
}
