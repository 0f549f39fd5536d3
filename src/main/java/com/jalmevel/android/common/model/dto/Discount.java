/*
 * Holds one discount: its identity, flags, active period, ranges, the discount it overrides, its
 * currency and its tier, and makes it Parcelable so Android can pass it between components. The
 * Parcel constructor reads every field back in exactly the order writeToParcel writes it. The
 * overridden discount is written as a nested Discount, so a chain of overrides is serialized
 * recursively. Apart from the shared range list, the wishlist flag is the only state that changes
 * after construction, through setInWishlist from WishlistEntry.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.ProgramType;
import com.jalmevel.android.common.model.WishlistEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A DTO for a discount.
 */
public class Discount implements WishlistEntry, Parcelable
{
    // Class Properties
    // -------------------------------------------------------------------------------------------
    public static final Creator<Discount> CREATOR = new Creator<Discount>()
            {
                // Rebuilds a Discount through the protected Parcel constructor; Android calls this
                // when unparceling, including for the nested overriddenDiscount field.
                @Override
                public Discount createFromParcel(Parcel in)
                {return new Discount(in);}

                @Override
                public Discount[] newArray(int size)
                {return new Discount[size];}
            };

    // Private Properties
    // -------------------------------------------------------------------------------------------
    private long id;
    /**
     * This discount may hold its own overridden discount, so writing and reading recurse down the
     * chain.
     */
    private Discount overriddenDiscount;
    private long programId;
    private String name;
    private String description;
    private boolean enabled;
    private boolean valid;
    private ProgramType programType;
    /**
     * The initializer matters for the Parcel constructor, because readList appends into this list;
     * the public constructor replaces it with the caller's list.
     */
    private List<DiscountRange> discountRanges = new ArrayList<>();
    private Date activeFrom;
    private Date activeTo;
    private boolean isInWishlist;
    private String businessCurrency;
    private Tier tier;


    /**
     * Constructor.
     */
    public Discount(long id, String name, String description, boolean enabled, boolean valid,
                    ProgramType programType, Date activeFrom, Date activeTo,
                    Discount overriddenDiscount, List<DiscountRange> discountRanges,
                    boolean isInWishlist, String businessCurrency, long programId, Tier tier)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.valid = valid;
        this.programType = programType;
        this.programId = programId;

        this.activeFrom = activeFrom;
        this.activeTo = activeTo;

        this.overriddenDiscount = overriddenDiscount;
        // The caller's list is kept by reference, not copied, so later changes to it show through
        // getDiscountRanges.
        this.discountRanges = discountRanges;
        this.isInWishlist = isInWishlist;
        this.businessCurrency = businessCurrency;
        this.tier = tier;
    }

    /**
     * Must read fields in the same order and with the same types as writeToParcel writes them;
     * changing one method without the other shifts every later value.
     */
    protected Discount(Parcel in)
    {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        enabled = in.readByte() != 0;
        valid = in.readByte() != 0;
        // ProgramType is written with writeSerializable, so it must be read with readSerializable
        // and cast back.
        programType = (ProgramType) in.readSerializable();
        programId = in.readLong();
        overriddenDiscount = in.readParcelable(Discount.class.getClassLoader());
        in.readList(discountRanges, DiscountRange.class.getClassLoader());
        // Dates travel as epoch milliseconds, so after reading they are always non-null Date
        // objects.
        activeFrom = new Date(in.readLong());
        activeTo = new Date(in.readLong());
        isInWishlist = in.readByte() != 0;
        businessCurrency = in.readString();
        tier = in.readParcelable(Tier.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeSerializable(programType);
        dest.writeLong(programId);
        // writeParcelable records the nested object's class, which is why readParcelable needs
        // Discount's class loader on the reading side.
        dest.writeParcelable(overriddenDiscount, flags);
        dest.writeList(discountRanges);
        // Both dates are written through getTime(), so they must be set before writing.
        dest.writeLong(activeFrom.getTime());
        dest.writeLong(activeTo.getTime());
        dest.writeByte((byte) (isInWishlist ? 1 : 0));
        dest.writeString(businessCurrency);
        dest.writeParcelable(tier, flags);
    }

    // Getters
    // -------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public long getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isValid()
    {
        return valid;
    }

    public ProgramType getProgramType()
    {
        return programType;
    }

    public long getProgramId()
    {
        return programId;
    }

    public Date getActiveFrom()
    {
        return activeFrom;
    }

    public Date getActiveTo()
    {
        return activeTo;
    }

    /**
     * Скидка, которая была переопределена.
     */
    public Discount getOverriddenDiscount()
    {
        return overriddenDiscount;
    }

    /**
     * @return Список DiscountRange.
     */
    public List<DiscountRange> getDiscountRanges() {
        // Returns the stored list itself, so callers that modify it change this discount.
        return discountRanges;
    }

    /**
     * Checks if the Discount is wishlisted or not.
     */
    @Override
    public boolean isInWishlist()
    {return isInWishlist;}

    // Setters
    //--------------------------------------------------------------------------------------------

    public String getBusinessCurrency() {
        return businessCurrency;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInWishlist(boolean isInWishlist)
    {this.isInWishlist = isInWishlist;}

    public Tier getTier() {
        return tier;
    }

    // Overrides
    // -------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {return getName();}
}
