/*
 * Pairs a points count with a money amount, the two parts of a payment that mixes points and
 * money; Reward uses the points part to decide what a redemption needs. The Parcel constructor
 * reads the int before the double, the same order writeToParcel writes them, and CREATOR uses that
 * constructor to rebuild instances.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class MixedPayment implements Parcelable {
    private int mixedPaymentPoints;
    private double mixedPaymentAmount;

    /**
     * Neither value is checked, so zero or negative values are stored as given.
     */
    public MixedPayment(int mixedPaymentPoints, double mixedPaymentAmount) {
        this.mixedPaymentAmount = mixedPaymentAmount;
        this.mixedPaymentPoints = mixedPaymentPoints;
    }
    
    protected MixedPayment(Parcel in) {
        mixedPaymentPoints = in.readInt();
        mixedPaymentAmount = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mixedPaymentPoints);
        dest.writeDouble(mixedPaymentAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MixedPayment> CREATOR = new Creator<MixedPayment>() {
        @Override
        public MixedPayment createFromParcel(Parcel in) {
            return new MixedPayment(in);
        }

        @Override
        public MixedPayment[] newArray(int size) {
            return new MixedPayment[size];
        }
    };

    public int getMixedPaymentPoints() {
        return mixedPaymentPoints;
    }

    public double getMixedPaymentAmount() {
        return mixedPaymentAmount;
    }
}
