/*
 * Parcelable record of one operation: id, amount, points added, an array of OperationItemDetails
 * and a creation date. writeToParcel writes the fields in order, and the Parcel constructor reads
 * them back in the same order, turning the date into epoch milliseconds and back.
 */
package com.jalmevel.android.terminal.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Operation implements Parcelable {
    private long id;
    private double amount;
    private long pointAdded;
    private OperationItemDetails[] itemDetails;
    private Date created;

    public Operation(long id, double amount, long pointAdded, OperationItemDetails[] itemDetails,
                     Date created) {
        this.id = id;
        this.amount = amount;
        this.pointAdded = pointAdded;
        this.itemDetails = itemDetails;
        this.created = created;
    }

    protected Operation(Parcel in) {
        id = in.readLong();
        amount = in.readDouble();
        pointAdded = in.readLong();
        // Pairs with writeTypedArray; each element is rebuilt through
        // OperationItemDetails.CREATOR.
        itemDetails = in.createTypedArray(OperationItemDetails.CREATOR);
        // Rebuilds the date from the millisecond value written by created.getTime().
        created = new Date(in.readLong());
    }

    public static final Creator<Operation> CREATOR = new Creator<Operation>() {
        @Override
        public Operation createFromParcel(Parcel in) {
            return new Operation(in);
        }

        @Override
        public Operation[] newArray(int size) {
            return new Operation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay id, amount, pointAdded, items, date to match the reading
        // constructor.
        dest.writeLong(id);
        dest.writeDouble(amount);
        dest.writeLong(pointAdded);
        dest.writeTypedArray(itemDetails, flags);
        // created must be non-null here, since getTime is called on it.
        dest.writeLong(created.getTime());
    }

    public long getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public long getPointAdded() {
        return pointAdded;
    }

    public OperationItemDetails[] getItemDetails() {
        return itemDetails;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return "Operation{" +
                "id=" + id +
                ", amount=" + amount +
                ", pointAdded=" + pointAdded +
                ", itemDetails=" + itemDetails +
                ", created=" + created +
                '}';
    }
}
