/*
 * Holds one deal of a business venue, with its id, name, active period and image, and makes it
 * Parcelable. Identity rests on the id alone: equals and hashCode ignore every other field. As a
 * result, two deals with the same id match in sets and maps, even after the venue has been
 * replaced through setBusinessVenue.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class HotDeal implements Parcelable {
    // Class Properties
    // -------------------------------------------------------------------------------------------
    public static final Creator<HotDeal> CREATOR = new Creator<HotDeal>()
    {
        @Override
        public HotDeal createFromParcel(Parcel in) {return new HotDeal(in);}

        @Override
        public HotDeal[] newArray(int size) {return new HotDeal[size];}
    };

    // Properties
    // -------------------------------------------------------------------------------------------
    /**
     * ID акции.
     */
    private long id;

    /**
     * Имя акции.
     */
    private String name;

    /**
     * заведение, которому принадлежит акция.
     */
    private BusinessVenue venue;

    /**
     * время, когда акция заканчивается.
     */
    private Date activeTo;

    /**
     * время, когда акция начнется.
     */
    private Date activeFrom;

    /**
     * фотография акции.
     */
    private JalmevelImage image;

    // Constructors
    // -------------------------------------------------------------------------------------------
    public HotDeal(long id, String name, BusinessVenue venue, Date activeTo, Date activeFrom, JalmevelImage image)
    {
        // The constructor takes activeTo before activeFrom, both Dates, so swapping them compiles
        // unnoticed.
        this.id = id;
        this.name = name;
        this.venue = venue;
        this.activeTo = activeTo;
        this.activeFrom = activeFrom;
        this.image = image;
    }

    /**
     * Reading mirrors writeToParcel: id, name, activeTo, activeFrom, venue, image; the dates come
     * back from epoch milliseconds.
     */
    protected HotDeal(Parcel in) {
        id = in.readLong();
        name = in.readString();
        activeTo = new Date(in.readLong());
        activeFrom = new Date(in.readLong());
        venue = in.readParcelable(BusinessVenue.class.getClassLoader());
        image = in.readParcelable(JalmevelImage.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        // Both dates are written through getTime(), so they must be set before writing.
        dest.writeLong(activeTo.getTime());
        dest.writeLong(activeFrom.getTime());
        dest.writeParcelable(venue, flags);
        dest.writeParcelable(image, flags);
    }

    /**
     * @return ID акции.
     */
    public long getId()
    {return id;}

    /**
     * @return Имя акции.
     */
    public String getName()
    {return name;}

    /**
     * @return заведение, которому принадлежит акция.
     */
    public BusinessVenue getBusinessVenue()
    {return venue;}

    /**
     * Replaces only the venue; identity stays on id.
     */
    public void setBusinessVenue(BusinessVenue venue)
    {
        this.venue = venue;
    }

    /**
     * @return время окончания акции.
     */
    public Date getActiveTo()
    {return activeTo;}

    /**
     * @return время начала акции.
     */
    public Date getActiveFrom()
    {return activeFrom;}

    /**
     * @return фотография акции.
     */
    public JalmevelImage getImage()
    {return image;}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass means a subclass instance never equals a HotDeal, even with the
        // same id.
        if (o == null || getClass() != o.getClass()) return false;

        HotDeal hotDeal = (HotDeal) o;

        // Equal ids decide equality, matching hashCode's use of id alone.
        return id == hotDeal.id;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its two halves: id 0x100000002 gives
        // 0x100000002 ^ 0x1 = 0x100000003, which casts to 3.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // The venue is left out of the text.
        return "HotDeal{" +
                "id=" + id +
                ", name='" + name +
                ", activeTo=" + activeTo +
                ", activeFrom=" + activeFrom +
                ", image=" + image +
                '}';
    }
}
