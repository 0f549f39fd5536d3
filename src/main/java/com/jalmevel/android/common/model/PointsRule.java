/*
 * Describes a points rule: how many points a given amount of money earns, optionally tied to a
 * tier and an end date. It is Parcelable. The Parcel constructor reads the same fields in the same
 * order that writeToParcel writes them. compareTo orders rules by tier level, highest level first.
 */
package com.jalmevel.android.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.jalmevel.android.common.model.dto.Tier;

import java.util.Date;

public class PointsRule implements Parcelable, Comparable<PointsRule> {
    private double money;
    private int points;
    private Tier tier;
    private Date activeTo;

    /**
     * Leaves tier and activeTo null, so compareTo cannot be used on rules built this way.
     */
    public PointsRule(double money, int points) {
        this.money = money;
        this.points = points;
    }

    public PointsRule(double money, int points, Tier tier, Date activeTo) {
        this.money = money;
        this.points = points;
        this.tier = tier;
        this.activeTo = activeTo;
    }

    protected PointsRule(Parcel in) {
        money = in.readDouble();
        points = in.readInt();
        tier = in.readParcelable(Tier.class.getClassLoader());
        // The end date travels as a Serializable, so a null activeTo survives the round trip.
        activeTo = (Date) in.readSerializable();
    }

    public double getMoney() {
        return money;
    }

    public int getPoints() {
        return points;
    }

    public Tier getTier() {
        return tier;
    }

    public Date getActiveTo() {
        return activeTo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(money);
        dest.writeInt(points);
        dest.writeParcelable(tier, flags);
        dest.writeSerializable(activeTo);
    }


    public static final Creator<PointsRule> CREATOR = new Creator<PointsRule>() {
        @Override
        public PointsRule createFromParcel(Parcel in) {
            return new PointsRule(in);
        }

        @Override
        public PointsRule[] newArray(int size) {
            return new PointsRule[size];
        }
    };

    @Override
    public String toString() {
        // Prints points before money, matching the "Points : Money" label.
        return "Points : Money = " + this.points + " : " + this.money + " in tier: " + this.tier;
    }

    /**
     * Compare by tier level.
     *
     * @param rule points rule.
     *
     * @return comparing result.
     */
    public int compareTo(@NonNull PointsRule rule) {
        // Descending by tier level: other level 2 minus this level 4 gives -2, so this rule sorts
        // first. Both tiers must be non-null.
        return rule.getTier().getLevel() - this.getTier().getLevel();
    }
}
