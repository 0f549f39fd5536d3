/*
 * Carries a business profile and passes it between Android components as a Parcelable. The profile
 * holds contact details, logo and promo image, currency with its rates, settings, texts, user
 * counts, and the shopping-frequency and income-interval options. Objects are built either by the
 * all-fields constructor or by CREATOR from a Parcel, and the Parcel constructor must read each
 * field in the order writeToParcel writes it. Getters expose the fields, and areMaxUsersUnlimited
 * interprets the maxUsers sentinel.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.util.Is;

import java.util.ArrayList;
import java.util.List;

public class Business implements Parcelable {

    private long id;
    private String name;
    private long categoryId;
    private String phone;
    private String website;

    private NonStandardWidthImage logo;
    private String currency;
    /**
     * Starts as an empty list so that readList in the Parcel constructor has a list to fill, and
     * so that an empty argument in the main constructor still leaves a list.
     */
    private List<CurrencyRate> currencyRates = new ArrayList<>();
    private BusinessSettings businessSettings;

    private String overview;
    private String description;
    private int numUsers;
    private int maxUsers;

    private JalmevelImage promoImage;

    private List<ShoppingFrequency> shoppingFrequencies;
    private List<AnnualIncomeInterval> annualIncomeIntervals;

    public Business(long id, String name, long categoryId, String phone, String website, NonStandardWidthImage logo,
                    String currency, List<CurrencyRate> currencyRates, BusinessSettings businessSettings,
                    String overview, String description, int numUsers, int maxUsers, JalmevelImage promoImage,
                    List<ShoppingFrequency> shoppingFrequencies, List<AnnualIncomeInterval> annualIncomeIntervals) {

        this.id = id;
        this.name = name;
        this.categoryId = categoryId;
        this.phone = phone;
        this.website = website;
        this.logo = logo;
        this.currency = currency;
        // When Is.empty reports the given list as empty, the field keeps its own empty ArrayList
        // instead of taking the argument.
        if (!Is.empty(currencyRates))
            this.currencyRates = currencyRates;
        this.businessSettings = businessSettings;
        this.overview = overview;
        this.description = description;
        this.numUsers = numUsers;
        this.maxUsers = maxUsers;
        this.promoImage = promoImage;
        this.shoppingFrequencies = shoppingFrequencies;
        this.annualIncomeIntervals = annualIncomeIntervals;
    }

    protected Business(Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
        categoryId = parcel.readLong();
        phone = parcel.readString();
        website = parcel.readString();
        // The logo is written as a Parcelable and read back as NonStandardWidthImage. The class
        // loader passed here has to be able to resolve that class's Creator.
        logo = parcel.readParcelable(JalmevelImage.class.getClassLoader());
        currency = parcel.readString();
        // readList appends into the list already held by currencyRates, which the field
        // initializer creates before this constructor body runs.
        parcel.readList(currencyRates, CurrencyRate.class.getClassLoader());
        businessSettings = parcel.readParcelable(BusinessSettings.class.getClassLoader());
        overview = parcel.readString();
        description = parcel.readString();
        numUsers = parcel.readInt();
        maxUsers = parcel.readInt();
        promoImage = parcel.readParcelable(JalmevelImage.class.getClassLoader());
        // readArrayList builds new lists from what writeList stored; AnnualIncomeInterval elements
        // make the trip as Serializable objects.
        shoppingFrequencies = parcel.readArrayList(ShoppingFrequency.class.getClassLoader());
        annualIncomeIntervals = parcel.readArrayList(AnnualIncomeInterval.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeLong(categoryId);
        parcel.writeString(phone);
        parcel.writeString(website);
        parcel.writeParcelable(logo, flags);
        parcel.writeString(currency);
        parcel.writeList(currencyRates);
        parcel.writeParcelable(businessSettings, flags);
        parcel.writeString(overview);
        parcel.writeString(description);
        parcel.writeInt(numUsers);
        parcel.writeInt(maxUsers);
        parcel.writeParcelable(promoImage, flags);
        parcel.writeList(shoppingFrequencies);
        parcel.writeList(annualIncomeIntervals);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A maxUsers of -1 means the business has no user limit.
     */
    private static final int MAX_USERS_UNLIMITED = -1;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public NonStandardWidthImage getLogo() {
        return logo;
    }

    public String getCurrency() {
        return currency;
    }

    public List<CurrencyRate> getCurrencyRates() {
        return currencyRates;
    }

    public BusinessSettings getBusinessSettings() {
        return businessSettings;
    }

    public String getOverview() {
        return overview;
    }

    public String getDescription() {
        return description;
    }

    public int getNumUsers() {
        return numUsers;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public JalmevelImage getPromoImage() {
        return promoImage;
    }

    public List<ShoppingFrequency> getShoppingFrequencies() {
        return shoppingFrequencies;
    }

    public List<AnnualIncomeInterval> getAnnualIncomeIntervals() {
        return annualIncomeIntervals;
    }

    /**
     * True only for exactly -1; 0 or a positive maxUsers counts as a limit.
     */
    public boolean areMaxUsersUnlimited() {
        return maxUsers == MAX_USERS_UNLIMITED;
    }

    @Override
    public String toString() {
        // Prints only the id and name, for example "Id: 7, name: Cafe".
        return "Id: " + id + ", name: " + name;
    }

    public static final Parcelable.Creator<Business> CREATOR = new Parcelable.Creator<Business>() {
        public Business createFromParcel(Parcel in) {
            return new Business(in);
        }

        public Business[] newArray(int size) {
            return new Business[size];
        }
    };

}
