/*
 * Parcelable snapshot of a transaction: its id, running total amount and points, plus arrays of
 * operations and discount ranges. writeToParcel and the Parcel constructor must handle the fields
 * in the same order, and CREATOR uses that constructor to rebuild instances on the receiving side.
 */
package com.jalmevel.android.terminal.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.dto.DiscountRange;

import java.util.Arrays;

public class TransactionDetails implements Parcelable {
    private long transactionId;
    private double currentTotalAmount;
    private int currentTotalPoints;
    private Operation[] operations;
    private DiscountRange[] discountRanges;

    /**
     * Leaves the amount and points at 0 and both arrays null.
     */
    public TransactionDetails(long transactionId) {
        this.transactionId = transactionId;
    }

    public TransactionDetails(long transactionId, double currentTotalAmount, int currentTotalPoints, Operation[] operations, DiscountRange[] discountRanges) {
        this(transactionId);
        this.currentTotalAmount = currentTotalAmount;
        this.currentTotalPoints = currentTotalPoints;
        this.operations = operations;
        this.discountRanges = discountRanges;
    }

    /**
     * Reads in exactly the order writeToParcel writes (long, double, int, operations, discount
     * ranges); changing either side alone corrupts every following field. A null array written by
     * writeTypedArray comes back as null.
     */
    protected TransactionDetails(Parcel in) {
        transactionId = in.readLong();
        currentTotalAmount = in.readDouble();
        currentTotalPoints = in.readInt();
        operations = in.createTypedArray(Operation.CREATOR);
        discountRanges = in.createTypedArray(DiscountRange.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(transactionId);
        dest.writeDouble(currentTotalAmount);
        dest.writeInt(currentTotalPoints);
        // Each element is flattened with its own writeToParcel using the same flags.
        dest.writeTypedArray(operations, flags);
        dest.writeTypedArray(discountRanges, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no special content flags are reported.
        return 0;
    }

    public static final Creator<TransactionDetails> CREATOR = new Creator<TransactionDetails>() {
        @Override
        public TransactionDetails createFromParcel(Parcel in) {
            return new TransactionDetails(in);
        }

        @Override
        public TransactionDetails[] newArray(int size) {
            return new TransactionDetails[size];
        }
    };

    public long getTransactionId() {
        return transactionId;
    }

    public double getCurrentTotalAmount() {
        return currentTotalAmount;
    }

    public int getCurrentTotalPoints() {
        return currentTotalPoints;
    }

    /**
     * Returns the internal array itself, so changes made by a caller alter this object.
     */
    public Operation[] getOperations() {
        return operations;
    }

    public DiscountRange[] getDiscountRanges() {
        return discountRanges;
    }

    @Override
    public String toString() {
        return "TransactionDetails{" +
                "transactionId=" + transactionId +
                ", currentTotalAmount=" + currentTotalAmount +
                ", currentTotalPoints=" + currentTotalPoints +
                ", operations=" + Arrays.toString(operations) +
                ", discountRanges=" + Arrays.toString(discountRanges) +
                '}';
    }
}
