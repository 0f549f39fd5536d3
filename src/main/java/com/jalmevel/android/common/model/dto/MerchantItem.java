/*
 * Holds one merchant item of a loyalty program as a value that can be passed between Android
 * components as a Parcelable: its identifier, name, barcode, amount, points, optional active
 * window, tier, image and enabled flag. A Parcel carries no field names, so writeToParcel and the
 * Parcel constructor must write and read the same fields in the same order. CREATOR routes
 * unparcelling to that constructor. As a ProgramDetailsEntry the item reports its name as both the
 * name and the description.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.ProgramDetailsEntry;

import java.util.Date;

public class MerchantItem implements ProgramDetailsEntry, Parcelable {
    private long id;
    private String name;
    private String barcode;
    private double amount;
    private int points;
    /**
     * Start and end of the active window; either may be null, and the parcel code keeps a null as
     * null.
     */
    private Date activeFrom;
    private Date activeTo;
    private Tier tier;
    //Images
    private JalmevelImage image;
    //Booleans
    private boolean enabled;

    public MerchantItem(long id, String name, String barcode, double amount, int points, Date activeFrom, Date activeTo,
                        Tier tier, JalmevelImage image, boolean enabled) {
        this.id = id;
        this.name = name;
        this.barcode = barcode;
        this.amount = amount;
        this.points = points;
        this.activeFrom = activeFrom;
        this.activeTo = activeTo;
        this.tier = tier;
        this.image = image;
        this.enabled = enabled;
    }

    protected MerchantItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        barcode = in.readString();
        amount = in.readDouble();
        points = in.readInt();
        // 0 marks a date written as null, so it comes back as null.
        long millis = in.readLong();
        activeFrom = millis == 0 ? null : new Date(millis);
        millis = in.readLong();
        activeTo = millis == 0 ? null : new Date(millis);
        // Tier and image may be null; a null stored by writeParcelable reads back as null here, so
        // both survive the round trip.
        tier  = in.readParcelable(Tier.class.getClassLoader());
        image = in.readParcelable(JalmevelImage.class.getClassLoader());
        // The flag travels as an int, 1 for true and 0 for false; any other value read back counts
        // as false.
        enabled = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(barcode);
        dest.writeDouble(amount);
        dest.writeInt(points);
        // A null date is written as 0, the marker the Parcel constructor turns back into null.
        dest.writeLong(activeFrom == null ? 0 : activeFrom.getTime());
        dest.writeLong(activeTo == null ? 0 : activeTo.getTime());
        dest.writeParcelable(tier, flags);
        dest.writeParcelable(image, flags);
        dest.writeInt(enabled ? 1 : 0);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MerchantItem> CREATOR = new Creator<MerchantItem>() {
        @Override
        public MerchantItem createFromParcel(Parcel in) {
            return new MerchantItem(in);
        }

        @Override
        public MerchantItem[] newArray(int size) {
            return new MerchantItem[size];
        }
    };

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return name;
    }

    public String getBarcode() {
        return barcode;
    }

    public double getAmount() {
        return amount;
    }

    public int getPoints() {
        return points;
    }

    public Date getActiveFrom() {
        return activeFrom;
    }

    public Date getActiveTo() {
        return activeTo;
    }

    public Tier getTier() {
        return tier;
    }

    public JalmevelImage getImage() {
        return image;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "MerchantItem{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", barcode='" + barcode + '\'' +
                ", amount=" + amount +
                ", points=" + points +
                ", activeFrom=" + activeFrom +
                ", activeTo=" + activeTo +
                ", tier=" + tier +
                ", image=" + image +
                ", enabled=" + enabled +
                '}';
    }
}
