/*
 * Combines a business's details with one of its venues, its program, the customer's points there
 * and an invite link, and passes the whole as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, with ownersBusiness and inviteLink placed right
 * after the name, so both methods must change together. Accessors expose the fields. getImages and
 * getAddress reach into the Venue, so venue must be non-null when either is called.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.util.Is;

import java.util.ArrayList;
import java.util.List;

public class BusinessVenue implements Parcelable {
    private long id;
    private String businessName;
    private boolean hidePointRulesFromCustomer;
    private long categoryId;
    private String phone;
    /**
     * Initialized so that readList in the Parcel constructor has a list to append to; the main
     * constructor replaces it with whatever list it receives.
     */
    private ArrayList<Integer> additionalCategories = new ArrayList<>();
    private String website;
    private String facebook;
    private Venue venue;
    private JalmevelImage logo;
    private int customerPoints;
    private Program program;
    private int cashback;
    private boolean ownersBusiness;
    private String inviteLink;

    public BusinessVenue(long id, String businessName, boolean hidePointRulesFromCustomer, long categoryId, String phone, String website, String facebook,
                         Venue venue, JalmevelImage logo, int customerPoints, Program program, ArrayList<Integer> additionalCategories,
                         String inviteLink, boolean ownersBusiness) {
        this.id = id;
        this.businessName = businessName;
        this.categoryId = categoryId;
        this.phone = phone;
        this.website = website;
        this.facebook = facebook;
        this.venue = venue;
        this.logo = logo;
        this.customerPoints = customerPoints;
        this.program = program;
        this.additionalCategories = additionalCategories;
        this.hidePointRulesFromCustomer = hidePointRulesFromCustomer;
        this.ownersBusiness = ownersBusiness;
        this.inviteLink = inviteLink;
    }

    protected BusinessVenue(Parcel in) {
        id = in.readLong();
        businessName = in.readString();
        // Booleans travel as single bytes of 1 or 0; ownersBusiness tests == 1 and
        // hidePointRulesFromCustomer tests != 0, and both agree on those two values.
        ownersBusiness = in.readByte() == 1;
        inviteLink = in.readString();
        hidePointRulesFromCustomer = (in.readByte() != 0);
        categoryId = in.readLong();
        phone = in.readString();
        website = in.readString();
        facebook = in.readString();
        venue = in.readParcelable(Venue.class.getClassLoader());
        logo = in.readParcelable(JalmevelImage.class.getClassLoader());
        customerPoints = in.readInt();
        program = in.readParcelable(Program.class.getClassLoader());
        // Appends the stored integers into the list that the field initializer created.
        in.readList(this.additionalCategories, Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(businessName);
        parcel.writeByte((byte) (ownersBusiness ? 1 : 0));
        parcel.writeString(inviteLink);
        parcel.writeByte((byte) (hidePointRulesFromCustomer ? 1 : 0));
        parcel.writeLong(categoryId);
        parcel.writeString(phone);
        parcel.writeString(website);
        parcel.writeString(facebook);
        parcel.writeParcelable(venue, flags);
        parcel.writeParcelable(logo, flags);
        parcel.writeInt(customerPoints);
        parcel.writeParcelable(program, flags);
        parcel.writeList(additionalCategories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BusinessVenue> CREATOR = new Parcelable.Creator<BusinessVenue>() {
        public BusinessVenue createFromParcel(Parcel in) {
            return new BusinessVenue(in);
        }

        public BusinessVenue[] newArray(int size) {
            return new BusinessVenue[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getBusinessName() {
        return businessName;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getFacebook() {
        return facebook;
    }

    public Venue getVenue() {
        return venue;
    }

    public JalmevelImage getLogo() {
        return logo;
    }

    public int getCustomerPoints() {
        return customerPoints;
    }

    public void setCustomerPoints(int customerPoints) {
        this.customerPoints = customerPoints;
    }

    public Program getProgram() {
        return program;
    }

    /**
     * Delegates to the venue, so venue must be set before this is called.
     */
    public List<JalmevelImage> getImages() {
        return getVenue().getImages();
    }

    /**
     * Joins the non-empty street, city and country, inserting ", " only after a part already
     * added: street S, empty city and country C give "S, C"; three empty parts give "".
     */
    public String getAddress() {
        String address = "";

        if (!Is.empty(venue.getStreet())) {
            address += venue.getStreet();
        }

        if (!Is.empty(venue.getCity())) {
            if (!Is.empty(address)) {
                address += ", ";
            }
            address += venue.getCity();
        }

        if (!Is.empty(venue.getCountry())) {
            if (!Is.empty(address)) {
                address += ", ";
            }
            address += venue.getCountry();
        }

        return address;
    }

    public int getCashback() {
        return cashback;
    }

    @Override
    public String toString() {
        return "BusinessVenue{" +
                "id=" + id +
                ", businessName='" + businessName + '\'' +
                ", categoryId=" + categoryId +
                ", phone='" + phone + '\'' +
                ", website='" + website + '\'' +
                ", venue=" + venue +
                ", logo=" + logo +
                ", customerPoints=" + customerPoints +
                ", program=" + program +
                ", cashback=" + cashback +
                '}';
    }

    public ArrayList<Integer> getAdditionalCategories() {
        return additionalCategories;
    }

    public boolean hidePointRulesFromCustomer() {
        return hidePointRulesFromCustomer;
    }

    public String getInviteLink() {
        return inviteLink;
    }

    public boolean isOwnersBusiness() {
        return ownersBusiness;
    }
}
