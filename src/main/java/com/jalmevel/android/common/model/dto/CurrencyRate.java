/*
 * Carries a numeric rate between two currency symbols, with an integer id, and passes it through a
 * Parcel. The Parcel constructor reads the four fields in exactly the order writeToParcel writes
 * them, id first.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class CurrencyRate implements Parcelable {
    private int id;
    private double rate;
    private String currencySymbolFrom;
    private String currencySymbolTo;

    public CurrencyRate(int id, double rate, String currencySymbolFrom, String currencySymbolTo) {
        this.id = id;
        this.rate = rate;
        this.currencySymbolFrom = currencySymbolFrom;
        this.currencySymbolTo = currencySymbolTo;
    }

    /**
     * Reads an int, a double, then two strings. Changing the order or a type here without the same
     * change in writeToParcel misreads every later field.
     */
    protected CurrencyRate(Parcel in) {
        id = in.readInt();
        rate = in.readDouble();
        currencySymbolFrom = in.readString();
        currencySymbolTo = in.readString();
    }

    public static final Creator<CurrencyRate> CREATOR = new Creator<CurrencyRate>() {
        @Override
        public CurrencyRate createFromParcel(Parcel in) {
            return new CurrencyRate(in);
        }

        @Override
        public CurrencyRate[] newArray(int size) {
            return new CurrencyRate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeDouble(rate);
        // The from symbol is written before the to symbol, matching the read order.
        dest.writeString(currencySymbolFrom);
        dest.writeString(currencySymbolTo);
    }

    public int getId() {
        return id;
    }

    public double getRate() {
        return rate;
    }

    public String getCurrencySymbolFrom() {
        return currencySymbolFrom;
    }

    public String getCurrencySymbolTo() {
        return currencySymbolTo;
    }
}
