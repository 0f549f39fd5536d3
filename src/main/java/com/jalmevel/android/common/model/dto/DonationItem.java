/*
 * Holds one donation item and makes it Parcelable: its names and description, a points value,
 * images, the texts used to confirm and thank, and data for sharing on Facebook. Three getters
 * take an isJavascriptView flag, and when it is set they return the text with each single quote
 * doubled. When the flag is not set they return the stored text. The Parcel constructor and
 * writeToParcel keep one field order, which differs from the constructor's parameter order.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.util.Is;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity which represents a donation item.
 */
public class DonationItem implements Parcelable
{
    // Class Properties
    // -------------------------------------------------------------------------------------------
    public static final Creator<DonationItem> CREATOR = new Creator<DonationItem>()
            {
                @Override
                public DonationItem createFromParcel(Parcel in) {
                    return new DonationItem(in);
                }

                @Override
                public DonationItem[] newArray(int size) {
                    return new DonationItem[size];
                }
            };

    // Properties
    // -------------------------------------------------------------------------------------------
    private long id;
    private String name;
    private String title;
    private String description;
    private int points;
    /**
     * Initialized so the Parcel constructor's readList has a list to append to; the public
     * constructor replaces it with the caller's list by reference.
     */
    private List<JalmevelImage> images = new ArrayList<>();
    private String confirmationMessage;
    private String thankYouTitle;
    private String thankYouMessage;
    private JalmevelImage facebookShareImage;
    private String facebookShareTitle;
    private String facebookShareDescription;
    private String facebookShareUrl;

    /**
     * Constructor.
     */
    public DonationItem(long id, String name, String title, String description, int points,
                        List<JalmevelImage> images, String confirmationMessage, String thankYouTitle, String thankYouMessage, JalmevelImage facebookShareImage,
                        String facebookShareTitle, String facebookShareDescription, String facebookShareUrl)
    {
        // All thirteen arguments are stored as passed with no checks; the assignment order here
        // has no effect.
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.points = points;
        this.images = images;
        this.thankYouTitle = thankYouTitle;
        this.facebookShareImage = facebookShareImage;
        this.confirmationMessage = confirmationMessage;
        this.thankYouMessage = thankYouMessage;

        this.facebookShareTitle = facebookShareTitle;
        this.facebookShareDescription = facebookShareDescription;
        this.facebookShareUrl = facebookShareUrl;

    }

    /**
     * Reads back in writeToParcel's order, where facebookShareImage comes right after images
     * rather than late as in the constructor; the two methods must change together.
     */
    protected DonationItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        title = in.readString();
        description = in.readString();
        points = in.readInt();
        in.readList(images, JalmevelImage.class.getClassLoader());
        // readParcelable needs JalmevelImage's class loader to find its CREATOR; a null written by
        // writeParcelable reads back as null.
        facebookShareImage = in.readParcelable(JalmevelImage.class.getClassLoader());
        confirmationMessage = in.readString();
        thankYouTitle = in.readString();
        thankYouMessage = in.readString();
        facebookShareTitle = in.readString();
        facebookShareDescription = in.readString();
        facebookShareUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(points);
        // writeList writes each JalmevelImage element as a Parcelable, and readList reads it back
        // using the same class loader.
        dest.writeList(images);
        dest.writeParcelable(facebookShareImage, flags);
        dest.writeString(confirmationMessage);
        dest.writeString(thankYouTitle);
        dest.writeString(thankYouMessage);
        dest.writeString(facebookShareTitle);
        dest.writeString(facebookShareDescription);
        dest.writeString(facebookShareUrl);
    }

    // Getters
    // -------------------------------------------------------------------------------------------

    /**
     * @return id.
     */
    public long getId() {
        return id;
    }

    /**
     * @return name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return description.
     */
    public String getDescription(boolean isJavascriptView)
    {
        // The text changes only when the flag is true and Is.empty(description) is false:
        // replaceAll with the pattern ' turns "Tom's" into "Tom''s". Otherwise the stored value,
        // possibly null, is returned unchanged.
        if (!Is.empty(description) && isJavascriptView)
        {
            //Double single quotes
            return description.replaceAll("'", "''");
        }

        return description;
    }

    /**
     * @return points.
     */
    public int getPoints() {
        return points;
    }

    /**
     * @return images.
     */
    public List<JalmevelImage> getImages()
    {
        // Returns the stored list itself, not a copy.
        return images;
    }

    /**
     * @return confirmationMessage
     */
    public String getConfirmationMessage(boolean isJavascriptView)
    {
        // Same rule as getDescription: with the flag set, "It's done" becomes "It''s done".
        if (!Is.empty(confirmationMessage) && isJavascriptView)
        {
            //Double single quotes
            return confirmationMessage.replaceAll("'", "''");
        }

        return confirmationMessage;
    }

    public String getThankYouTitle() {
        return thankYouTitle;
    }

    /**
     * @return thankYouMessage
     */
    public String getThankYouMessage(boolean isJavascriptView)
    {
        // Same quote doubling as the other flagged getters; getThankYouTitle takes no flag and is
        // never altered.
        if (!Is.empty(thankYouMessage) && isJavascriptView)
        {
            //Double single quotes
            return thankYouMessage.replaceAll("'", "''");
        }

        return thankYouMessage;
    }

    public JalmevelImage getFacebookShareImage()
    {
        return facebookShareImage;
    }

    public String getFacebookShareTitle()
    {
        return facebookShareTitle;
    }

    public String getFacebookShareDescription()
    {
        return facebookShareDescription;
    }

    public String getFacebookShareUrl()
    {
        return facebookShareUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The only setter; title takes no part in the quote doubling.
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
