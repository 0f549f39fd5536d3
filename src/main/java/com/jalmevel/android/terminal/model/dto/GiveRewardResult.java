/*
 * Immutable result of giving a reward: the points left after it, the reward's id and a
 * free-quantity count, all set once in the constructor.
 */
package com.jalmevel.android.terminal.model.dto;

public class GiveRewardResult {
    private int remainingPoints;
    private long rewardId;
    private int rewardQuantityFree;


    public GiveRewardResult(int remainingPoints, long rewardId, int rewardQuantityFree) {
        this.remainingPoints = remainingPoints;
        this.rewardId = rewardId;
        this.rewardQuantityFree = rewardQuantityFree;
    }

    public int getRemainingPoints() {
        return remainingPoints;
    }

    public long getRewardId() {
        return rewardId;
    }

    public int getRewardQuantityFree() {
        return rewardQuantityFree;
    }
}
