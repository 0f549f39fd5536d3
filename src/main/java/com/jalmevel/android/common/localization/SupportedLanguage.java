/*
 * Carries one language choice between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order, and the framework rebuilds instances through
 * CREATOR. Equality and hashing rest on the code alone, so the name and the default flag never
 * affect set or map membership.
 */
package com.jalmevel.android.common.localization;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A language the app can be shown in: its code (e.g. "en"), its display name and whether it is the
 * configured default. Two languages are equal when their codes are equal.
 */
public class SupportedLanguage implements Parcelable {
    private String abbreviation;
    private String name;
    private boolean isDefault;

    public SupportedLanguage(String abbreviation, String name, boolean isDefault) {
        this.abbreviation = abbreviation;
        this.name = name;
        this.isDefault = isDefault;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: abbreviation, name, default flag.
     */
    protected SupportedLanguage(Parcel in) {
        abbreviation = in.readString();
        name = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        isDefault = in.readByte() != 0;
    }

    /**
     * The framework finds this factory by reflection, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<SupportedLanguage> CREATOR = new Creator<SupportedLanguage>() {
        @Override
        public SupportedLanguage createFromParcel(Parcel in) {
            return new SupportedLanguage(in);
        }

        @Override
        public SupportedLanguage[] newArray(int size) {
            return new SupportedLanguage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(abbreviation);
        dest.writeString(name);
        dest.writeByte((byte) (isDefault ? 1 : 0));
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SupportedLanguage that = (SupportedLanguage) o;
        // Only the codes are compared, so two "en" languages with different names or default flags
        // are equal. A null code equals only another null code.
        return abbreviation != null ? abbreviation.equals(that.abbreviation) : that.abbreviation == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, and gives 0 for a null code, which keeps hashing
        // consistent with equals.
        return abbreviation != null ? abbreviation.hashCode() : 0;
    }

    /**
     * The display name, as shown by the language chooser.
     */
    @Override
    public String toString() {
        return name;
    }
}
