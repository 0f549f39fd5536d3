/*
 * Asks the employee to confirm use of a booked voucher, identified by its QR code and optionally
 * protected by a PIN. For a paid voucher of amount type it also offers reverting, and the chosen
 * action is sent to the terminal API. The dialog and its views are built on the first show and
 * reused; each show refreshes title, message, "to be paid" line and PIN field, and rebinds the
 * buttons to the voucher shown. Use and revert share one success listener, which takes down the
 * progress dialog, closes the dialog, toasts success and passes the returned string on. The fail
 * listener marks the PIN field on a wrong-PIN error before its default handling, and every
 * dismissal of the dialog notifies the dismissed listener.
 */
package com.jalmevel.android.terminal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevel.android.common.exception.ErrorCode;
import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;

import java.net.URL;
import java.text.MessageFormat;

public class UseBookedVoucherDialog {

    /**
     * Fired from the dialog's dismiss listener, so it runs however the dialog closes: Cancel, or
     * dismissal after a successful use or revert.
     */
    public interface OnBookedVoucherDialogDismissedListener {
        public void onBookedVoucherDialogDismissed();
    }

    /**
     * A single callback for both outcomes; it receives the string result of whichever API call
     * succeeded.
     */
    public interface OnBookedVoucherUsedListener {
        public void onBookedVoucherUsedOrReverted(String voucherQr);
    }

    private static final String LOG_TAG = "UseBookedVoucherDialog";

    private Context context;
    /**
     * Fixed at construction; it decides whether the PIN views are wired up on the first build,
     * whether confirming reads a PIN, and whether PIN errors are shown.
     */
    private boolean isPinRequired;
    private String currency;

    private AlertDialog confirmVoucherDialog;
    private View confirmVoucherDialogLayout;
    private Button confirmVoucherDialogPositiveButton;
    private Button confirmVoucherDialogNeutralButton;
    private TextView confirmVoucherDialogMessage;
    private TextView confirmVoucherDialogToBePaid;
    /**
     * Assigned only when a PIN is required and null otherwise, which is why each access to it sits
     * behind an isPinRequired check.
     */
    private TextInputEditText confirmVoucherDialogPinInput;

    private OnBookedVoucherDialogDismissedListener onBookedVoucherDialogDismissedListener;
    private OnBookedVoucherUsedListener onBookedVoucherUsedListener;

    private TerminalApiCommunicator apiCommunicator;

    private EmployeeStorage employeeStorage;
    private ProgressDialog progressDialog;

    private ShowMessageView showMessageView = new ShowMessageView() {
        @Override
        public void showMessage(int messageId) {
            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
        }
    };

    private GenericFailListener failListener;

    /**
     * Shared by the use and revert requests; the string result is passed through unchanged to the
     * used-or-reverted listener.
     */
    private HttpAsyncTaskSuccessListener<String> successListener = new HttpAsyncTaskSuccessListener<String>() {
        @Override
        public void onSuccess(String result) {
            showModalProgressDialog(false);
            hideConfirmVoucherDialog();
            showMessageView.showMessage(R.string.info_completion_success);
            if (onBookedVoucherUsedListener != null) {
                onBookedVoucherUsedListener.onBookedVoucherUsedOrReverted(result);
            }
        }
    };

    public UseBookedVoucherDialog(Context context, boolean isPinRequired, String currency) throws Exception {
        this.context = context;
        this.isPinRequired = isPinRequired;
        this.currency = currency;
        apiCommunicator = (new TerminalApiCommunicatorFactory()).getTerminalApiCommunicator(context);
        employeeStorage = (new EmployeeStorageFactory()).getEmployeeStorage(context);
        // The lambda dismisses the progress dialog. The override marks the PIN field on
        // ErrorCode.WrongPin and then still calls the base handling, so the field error and the
        // general handling both happen.
        failListener = new GenericFailListener(LOG_TAG, showMessageView, () -> {
            showModalProgressDialog(false);
        }) {
            @Override
            public void onJalmevelException(JalmevelException e, URL url) {
                if (e.getJalmevelCode() == ErrorCode.WrongPin) {
                    setPinError(R.string.err_missing_or_wrong_pin);
                }
                super.onJalmevelException(e, url);
            }
        };
    }

    public void setVoucherUsedListener(OnBookedVoucherUsedListener onBookedVoucherUsedListener) {
        this.onBookedVoucherUsedListener = onBookedVoucherUsedListener;
    }

    public void setDialogDismissedListener(OnBookedVoucherDialogDismissedListener onBookedVoucherDialogDismissedListener) {
        this.onBookedVoucherDialogDismissedListener = onBookedVoucherDialogDismissedListener;
    }

    public void show(Voucher voucher) {
        show(isPinRequired, voucher, currency);
    }

