/*
 * Runs the rewards tab. The constructor fills the rewards table and sets up one fail listener for
 * every giveReward call. A reward click opens a confirmation dialog with the points, and for a
 * non-POINTS exchange type also the cash part of the mixed payment. Confirming reads the PIN when
 * the setting requires it and sends giveReward with the card id and the employee's access token.
 * Success closes the dialog and pushes the remaining points and the reward's free quantity back to
 * the view.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;

import com.jalmevel.android.common.exception.ErrorCode;
import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.model.dto.GiveRewardResult;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.TransactionRewardsView;

import java.net.URL;
import java.util.List;

public class TransactionRewardsPresenterImpl implements TransactionRewardsPresenter {

    private static final String LOG_TAG = TransactionRewardsPresenterImpl.class.getSimpleName();

    private SettingsStorage settingsStorage;
    private TerminalApiCommunicator apiCommunicator;
    private EmployeeStorage employeeStorage;
    private GenericFailListener failListener;
    private TransactionRewardsView view;
    private String currency;
    /**
     * The customer's card id, sent with every giveReward request.
     */
    private String cardId;

    public TransactionRewardsPresenterImpl(TransactionRewardsView view,
                                           Context context,
                                           List<Reward> rewards,
                                           String currency,
                                           String cardId,
                                           Bundle savedInstanceState) throws Exception {

        this.view = view;
        this.cardId = cardId;
        this.currency = currency;
        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        apiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(context);
        employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(context);

        // On failure, only the modal progress dialog is hidden.
        Runnable giveRewardFailCallback = () -> view.showModalProgressDialog(false);

        // A wrong PIN marks the PIN field before the generic handling runs.
        failListener = new GenericFailListener(LOG_TAG, view, giveRewardFailCallback) {
            @Override
            public void onJalmevelException(JalmevelException e, URL url) {
                if (e.getJalmevelCode() == ErrorCode.WrongPin) {
                    view.setPinError(R.string.err_missing_or_wrong_pin);
                }
                super.onJalmevelException(e, url);
            }
        };

        view.setRewardsTable(rewards, currency);
    }

    @Override
    public void onRewardClicked(Reward reward, Reward.ExchangeType exType) {
        // Any type other than POINTS is treated as mixed payment: a reward worth 500 points, or
        // 200 points plus 5.0, shows 500 and 0 for POINTS and 200 and 5.0 otherwise.
        int rewardPoints = 0;
        double rewardAmount = 0;

        if (exType == Reward.ExchangeType.POINTS) {
            rewardPoints = reward.getPoints();
        } else {
            rewardPoints = reward.getMixedPayment().getMixedPaymentPoints();
            rewardAmount = reward.getMixedPayment().getMixedPaymentAmount();
        }

        // The PIN flag lets the dialog show a PIN field only when the setting requires it.
        view.showConfirmRewardDialog(settingsStorage.isRequirePin(),
                reward.getId(),
                reward.getName(),
                rewardPoints,
                rewardAmount,
                exType,
                currency);
    }

    @Override
    public void onRewardConfirmed(long rewardId, Reward.ExchangeType exType) {

        String pin = null;

        // The PIN is read only when required; otherwise it stays null. An empty PIN stops here,
        // before the progress dialog is shown.
        if (settingsStorage.isRequirePin()) {
            Editable pinEditable = view.getConfirmRewardPinEditable();

            if (Is.empty(pinEditable)) {
                view.setPinError(R.string.err_missing_or_wrong_pin);
                return;
            }

            pin = pinEditable.toString().trim();
        }

        // Hidden again on success or by the fail callback after a failure.
        view.showModalProgressDialog(true);

        try {
            apiCommunicator.giveReward(successListener, failListener, null, rewardId,
                    exType, cardId, pin, employeeStorage.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HttpAsyncTaskSuccessListener<GiveRewardResult> successListener = new HttpAsyncTaskSuccessListener<GiveRewardResult>() {

        @Override
        public void onSuccess(GiveRewardResult value) {
            // Success hides both the progress and the confirmation dialog, then updates the view
            // from the server result.
            view.showModalProgressDialog(false);
            view.hideConfirmRewardDialog();
            view.showMessage(R.string.info_completion_success);

            // Points and free quantity come from the server's result, not from a local
            // calculation.
            view.updateCustomerPoints(value.getRemainingPoints());
            view.updateReward(value.getRewardId(), value.getRewardQuantityFree());
        }
    };

}
