/*
 * Models one reward a customer can obtain: its points price, an optional mixed points-and-money
 * price, stock, validity window, tier, image and wishlist state, plus the customer's points in the
 * business. isAvailable and isRedeemable combine these fields to decide whether the reward can be
 * taken, and the mixed price replaces the plain points price when present. The Parcel constructor
 * and writeToParcel must keep one field order, which deepCopy also depends on. compareTo orders
 * rewards by points.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.jalmevel.android.common.model.WishlistEntry;

import java.util.Date;

/**
 * Class that represents reward.
 *
 */

public class Reward implements WishlistEntry, Parcelable, Comparable<Reward> {
    private int quantityFree;
    private long id;
    private String name;
    private int points;
    private int given;
    private boolean enabled;
    private Date activeFrom;
    private Date activeTo;
    private JalmevelImage image;
    private MixedPayment mixedPayment;
    private boolean isInWishlist;
    private boolean valid;
    private long programId;
    private Tier tier;
    private String businessCurrency;
    private int customerPointsInBusiness;
    private int barcodesLeft; // number of available barcodes

    /**
     * Always returns null, because a reward has no description text.
     */
    @Override
    public String getDescription() {
        return null;
    }

    /**
     * toString returns the stored JSON string, which here matches the constant name.
     */
    public enum ExchangeType {
        POINTS("POINTS"),
        POINTS_AMOUNT("POINTS_AMOUNT");


        private String jsonValue;

        ExchangeType(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        @Override
        public String toString() {
            return jsonValue;
        }
    }

    public Reward(
            long id,
            String name,
            int points,
            int quantityFree,
            boolean enabled,
            int given,
            boolean valid,
            Date activeFrom,
            Date activeTo,
            JalmevelImage image,
            MixedPayment mixedPayment,
            boolean isInWishlist,
            String businessCurrency,
            int customerPointsInBusiness,
            long programId,
            Tier tier,
            int barcodesLeft) {
        this.id = id;
        this.name = name;
        this.points = points;
        this.quantityFree = quantityFree;
        this.enabled = enabled;
        this.given = given;
        this.valid = valid;
        this.activeFrom = activeFrom;
        this.activeTo = activeTo;
        this.programId = programId;
        this.image = image;
        this.mixedPayment = mixedPayment;
        this.isInWishlist = isInWishlist;
        this.businessCurrency = businessCurrency;
        this.customerPointsInBusiness = customerPointsInBusiness;
        this.tier = tier;
        this.barcodesLeft = barcodesLeft;
    }


    protected Reward(Parcel in) {
        id = in.readLong();
        name = in.readString();
        points = in.readInt();
        quantityFree = in.readInt();
        // Booleans travel as single bytes; any non-zero byte reads as true.
        enabled = in.readByte() != 0;
        given = in.readInt();
        valid = in.readByte() != 0;
        // Every date comes back as a Date; a null that writeToParcel wrote as 0 is read back as
        // the epoch instant, not as null.
        activeFrom = new Date(in.readLong());
        activeTo = new Date(in.readLong());
        programId = in.readLong();
        image = in.readParcelable(JalmevelImage.class.getClassLoader());
        mixedPayment = in.readParcelable(MixedPayment.class.getClassLoader());
        isInWishlist = in.readByte() != 0;
        businessCurrency = in.readString();
        customerPointsInBusiness = in.readInt();
        tier = in.readParcelable(Tier.class.getClassLoader());
        barcodesLeft = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(points);
        dest.writeInt(quantityFree);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(given);
        dest.writeByte((byte) (valid ? 1 : 0));
        // A null date cannot be written as a time, so 0 is written in its place to keep the field
        // count and order intact.
        if (activeFrom != null) {
            dest.writeLong(activeFrom.getTime());
        } else {
            dest.writeLong(0);
        }
        if (activeTo != null) {
            dest.writeLong(activeTo.getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeLong(programId);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(mixedPayment, flags);
        dest.writeByte((byte) (isInWishlist ? 1 : 0));
        dest.writeString(businessCurrency);
        dest.writeInt(customerPointsInBusiness);
        dest.writeParcelable(tier, flags);
        dest.writeInt(barcodesLeft);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Round-trips through a fresh Parcel: write, rewind to position 0, read into a new Reward,
     * then recycle the parcel. The image, mixed payment and tier are rebuilt, so changing the copy
     * leaves this reward untouched, though its dates follow the Parcel constructor's read rule.
     */
    public Reward deepCopy() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Reward newReward = new Reward(parcel);
        parcel.recycle();
        return newReward;
    }

    public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel in) {
            return new Reward(in);
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

    //Getters
    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getPoints() {
        return points;
    }

    public int getQuantityFree() {
        return quantityFree;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getGiven() {
        return given;
    }

    public boolean isValid() {
        return valid;
    }

    public Date getActiveFrom() {
        return activeFrom;
    }

    public Date getActiveTo() {
        return activeTo;
    }

    public long getProgramId() {
        return programId;
    }

    public JalmevelImage getImage() {
        return image;
    }

    public MixedPayment getMixedPayment() {
        return mixedPayment;
    }

    @Override
    public boolean isInWishlist() {
        return isInWishlist;
    }

    public String getBusinessCurrency() {
        return businessCurrency;
    }

    public int getCustomerPointsInBusiness() {
        return customerPointsInBusiness;
    }

    @Override
    public void setInWishlist(boolean inWishlist) {
        this.isInWishlist = inWishlist;
    }

    public Tier getTier() {
        return tier;
    }

    public int getBarcodesLeft() {
        return barcodesLeft;
    }

    /**
     * True only when the reward is enabled and at least one unit is left; a quantity of 0 or below
     * makes it unavailable.
     */
    public boolean isAvailable() {
        return isEnabled() && getQuantityFree() > 0;
    }

    @Override
    public int compareTo(@NonNull Reward another) {
        // Orders by points in ascending order: 100 against 250 gives -150, so the 100-point reward
        // sorts first, and equal points give 0.
        return this.getPoints() - another.getPoints();
    }

    public void setQuantityFree(int quantityFree) {
        this.quantityFree = quantityFree;
    }

    @Override
    public String toString() {
        // Returns just the name, which can be null.
        return this.getName();
    }

    /**
     * Afterwards hasMixedPaymentType is false and isRedeemable falls back to the plain points
     * price.
     */
    public void removeMixedPayment() {
        this.mixedPayment = null;
    }

    public boolean hasMixedPaymentType() {
        return this.mixedPayment != null;
    }

    /**
     * Example: plain price 500, a mixed payment of 200 points, and a customer holding 300. The
     * required points are 200, so the result is true as long as the reward is enabled with stock
     * left. Without the mixed payment the required 500 exceeds 300 and the result is false. The
     * mixed payment's money amount is not checked here.
     */
    public boolean isRedeemable(int customerPoints) {
        int requiredPoints = hasMixedPaymentType() ? this.mixedPayment.getMixedPaymentPoints() : this.getPoints();
        return isAvailable() && requiredPoints <= customerPoints;
    }

}
