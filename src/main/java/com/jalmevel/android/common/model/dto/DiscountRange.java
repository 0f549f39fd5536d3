/*
 * Describes one range of a discount: the bounds leftValue and rightValue, a percentage, and the
 * owning discount's id and name. It is Parcelable so a Discount can write it with writeList.
 * Values are set once in a constructor and are only read afterwards through getters.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Диапазон скидки.
 */
public class DiscountRange implements Parcelable {
    /**
     * Constant for infinite start amount.
     */
    public static final int INFINITE_START_AMOUNT = 0;

    /**
     * Constant for infinite end amount.
     */
    public static final int INFINITE_END_AMOUNT = -1;

    /**
     * Used by Android to rebuild each element when a Discount reads its range list.
     */
    public static final Creator<DiscountRange> CREATOR = new Creator<DiscountRange>() {
        @Override
        public DiscountRange createFromParcel(Parcel in) {
            return new DiscountRange(in);
        }

        @Override
        public DiscountRange[] newArray(int size) {
            return new DiscountRange[size];
        }
    };

    /**
     * id диапазона скидок.
     */
    private long id;

    /**
     * leftValue.
     */
    private double leftValue;

    /**
     * rightValue.
     */
    private double rightValue;

    /**
     * discountId.
     */
    private long discountId;

    /**
     * discountPercentage.
     */
    private double discountPercentage;

    /**
     * discountName.
     */
    private String discountName;

    /**
     * Конструктор DiscountRange.
     */
    public DiscountRange(long id, long discountId, String discountName,
                         double leftValue, double rightValue, double discountPercentage) {
        // The constructor takes discountName third, while the Parcel order puts it last; the two
        // orders are independent, and only reading and writing must agree.
        this.id = id;
        this.discountId = discountId;
        this.leftValue = leftValue;
        this.rightValue = rightValue;
        this.discountPercentage = discountPercentage;
        this.discountName = discountName;
    }

    /**
     * Reads in the same order writeToParcel writes: id, discountId, leftValue, rightValue,
     * discountPercentage, discountName.
     */
    protected DiscountRange(Parcel in) {
        id = in.readLong();
        discountId = in.readLong();
        leftValue = in.readDouble();
        rightValue = in.readDouble();
        discountPercentage = in.readDouble();
        discountName = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(discountId);
        dest.writeDouble(leftValue);
        dest.writeDouble(rightValue);
        dest.writeDouble(discountPercentage);
        // A null name is written and read back as null by writeString and readString.
        dest.writeString(discountName);
    }

    public long getId() {
        return id;
    }

    public long getDiscountId() {
        return discountId;
    }

    public double getLeftValue() {
        return leftValue;
    }

    public double getRightValue() {
        return rightValue;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public String getDiscountName() {
        return discountName;
    }
}
