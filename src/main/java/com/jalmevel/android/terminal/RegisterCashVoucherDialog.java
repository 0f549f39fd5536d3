/*
 * Asks the employee to confirm registering a cash voucher for the amount of a voucher template on
 * a fixed card, and sends the registration to the terminal API on confirm. The dialog is built on
 * the first show and reused; each later show only refreshes the message text and rebinds the
 * confirm button to the new template. Confirming puts up a modal progress dialog. The success
 * listener takes it down, closes the dialog, toasts success and hands the returned Voucher to the
 * registered listener, while the fail listener is built with a callback that dismisses the
 * progress dialog.
 */
package com.jalmevel.android.terminal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;

import java.net.URL;
import java.text.MessageFormat;

public class RegisterCashVoucherDialog {

    private UseBookedVoucherDialog.OnBookedVoucherDialogDismissedListener onBookedVoucherDialogDismissedListener;

    /**
     * Optional callback that receives the Voucher returned by the API after a successful
     * registration; when none is set the success path just skips it.
     */
    public interface OnCashVoucherRegisteredListener {
        public void onCashVoucherRegistered(Voucher voucher);
    }

    private static final String LOG_TAG = "RegisterCashVoucherDialog";

    private Context context;
    private String currency;
    private String cardId;

    private AlertDialog registerCashVoucherDialog;
    private View registerCashVoucherDialogLayout;
    private TextView registerCashVoucherDialogMessage;
    private Button registerCashVoucherDialogPositiveButton;

    private OnCashVoucherRegisteredListener onCashVoucherRegisteredListener;

    private TerminalApiCommunicator apiCommunicator;

    private EmployeeStorage employeeStorage;
    private ProgressDialog progressDialog;

    private GenericFailListener failListener;

    /**
     * Turns a string resource id into a long Toast in the dialog's context; both the success
     * listener and the fail listener report through it.
     */
    private ShowMessageView showMessageView = new ShowMessageView() {
        @Override
        public void showMessage(int messageId) {
            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Progress dialog goes first and the confirmation dialog second, so by the time the listener
     * runs both overlays are gone and it sees the voucher already registered.
     */
    private HttpAsyncTaskSuccessListener<Voucher> successListener = new HttpAsyncTaskSuccessListener<Voucher>() {
        @Override
        public void onSuccess(Voucher result) {
            showModalProgressDialog(false);
            hideRegisterCashVoucherDialog();
            showMessageView.showMessage(R.string.info_completion_success);
            if (onCashVoucherRegisteredListener != null) {
                onCashVoucherRegisteredListener.onCashVoucherRegistered(result);
            }
        }
    };

    /**
     * Card id and currency are fixed for the life of the instance and used by every show and every
     * registration; the factory calls may throw, which is why the constructor declares Exception.
     */
    public RegisterCashVoucherDialog(Context context, String cardId, String currency) throws Exception {
        this.context = context;
        this.currency = currency;
        this.cardId = cardId;
        apiCommunicator = (new TerminalApiCommunicatorFactory()).getTerminalApiCommunicator(context);
        employeeStorage = (new EmployeeStorageFactory()).getEmployeeStorage(context);
        // The fail listener gets the log tag, the toast view and a lambda that dismisses the
        // progress dialog; the override passes straight through to the base handling.
        failListener = new GenericFailListener(LOG_TAG, showMessageView, () -> {
            showModalProgressDialog(false);
        }) {
            @Override
            public void onJalmevelException(JalmevelException e, URL url) {
                super.onJalmevelException(e, url);
            }
        };
    }

    public void setCashVoucherRegisteredListener(OnCashVoucherRegisteredListener onCashVoucherRegisteredListener) {
        this.onCashVoucherRegisteredListener = onCashVoucherRegisteredListener;
    }

    /**
     * Public entry point, always formatting with the currency given at construction.
     */
    public void show(VoucherTemplate voucher) {
        show(voucher, currency);
    }

    /**
     * true creates and stores a new indeterminate "please wait" dialog; false dismisses the stored
     * one and does nothing when none has been shown yet.
     */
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
     * Builds the views only when the layout is still null, so the first call pays for inflation
     * and later calls reuse the same dialog and views.
     */
    private void show(VoucherTemplate voucherTemplate, String currency) {

        double amount = voucherTemplate.getAmount();

        if (registerCashVoucherDialogLayout == null) {

            registerCashVoucherDialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_register_cash_voucher, null);

            registerCashVoucherDialogMessage = registerCashVoucherDialogLayout.findViewById(R.id.dialog_register_cash_voucher_message);
            // Builder.show() creates and displays the dialog at once, which getButton below needs,
            // because it has no button before the dialog exists. Both buttons get null listeners
            // here. The dialog is not cancelable, so only Cancel or a successful registration
            // closes it.
            registerCashVoucherDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.title_dialog_register_cash_voucher)
                .setView(registerCashVoucherDialogLayout)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .show();

            // The confirm button later gets its own click listener, which replaces the builder's
            // default that dismisses the dialog; the dialog therefore stays open while the request
            // runs and after a failure.
            registerCashVoucherDialogPositiveButton = registerCashVoucherDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // noinspection ConstantConditions
            registerCashVoucherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (onBookedVoucherDialogDismissedListener != null) {
                        onBookedVoucherDialogDismissedListener.onBookedVoucherDialogDismissed();
                    }
                }
            });
        }

        // The amount and currency fill placeholders {0} and {1} of the question. MessageFormat
        // formats the double by locale, e.g. 1234.5 with "EUR" gives "1,234.5" and "EUR" in an
        // English locale.
        registerCashVoucherDialogMessage.setText(MessageFormat.format(
            context.getString(R.string.question_register_cash_voucher), amount, currency));

        // Rebound on every show so confirming registers the template now displayed, not the one
        // from the first show.
        registerCashVoucherDialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterCashVoucher(voucherTemplate);
            }
        });

        // Right after the first build the builder has already shown the dialog, so this only
        // reopens it on later calls after a dismissal.
        if (!registerCashVoucherDialog.isShowing()) {
            registerCashVoucherDialog.show();
        }
    }

    /**
     * Guards against a dialog never built and against one already closed, so the success path can
     * call it unconditionally.
     */
    private void hideRegisterCashVoucherDialog() {
        if (registerCashVoucherDialog != null && registerCashVoucherDialog.isShowing()) {
            registerCashVoucherDialog.dismiss();
        }
    }

    /**
     * The progress dialog goes up before the request. Any exception thrown synchronously by the
     * call, such as while reading the access token, goes to the fail listener's unknown-exception
     * handler instead of escaping the click handler.
     */
    private void onRegisterCashVoucher(VoucherTemplate voucherTemplate) {
        showModalProgressDialog(true);
        try {
            apiCommunicator.registerCashVoucher(successListener, failListener, null, cardId, voucherTemplate, employeeStorage.getAccessToken());
        } catch (Exception ex) {
            failListener.onUnknownException(ex);
        }
    }
}
