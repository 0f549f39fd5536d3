/*
 * Holds a program's cashback entry (an id, a name, an amount and an end date) and makes it
 * parcelable. writeToParcel and the Parcel constructor use the same field order, with the date
 * carried as milliseconds.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.ProgramDetailsEntry;

import java.util.Date;

public class Cashback implements ProgramDetailsEntry, Parcelable {
    private long id;

    private String name;

    private double amount;

    private Date activeTo;

    @Override
    public int describeContents() {
        return 0;
    }

    public Cashback(long id, String name, double amount, Date activeTo) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.activeTo = activeTo;
    }

    protected Cashback(Parcel in) {
        id = in.readLong();
        name = in.readString();
        amount = in.readDouble();
        activeTo = new Date(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeDouble(amount);
        // activeTo must be non-null here, because its millisecond value is written directly.
        dest.writeLong(activeTo.getTime());
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public Date getActiveTo() {
        return activeTo;
    }

    /**
     * Always returns null: this entry type supplies no description to ProgramDetailsEntry.
     */
    @Override
    public String getDescription() {
        return null;
    }

    /**
     * Returns only the name, so anything that prints a Cashback shows its name.
     */
    @Override
    public String toString() {
        return getName();
    }

    public static final Creator<Cashback> CREATOR = new Creator<Cashback>() {
        @Override
        public Cashback createFromParcel(Parcel in) {
            return new Cashback(in);
        }

        @Override
        public Cashback[] newArray(int size) {
            return new Cashback[size];
        }
    };
}
