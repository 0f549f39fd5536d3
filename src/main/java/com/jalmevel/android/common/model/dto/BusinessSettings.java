/*
 * Parcelable holder for a business's settings that has no fields: writeToParcel writes nothing and
 * the Parcel constructor reads nothing, so every parcel round trip yields an empty instance.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class BusinessSettings implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

    }

    protected BusinessSettings(Parcel in) {
    }

    public BusinessSettings() {
    }

    public static final Parcelable.Creator<BusinessSettings> CREATOR = new Parcelable.Creator<BusinessSettings>() {
        public BusinessSettings createFromParcel(Parcel in) {
            return new BusinessSettings(in);
        }

        public BusinessSettings[] newArray(int size) {
            return new BusinessSettings[size];
        }
    };

}
