/*
 * Moves a venue's street, city, country and images between Android components through a Parcel.
 * The only constructor reads from a Parcel, so instances in this class come from CREATOR.
 * writeToParcel and that constructor must keep the same field order.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The place of a business venue: its address parts and images.
 */
public class Venue implements Parcelable {
    private String street;
    private String city;
    private String country;
    private List<JalmevelImage> images;

    /**
     * Reads fields in the same order writeToParcel writes them: street, city, country, images.
     */
    protected Venue(Parcel in) {
        street = in.readString();
        city = in.readString();
        country = in.readString();
        // Pairs with writeTypedList: the count is read first, then each image is built through
        // JalmevelImage.CREATOR. A list written as null comes back as null.
        images = in.createTypedArrayList(JalmevelImage.CREATOR);
    }

    public static final Creator<Venue> CREATOR = new Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel in) {
            return new Venue(in);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(country);
        // Each JalmevelImage is written with its own writeToParcel after the list size.
        dest.writeTypedList(images);
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public List<JalmevelImage> getImages() {
        return images;
    }

    @Override
    public String toString() {
        // Images are printed through the list's toString, and so through each image's toString.
        return "Venue{" +
                "street='" + street + '\'' +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", images=" + images +
                '}';
    }
}
