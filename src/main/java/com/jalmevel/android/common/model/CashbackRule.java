/*
 * Describes a cashback rule: a name, a minimum transaction amount, a transaction percentage, the
 * tier it applies to and the dates it is active between. It is Parcelable, so it can be passed
 * between Android components. writeToParcel and the Parcel constructor handle the same fields in
 * the same order. compareTo orders rules by tier level, highest level first.
 */
package com.jalmevel.android.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.jalmevel.android.common.model.dto.Tier;

import java.util.Date;

public class CashbackRule implements Parcelable, Comparable<CashbackRule> {
    private String name;
    private double minTransactionAmount;
    private double transactionPercentage;
    private Tier tier;
    private Date activeFrom;
    private Date activeTo;

    public CashbackRule(String name, double minTransactionAmount, double transactionPercentage, Tier tier,
                        Date activeFrom, Date activeTo) {
        this.name = name;
        this.minTransactionAmount = minTransactionAmount;
        this.transactionPercentage = transactionPercentage;
        this.tier = tier;
        this.activeFrom = activeFrom;
        this.activeTo = activeTo;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side makes
     * values land in the wrong fields.
     */
    protected CashbackRule(Parcel in) {
        name = in.readString();
        minTransactionAmount = in.readDouble();
        transactionPercentage = in.readDouble();
        tier = in.readParcelable(Tier.class.getClassLoader());
        // Both dates travel as epoch milliseconds, so writeToParcel needs activeFrom and activeTo
        // to be non-null before it calls getTime.
        activeFrom = new Date(in.readLong());
        activeTo = new Date(in.readLong());
    }

    public String getName() {
        return name;
    }

    public double getMinTransactionAmount() {
        return minTransactionAmount;
    }

    public double getTransactionPercentage() {
        return transactionPercentage;
    }

    public Tier getTier() {
        return tier;
    }

    public Date getActiveFrom() {
        return activeFrom;
    }

    public Date getActiveTo() {
        return activeTo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(minTransactionAmount);
        dest.writeDouble(transactionPercentage);
        dest.writeParcelable(tier, flags);
        dest.writeLong(activeFrom.getTime());
        dest.writeLong(activeTo.getTime());
    }

    public static final Creator<CashbackRule> CREATOR = new Creator<CashbackRule>() {
        @Override
        public CashbackRule createFromParcel(Parcel in) {
            return new CashbackRule(in);
        }

        @Override
        public CashbackRule[] newArray(int size) {
            return new CashbackRule[size];
        }
    };

    @Override
    public String toString() {
        return "Cashback Rule " + name + " min amount of " + minTransactionAmount + " brings " +
               transactionPercentage + " %";
    }

    /**
     * Compare by tier level.
     *
     * @param rule cashback rule.
     *
     * @return comparing result.
     */
    public int compareTo(@NonNull CashbackRule rule) {
        // Subtracts this tier level from the other's, which sorts in descending level order: if
        // the other rule has level 3 and this one level 1, the result is 2, so this rule sorts
        // after it. Both rules need a non-null tier.
        return rule.getTier().getLevel() - this.getTier().getLevel();
    }
}
