/*
 * Drives the transaction screen for a scanned customer. The constructor reads the program, the
 * customer and an incomplete transaction from the launching extras, then fills the view with
 * points, details, tabs and cashback. Unless the configured wait time is UNLIMITED, it schedules
 * the screen to finish itself; touches restart that countdown and onDestroy cancels it. The tab
 * presenters read lists and the card id through the getters, while the profile screen result and
 * updateCustomerProfile/updateCustomerPoints write changes back into the shared customer and the
 * view. Giving cashback can go through a PIN dialog, then an API call whose listeners close or
 * restore that dialog.
 */
package com.jalmevel.android.terminal.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;

import com.jalmevel.android.common.exception.ErrorCode;
import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.RetryOperation;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.model.dto.Tier;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.model.TransactionScreenWaitTime;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.TransactionDetails;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.TransactionView;
import com.jalmevel.android.terminal.view.activity.CustomerProfileActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TransactionPresenterImpl implements TransactionPresenter {

    /**
     * Keys used only for saved instance state; the constructor reads the launching extras under
     * different "EXTRA_TAG_..." keys, so the two sets must not be mixed.
     */
    private static final String SAVE_TAG_PROGRAM = "SAVE_TAG_PROGRAM";
    private static final String SAVE_TAG_CUSTOMER = "SAVE_TAG_CUSTOMER";
    private static final String SAVE_TAG_INCOMPLETE_TRANSACTION = "SAVE_TAG_INCOMPLETE_TRANSACTION";
    private static final String LOG_TAG = TransactionPresenterImpl.class.getSimpleName();

    // request code used when opening the customer profile screen
    private static final int CUSTOMER_PROFILE_REQ_CODE = 14;

    private TransactionView view;
    private Context context;
    private TerminalApiCommunicator apiCommunicator;
    private SettingsStorage settingsStorage;
    private EmployeeStorage employeeStorage;
    /**
     * Program, customer and transaction are set from the extras in the constructor and replaced in
     * onRestoreInstanceState; the getters below read straight from them.
     */
    private Program program;
    private CustomerDetailsWrapper customer;
    private TransactionDetails transaction;
    private GenericFailListener giveCashbackFailListener;
    /**
     * Created at field init with the constructing thread's looper, so the delayed finish runs on
     * that thread.
     */
    private Handler closeActivityHandler = new Handler();
    /**
     * The value is in minutes: getIntValue() of 5 gives a delay of 5 * 60 * 1000 = 300000 ms.
     */
    private TransactionScreenWaitTime screenWaitTime;

    public TransactionPresenterImpl(TransactionView view, Context context, Bundle extras) throws Exception {
        this.view = view;
        this.context = context;
        apiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(context);
        employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(context);
        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();

        // The stored setting is converted to the enum once here; later changes to the setting do
        // not affect this screen.
        screenWaitTime = TransactionScreenWaitTime.getByInt(settingsStorage.getCurrentTransactionScreenWaitTimeInt());

        program = extras.getParcelable("EXTRA_TAG_PROGRAM");
        customer = extras.getParcelable("EXTRA_TAG_CUSTOMER");
        transaction = extras.getParcelable("EXTRA_TAG_INCOMPLETE_TRANSACTION");

        // setCashback reads both the customer and the program, so it has to run after the extras
        // are read.
        setCashback();
        // A generated tier is passed to the view as null, so no tier is shown for it.
        Tier displayedTier = customer.getTier().isGenerated() ? null : customer.getTier();

        view.setCustomerPoints(customer.getPoints(), customer.getPointsWaitingForApproval());
        view.setCustomerDetails(customer.getName(), customer.getEmail(), displayedTier);
        // The vouchers tab is enabled if the customer holds vouchers or the program has templates;
        // the rewards tab depends only on the program's rewards.
        view.setTabs(!Is.empty(customer.getVouchers()) || !Is.empty(program.getVoucherTemplates()),
                !Is.empty(program.getRewards()));

        // The fail callback hides the progress dialog and re-enables the PIN dialog buttons that
        // onGiveCashbackConfirmed disabled.
        Runnable giveCashbackFailCallback = new Runnable() {
            @Override
            public void run() {
                view.showGiveCashbackProgressDialog(false);
                view.enableGiveCashbackPinDialogButtons(true);
            }
        };

        giveCashbackFailListener = new GenericFailListener(LOG_TAG, view, giveCashbackFailCallback) {

            @Override
            public void onJalmevelException(JalmevelException e, URL url) {

                // A wrong PIN marks the PIN field before the generic handling runs.
                if (e.getJalmevelCode() == ErrorCode.WrongPin) {
                    view.setGiveCashbackPinDialogWrongPinError();
                }

                super.onJalmevelException(e, url);
            }
        };

        if (screenWaitTime != TransactionScreenWaitTime.UNLIMITED) {
            startCloseActivityTimer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(SAVE_TAG_PROGRAM, program);
        outState.putParcelable(SAVE_TAG_CUSTOMER, customer);
        outState.putParcelable(SAVE_TAG_INCOMPLETE_TRANSACTION, transaction);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the fields are replaced; the view keeps what the constructor showed.
        program = savedInstanceState.getParcelable(SAVE_TAG_PROGRAM);
        customer = savedInstanceState.getParcelable(SAVE_TAG_CUSTOMER);
        transaction = savedInstanceState.getParcelable(SAVE_TAG_INCOMPLETE_TRANSACTION);
    }

    @Override
    public void onEditCustomerProfileButtonClicked() {
        Bundle extras = new Bundle();
        extras.putParcelable("EXTRA_TAG_CUSTOMER", customer);
        view.startActivityForResult(CustomerProfileActivity.class, CUSTOMER_PROFILE_REQ_CODE, extras);
    }

    @Override
    public List<MerchantItem> getPromoItems() {
        return program.getPromoItems();
    }

    @Override
    public List<MerchantItem> getProducts() {
        return program.getProducts();
    }

    @Override
    public List<Voucher> getVouchers() {
        return customer.getVouchers();
    }

    @Override
    public List<VoucherTemplate> getVoucherTemplates() {
        return program.getVoucherTemplates();
    }

    @Override
    public List<Reward> getRewardsForScannedCustomer() {
        // Keeps available rewards whose tier level equals the customer's: a level-2 customer gets
        // only available level-2 rewards, not level-1 ones. A new list is built on each call.
        Tier customerTier = customer.getTier();

        List<Reward> forScannedCustomer = new ArrayList<>();
        List<Reward> allRewards = program.getRewards();

        for (Reward reward : allRewards) {
            if (reward.isAvailable() && reward.getTier().getLevel() == customerTier.getLevel()) {
                forScannedCustomer.add(reward);
            }
        }

        return forScannedCustomer;
    }

    @Override
    public String getCurrency() {
        return program.getCurrency();
    }

    @Override
    public TransactionDetails getIncompleteTransaction() {
        return transaction;
    }

    @Override
    public String getCustomerCardId() {
        // Uses the first scan card, so the customer needs at least one card.
        return customer.getScanCards()[0];
    }

    @Override
    public int getCustomerPoints() {
        return customer.getPoints();
    }

    @Override
    public void updateCustomerProfile(CustomerDetailsWrapper customerProfile) {
        // The passed profile becomes the shared customer, so later getters, cashback and card id
        // calls use it; updateCustomerPoints then pushes its points to the view.
        customer = customerProfile;
        updateCustomerPoints(customer.getPoints());
        customer.setPointsWaitingForApproval(customerProfile.getPointsWaitingForApproval());
        customer.setCashback(customerProfile.getTotalCashback());
        // A positive total shows the cashback, a zero total hides it.
        setCashback();
    }

    @Override
    public void updateCustomerPoints(int points) {
        customer.setPoints(points);
        view.setCustomerPoints(customer.getPoints(), customer.getPointsWaitingForApproval());
        // Sends the new total to the view after the points display is refreshed.
        view.notifyCustomerPointsChanged(points);
    }

    @Override
    public void onGiveCashbackButtonClicked() {
        // Without the PIN setting the request goes out at once with a null PIN.
        if (settingsStorage.isRequirePin()) {
            view.showGiveCashbackPinDialog(true);
        } else {
            onGiveCashbackConfirmed(null);
        }
    }

    @Override
    public void onGiveCashbackPinEntered() {

        view.closeTheKeyboard();
        Editable pinEditable = view.getGiveCashbackPin();

        // An empty PIN shows the wrong-PIN error without sending any request.
        if (Is.empty(pinEditable)) {
            view.setGiveCashbackPinDialogWrongPinError();
            return;
        }

        String pin = pinEditable.toString().trim();
        onGiveCashbackConfirmed(pin);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply from the profile screen that carries extras is applied.
        if (requestCode == CUSTOMER_PROFILE_REQ_CODE
                && resultCode == Activity.RESULT_OK && data.getExtras() != null) {

            CustomerDetails customerProfile =
                    data.getExtras().getParcelable("EXTRA_TAG_CUSTOMER");

            // customer.update applies the returned profile; only the name, email and tier are then
            // redrawn.
            customer.update(customerProfile);

            Tier displayedTier = customer.getTier().isGenerated() ? null : customer.getTier();
            view.setCustomerDetails(customer.getName(), customer.getEmail(), displayedTier);
        }
    }

    @Override
    public void onViewTouched() {
        // Each touch restarts the full countdown, so the screen closes only after a full wait time
        // with no touches.
        if (screenWaitTime != TransactionScreenWaitTime.UNLIMITED) {
            restartCloseActivityTimer();
        }
    }

    @Override
    public void onDestroy() {
        cancelCloseActivityTimer();
    }

    private void startCloseActivityTimer() {
        // With a wait time of 3 the screen finishes after 3 * 60 * 1000 = 180000 ms.
        closeActivityHandler.postDelayed(() -> TransactionPresenterImpl.this.view.finish(), screenWaitTime.getIntValue() * 60 * 1000);
    }

    private void cancelCloseActivityTimer() {
        // removeCallbacksAndMessages(null) drops every pending post on this handler, including the
        // finish runnable.
        if (closeActivityHandler != null) {
            closeActivityHandler.removeCallbacksAndMessages(null);
        }
    }

    private void restartCloseActivityTimer() {
        // Cancelling first leaves at most one pending finish.
        cancelCloseActivityTimer();
        startCloseActivityTimer();
    }

    private void setCashback() {

        // A total of 0 or less counts as no cashback.
        double cashback = customer.getTotalCashback();

        // The button appears only when there is cashback and the setting allows employees to give
        // it; without cashback both are hidden.
        if (cashback > 0) {
            view.showCashback(cashback, program.getCurrency());

            if (settingsStorage.allowEmployeeToGiveCashback()) {
                view.showGiveCashbackButton();
            }
        } else {
            view.hideCashback();
        }
    }

    private void onGiveCashbackConfirmed(final String pin) {

        // Shown and disabled before the request, so the dialog can't be submitted twice while it
        // runs.
        view.showGiveCashbackProgressDialog(true);
        view.enableGiveCashbackPinDialogButtons(false);

        // The retry is set again on each attempt and captures this PIN, so a retry repeats the
        // same request with the same PIN.
        giveCashbackFailListener.setRetryOperation(new RetryOperation() {
            @Override
            public void retry() {
                TransactionPresenterImpl.this.onGiveCashbackConfirmed(pin);
            }

            @Override
            public Context getContext() {
                return context;
            }
        });

        // Exceptions thrown while starting the request, like failures reported by the request,
        // go to giveCashbackFailListener, which restores the dialog.
        try {
            apiCommunicator.giveCashback(
                    giveCashbackSuccessListener,
                    giveCashbackFailListener,
                    null,
                    customer.getScanCards()[0],
                    pin,
                    employeeStorage.getAccessToken());

        } catch (Exception e) {
            giveCashbackFailListener.onUnknownException(e);
        }
    }

    /**
     * On success both dialogs close and the cashback is hidden; the customer's stored total is not
     * changed here.
     */
    private HttpAsyncTaskSuccessListener<Void> giveCashbackSuccessListener = new HttpAsyncTaskSuccessListener<Void>() {
        @Override
        public void onSuccess(Void value) {
            view.showGiveCashbackProgressDialog(false);
            view.showGiveCashbackPinDialog(false);
            view.hideCashback();
            view.showMessage(R.string.info_success_cashback_given);
        }
    };
}