    private void showModalProgressDialog(boolean isShown) {
        if (isShown) {
            progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait), true);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * QR code, description and amount are read up front; the button listeners below capture this
     * voucher and QR code, so each show binds its own.
     */
    private void show(boolean isPinRequired, Voucher voucher, String currency) {

        String voucherQr = voucher.getQrCode();
        String voucherName = voucher.getDescription();
        double toBePaid = voucher.getVoucherTemplate().getAmount();

        if (confirmVoucherDialogLayout == null) {

            confirmVoucherDialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_use_voucher, null);

            confirmVoucherDialogMessage = confirmVoucherDialogLayout.findViewById(R.id.dialog_use_voucher_message);
            confirmVoucherDialogToBePaid = confirmVoucherDialogLayout.findViewById(R.id.dialog_use_voucher_to_be_paid);

            // The PIN block is made visible and wired only here, at build time; a dialog built
            // without a PIN never grows the field later.
            if (isPinRequired) {
                confirmVoucherDialogLayout.findViewById(R.id.dialog_use_voucher_pin_layout).setVisibility(View.VISIBLE);
                confirmVoucherDialogPinInput = confirmVoucherDialogLayout.findViewById(R.id.dialog_use_voucher_pin_input);
                confirmVoucherDialogPinInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Any edit clears the error mark, so a wrong-PIN flag disappears as soon
                        // as the employee starts retyping.
                        confirmVoucherDialogPinInput.setError(null);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            // Builder.show() displays the dialog at once so getButton below can find the buttons.
            // All three buttons start with null listeners, and the neutral one is the revert
            // action. Not cancelable, so only Cancel or a success closes it.
            confirmVoucherDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.title_dialog_use_booked_voucher)
                .setView(confirmVoucherDialogLayout)
                .setCancelable(false)
                .setNeutralButton(R.string.revert, null)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .show();

            // Confirm and revert get direct click listeners later; those replace the default
            // dismissal, so the dialog stays open after a failure and a PIN can be retried.
            confirmVoucherDialogPositiveButton = confirmVoucherDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirmVoucherDialogNeutralButton = confirmVoucherDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            // noinspection ConstantConditions
            confirmVoucherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (onBookedVoucherDialogDismissedListener != null) {
                        onBookedVoucherDialogDismissedListener.onBookedVoucherDialogDismissed();
                    }
                }
            });
        }

        // Revert is offered only for a voucher that is already paid and whose template is of
        // AMOUNT type. That case shows the amount and currency; every other voucher hides revert
        // and names the voucher's description in the question.
        if (voucher.isPaid() &&
            voucher.getVoucherTemplate().getType() == VoucherTemplate.Type.AMOUNT) {
            confirmVoucherDialogNeutralButton.setVisibility(View.VISIBLE);
            confirmVoucherDialog.setTitle(R.string.title_dialog_use_or_revert_cash_voucher);
            confirmVoucherDialogMessage.setText(MessageFormat.format(
                context.getString(R.string.question_use_or_revert_cash_voucher), toBePaid, currency));
        } else {
            confirmVoucherDialogNeutralButton.setVisibility(View.GONE);
            confirmVoucherDialog.setTitle(R.string.title_dialog_use_booked_voucher);
            confirmVoucherDialogMessage.setText(MessageFormat.format(
                context.getString(R.string.question_use_voucher), voucherName));
        }

        // The amount line shows only for an unpaid voucher with a positive amount: 5.0 unpaid
        // shows it, while 5.0 paid or 0.0 unpaid hides it. The text is still refreshed either way.
        confirmVoucherDialogToBePaid.setVisibility(toBePaid > 0 && !voucher.isPaid() ? View.VISIBLE : View.GONE);
        confirmVoucherDialogToBePaid.setText(MessageFormat.format(context.getString(R.string.to_be_paid), toBePaid, currency));

        // Clears any PIN left over from the previous voucher, since the input view is reused
        // across shows.
        if (isPinRequired) {
            confirmVoucherDialogPinInput.setText("");
        }

        // Rebound on every show so the revert acts on the voucher currently displayed
        confirmVoucherDialogNeutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVoucherReverted(voucher);
            }
        });

        // Rebound on every show so confirming uses the QR code of the voucher now displayed.
        confirmVoucherDialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVoucherConfirmed(voucherQr);
            }
        });

        if (!confirmVoucherDialog.isShowing()) {
            confirmVoucherDialog.show();
        }
    }

    private void hideConfirmVoucherDialog() {
        if (confirmVoucherDialog != null && confirmVoucherDialog.isShowing()) {
            confirmVoucherDialog.dismiss();
        }
    }

    private Editable getConfirmVoucherPinEditable() {
        return confirmVoucherDialogPinInput.getText();
    }

    /**
     * Does nothing when no PIN is required, so a wrong-PIN error from the server then gets only
     * the default fail handling.
     */
    private void setPinError(int resErrorId) {
        if (isPinRequired) {
            confirmVoucherDialogPinInput.setError(context.getString(resErrorId));
        }
    }

    /**
     * Sends the whole Voucher rather than its QR code, with the progress dialog up first;
     * synchronous exceptions go to the fail listener's unknown-exception handler.
     */
    private void onVoucherReverted(Voucher voucher) {
        showModalProgressDialog(true);
        try {
            apiCommunicator.revertCashVoucher(successListener, failListener, null, voucher, employeeStorage.getAccessToken());
        } catch (Exception ex) {
            failListener.onUnknownException(ex);
        }
    }

    /**
     * With a PIN required, an empty field only sets the error and returns before any progress
     * dialog or request. Otherwise the text is trimmed, e.g. " 1234 " becomes "1234". Without a
     * PIN requirement the pin stays null.
     */
    private void onVoucherConfirmed(String voucherQr) {
        String pin = null;
        if (isPinRequired) {
            Editable pinEditable = getConfirmVoucherPinEditable();
            if (Is.empty(pinEditable)) {
                setPinError(R.string.err_missing_or_wrong_pin);
                return;
            }
            pin = pinEditable.toString().trim();
        }
        showModalProgressDialog(true);
        try {
            // Synchronous exceptions from the call, including reading the access token, are routed
            // to the fail listener so the progress dialog opened above is dismissed through its
            // callback.
            apiCommunicator.useBookedVoucher(successListener, failListener, null, voucherQr, pin, employeeStorage.getAccessToken());
        } catch (Exception ex) {
            failListener.onUnknownException(ex);
        }
    }
}
