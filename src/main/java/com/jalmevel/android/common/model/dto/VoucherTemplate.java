/*
 * Holds one voucher offer as a wishlist entry: its cost in points and/or money, stock counts, QR
 * placement, program, image, tier, per-user limit and validity dates. Type and ProgramType travel
 * through parcels as string keys and become enum constants again on read, while image and tier are
 * nested Parcelables. Equality and hashing use only the id. The wishlist flag, the booked and free
 * counts and the customer points are the only fields with setters.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.ProgramType;
import com.jalmevel.android.common.model.WishlistEntry;

import java.util.Date;

public class VoucherTemplate implements WishlistEntry, Parcelable {

    private static final String LOG_TAG = "VoucherTemplate";

    private long id;
    private String name;
    private String description;
    private boolean enabled;
    private boolean isInWishlist;
    private int points;
    private int qrX;
    private int qrY;
    private long programId;
    private double amount;
    /**
     * A value of -1 marks unlimited stock; see isLimitless.
     */
    private int quantity;
    private int quantityUsed;
    private int quantityBooked;
    private int quantityFree;
    private long overriddenVoucherTemplateId;
    private ProgramType programType;
    private JalmevelImage image;
    private boolean valid;
    private Type type;
    private Date activeTo;
    private String businessCurrency;
    private int customerPointsInBusiness;
    private Tier tier;
    private int limitPerUser;
    private Date activeFrom;

    /**
     * In this parameter list quantityFree comes before quantityBooked, while parcels store booked
     * before free; callers must pass them in this constructor's order.
     */
    public VoucherTemplate(long id, String name, String description, boolean enabled, int points, int qrX, int qrY,
                           long programId, double amount, int quantity, int quantityUsed, int quantityFree, int quantityBooked,
                           long overriddenVoucherTemplateId, ProgramType programType, JalmevelImage image,
                           boolean valid, Type type, Date activeFrom, Date activeTo, boolean isInWishlist, String businessCurrency,
                           int customerPointsInBusiness, Tier tier, int limitPerUser) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.points = points;
        this.qrX = qrX;
        this.qrY = qrY;
        this.programId = programId;
        this.amount = amount;
        this.quantity = quantity;
        this.quantityUsed = quantityUsed;
        this.quantityFree = quantityFree;
        this.quantityBooked = quantityBooked;
        this.overriddenVoucherTemplateId = overriddenVoucherTemplateId;
        this.programType = programType;
        this.image = image;
        this.valid = valid;
        this.type = type;
        this.activeTo = activeTo;
        this.isInWishlist = isInWishlist;
        this.businessCurrency = businessCurrency;
        this.customerPointsInBusiness = customerPointsInBusiness;
        this.tier = tier;
        this.limitPerUser = limitPerUser;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected VoucherTemplate(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        enabled = in.readByte() != 0;
        points = in.readInt();
        qrX = in.readInt();
        qrY = in.readInt();
        programId = in.readLong();
        amount = in.readDouble();
        quantity = in.readInt();
        quantityUsed = in.readInt();
        quantityBooked = in.readInt();
        quantityFree = in.readInt();
        overriddenVoucherTemplateId = in.readLong();
        // The key written by writeToParcel is mapped back to a constant through
        // ProgramType.getByJsonKey.
        programType = ProgramType.getByJsonKey(in.readString());
        image = in.readParcelable(JalmevelImage.class.getClassLoader());
        valid = in.readByte() != 0;
        // Type.getByJsonKey returns null for a string that matches no constant, so an unknown key
        // yields a null type rather than an exception.
        type = Type.getByJsonKey(in.readString());
        // activeTo round-trips as epoch milliseconds, and a new Date is built from that count.
        activeTo = new Date(in.readLong());
        isInWishlist = in.readByte() != 0;
        businessCurrency = in.readString();
        customerPointsInBusiness = in.readInt();
        tier = in.readParcelable(Tier.class.getClassLoader());
        limitPerUser = in.readInt();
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
        dest.writeInt(points);
        dest.writeInt(qrX);
        dest.writeInt(qrY);
        dest.writeLong(programId);
        dest.writeDouble(amount);
        dest.writeInt(quantity);
        dest.writeInt(quantityUsed);
        dest.writeInt(quantityBooked);
        dest.writeInt(quantityFree);
        dest.writeLong(overriddenVoucherTemplateId);
        // programType may be null, so null is written in its place. type and activeTo below have
        // no such guard and must be non-null when writing.
        dest.writeString(programType != null ? programType.toString() : null);
        dest.writeParcelable(image, flags);
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeString(type.toString());
        dest.writeLong(activeTo.getTime());
        dest.writeByte((byte) (isInWishlist ? 1 : 0));
        dest.writeString(businessCurrency);
        dest.writeInt(customerPointsInBusiness);
        // Tier is written as a nested Parcelable with the same flags and read back with Tier's
        // class loader.
        dest.writeParcelable(tier, flags);
        dest.writeInt(limitPerUser);
    }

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
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPoints() {
        return points;
    }

    public int getQrX() {
        return qrX;
    }

    public int getQrY() {
        return qrY;
    }

    public long getProgramId() {
        return programId;
    }

    public double getAmount() {
        return amount;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getQuantityUsed() {
        return quantityUsed;
    }

    public int getQuantityBooked() {
        return quantityBooked;
    }

    /**
     * The booked and free counts can be replaced after construction; no check ties them to
     * quantity or quantityUsed.
     */
    public void setQuantityBooked(int quantityBooked) {
        this.quantityBooked = quantityBooked;
    }

    public int getQuantityFree() {
        return quantityFree;
    }

    public void setQuantityFree(int quantityFree) {
        this.quantityFree = quantityFree;
    }

    public long getOverriddenVoucherTemplateId() {
        return overriddenVoucherTemplateId;
    }

    public ProgramType getProgramType() {
        return programType;
    }

    public JalmevelImage getImage() {
        return image;
    }

    public boolean isValid() {
        return valid;
    }

    public Type getType() {
        return type;
    }

    public Date getActiveTo() {
        return activeTo;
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

    public void setCustomerPointsInBusiness(int customerPointsInBusiness) {
        this.customerPointsInBusiness = customerPointsInBusiness;
    }

    @Override
    public void setInWishlist(boolean inWishlist) {
        isInWishlist = inWishlist;
    }

    public boolean isLimitless() {
        // Compares only with the -1 sentinel, so any other negative quantity counts as limited.
        return this.quantity == -1;
    }

    public Tier getTier() {
        return tier;
    }

    public int getLimitPerUser() {
        return limitPerUser;
    }

    @Override
    public boolean equals(Object o) {
        // Two templates are equal when their ids match, whatever their other fields, so a copy
        // with changed counts or a changed wishlist flag is still found by contains or indexOf.
        return o instanceof VoucherTemplate && ((VoucherTemplate) o).getId() == this.id;
    }

    @Override
    public int hashCode() {
        // XOR of the id's high and low 32-bit halves, consistent with the id-only equals; id
        // 0x200000007 gives 2 ^ 7 = 5.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Returns the description rather than the name, or null if no description was set.
        return getDescription();
    }

    public static final Parcelable.Creator<VoucherTemplate> CREATOR = new Parcelable.Creator<VoucherTemplate>() {
        @Override
        public VoucherTemplate createFromParcel(Parcel in) {
            return new VoucherTemplate(in);
        }

        @Override
        public VoucherTemplate[] newArray(int size) {
            return new VoucherTemplate[size];
        }
    };

    /**
     * Each constant's string form equals its name; these strings are what writeToParcel stores and
     * what getByJsonKey matches.
     */
    public enum Type {

        POINTS("POINTS"),
        AMOUNT("AMOUNT"),
        FREE("FREE"),
        POINTS_AMOUNT("POINTS_AMOUNT");

        private String stringRepresentation;

        /**
         * Linear, case-sensitive search by string form; a null input or an unknown key such as
         * "points" returns null.
         */
        public static Type getByJsonKey(String jsonKey) {
            for (Type t : Type.values()) {
                if (t.toString().equals(jsonKey)) {
                    return t;
                }
            }
            return null;
        }

        Type(String stringRepresentation) {
            this.stringRepresentation = stringRepresentation;
        }

        @Override
        public String toString() {
            // Returns the stored string, and both writeToParcel and getByJsonKey rely on it for
            // the parcel round trip.
            return stringRepresentation;
        }
    }
}
