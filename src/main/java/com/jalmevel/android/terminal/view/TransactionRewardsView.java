/*
 * Rewards screen: a rewards table, a confirm dialog with an optional PIN, and updates to the
 * customer's points and to the quantity of one reward.
 */
package com.jalmevel.android.terminal.view;

import android.text.Editable;

import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.view.ShowMessageView;

import java.util.List;

public interface TransactionRewardsView extends ShowMessageView {
    void setRewardsTable(List<Reward> rewards, String currency);

    /**
     * requirePin says whether the PIN field is shown; hideConfirmRewardDialog closes the dialog.
     */
    void showConfirmRewardDialog(boolean requirePin,
                                 long rewardId, String rewardName,
                                 int points, double monetaryValue, Reward.ExchangeType exchangeType,
                                 String currency);

    void hideConfirmRewardDialog();

    Editable getConfirmRewardPinEditable();

    void showModalProgressDialog(boolean show);

    void setPinError(int errorId);

    void updateCustomerPoints(int points);

    void updateReward(long rewardId, int quantity);
}
