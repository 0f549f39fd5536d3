/*
 * Callbacks from the rewards tab: a reward tapped with an exchange type, then confirmed by id.
 */
package com.jalmevel.android.terminal.presenter;

import com.jalmevel.android.common.model.dto.Reward;

public interface TransactionRewardsPresenter {
    void onRewardClicked(Reward reward, Reward.ExchangeType exchangeType);

    void onRewardConfirmed(long rewardId, Reward.ExchangeType exchangeType);
}
