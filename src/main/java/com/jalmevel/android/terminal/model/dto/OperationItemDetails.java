/*
 * Carries one operation line between components as a Parcelable. writeToParcel writes the id
 * (long), the quantity (int) and the name (string), and the Parcel constructor reads them back in
 * that order. Only quantity and name have getters.
 */
package com.jalmevel.android.terminal.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item line of an operation: the merchant item's id, how many were added and its name.
 */
public class OperationItemDetails implements Parcelable {
    private long id;
    private int quantity;
    private String name;

    public OperationItemDetails(long id, int quantity, String name) {
        this.id = id;
        this.quantity = quantity;
        this.name = name;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: id, quantity, name.
     */
    protected OperationItemDetails(Parcel in) {
        // The types and order must mirror writeToParcel. Swapping readLong and readInt would
        // misread every field after them.
        id = in.readLong();
        quantity = in.readInt();
        name = in.readString();
    }

    /**
     * The framework rebuilds instances through this factory, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<OperationItemDetails> CREATOR = new Creator<OperationItemDetails>() {
        @Override
        public OperationItemDetails createFromParcel(Parcel in) {
            return new OperationItemDetails(in);
        }

        @Override
        public OperationItemDetails[] newArray(int size) {
            // Used by the framework to create typed arrays of this class.
            return new OperationItemDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(quantity);
        dest.writeString(name);
    }

    public int getQuantity() {
        return quantity;
    }

    public String getName() {
        return name;
    }
}
