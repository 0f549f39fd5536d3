/*
 * Models a customer's profile (identity, contact and address data, flags, linked cards, tier,
 * survey answers and program points) and moves it between Android components as a Parcel. Several
 * constructors build partial or full profiles, and the full one chains to the profile-only one. A
 * copy constructor and update() take every field from another instance. writeToParcel and the
 * Parcel constructor must keep the same field order, with gender sent as its string form. The
 * custom field answers live in a map this object owns and fills with putAll, so incoming answers
 * are merged rather than replaced.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.Gender;
import com.jalmevel.android.common.util.Is;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CustomerDetails implements Parcelable {

    public static final int INVALID_ID = -1;
    public static final int INVALID_FAMILY_SIZE = -1;

    private long id;

    private String name;

    private Gender gender;

    private String[] scanCards;

    private boolean confirmed;

    private String country;

    private String city;

    private String district;

    private String state;

    private String address;

    private String zip;

    private int children;

    private String email;

    private String phone;

    private String level;

    private boolean blocked;

    private boolean hasFacebook;

    private boolean hasGoogle;

    private boolean hasPush;

    private String pin;

    private Date created;

    private Date birthdate;

    private Tier tier;

    private int familySize;

    private int annualIncomeIntervalId;

    private int shoppingFrequencyId;

    /**
     * Maps a custom field id to the chosen option id. The map is created here and is only ever
     * filled with putAll or readMap, never reassigned.
     */
    private Map<Integer, Integer> customFieldIdChoiceIdPairs = new HashMap<>();

    private int currentProgramPoints;

    /**
     * Leaves every field at its default: id 0, null strings and dates, and an empty custom-field
     * map.
     */
    public CustomerDetails() {
    }

    public CustomerDetails(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds a profile from personal and survey fields only; id, cards, flags, tier and points
     * keep their defaults, so id stays 0. The answers are copied entry by entry into this object's
     * own map, so later edits to the caller's map do not show here. A null map makes putAll throw
     * NullPointerException.
     */
    public CustomerDetails(String name, Gender gender, String country, String city, String state, String address, String zip, String email, String phone, Date birthdate, int familySize, int annualIncomeIntervalId, int shoppingFrequencyId, Map<Integer, Integer> customFieldIdChoiceIdPairs) {
        this.name = name;
        this.gender = gender;
        this.country = country;
        this.city = city;
        this.state = state;
        this.address = address;
        this.zip = zip;
        this.email = email;
        this.phone = phone;
        this.birthdate = birthdate;
        this.familySize = familySize;
        this.annualIncomeIntervalId = annualIncomeIntervalId;
        this.shoppingFrequencyId = shoppingFrequencyId;
        this.customFieldIdChoiceIdPairs.putAll(customFieldIdChoiceIdPairs);
    }

    /**
     * Runs the profile constructor first, which also copies the custom-field map, then sets the
     * remaining fields.
     */
    public CustomerDetails(long id, String name, Gender gender, String[] scanCards, boolean confirmed
            , String country, String city, String district, String state, String address, String zip
            , int children, String email, String phone, String level, boolean blocked, boolean hasFacebook
            , boolean hasGoogle, boolean hasPush, String pin, Date created, Date birthdate, int familySize
            , int annualIncomeIntervalId, int shoppingFrequencyId, Tier tier, Map<Integer, Integer> customFieldIdChoiceIdPairs, int currentProgramPoints) {
        this(name, gender, country, city, state, address, zip, email, phone, birthdate, familySize, annualIncomeIntervalId, shoppingFrequencyId, customFieldIdChoiceIdPairs);
        this.id = id;
        this.scanCards = scanCards;
        this.confirmed = confirmed;
        this.district = district;
        this.children = children;
        this.level = level;
        this.blocked = blocked;
        this.hasFacebook = hasFacebook;
        this.hasGoogle = hasGoogle;
        this.hasPush = hasPush;
        this.pin = pin;
        this.created = created;
        this.tier = tier;
        this.currentProgramPoints = currentProgramPoints;
    }

    /**
     * Copies through the getters into the full constructor. Scalars and strings are duplicated and
     * the custom-field map is copied entry by entry, but the scanCards array, the tier and the
     * Date objects are shared with source.
     */
    public CustomerDetails(CustomerDetails source) {
        this(source.getId(), source.getName(), source.getGender(), source.getScanCards(),
                source.isConfirmed(), source.getCountry(), source.getCity(), source.getDistrict(),
                source.getState(), source.getAddress(), source.getZip(), source.getChildren(),
                source.getEmail(), source.getPhone(), source.getLevel(), source.isBlocked(),
                source.isHasFacebook(), source.isHasGoogle(), source.isHasPush(), source.getPin(),
                source.getCreated(), source.getBirthdate(), source.getFamilySize(),
                source.getAnnualIncomeIntervalId(), source.getShoppingFrequencyId(),
                source.getTier(), source.getCustomFieldIdChoiceIdPairs(),
                source.getCurrentProgramPoints());
    }

    /**
     * Overwrites every field with source's value but merges the custom-field map, so entries found
     * only in this object survive. With this map {1=2, 3=4} and source map {1=5}, the result is
     * {1=5, 3=4}. Arrays, dates and the tier are taken by reference.
     */
    public void update(CustomerDetails source) {
        id = source.id;
        scanCards = source.scanCards;
        confirmed = source.confirmed;
        children = source.children;
        level = source.level;
        blocked = source.blocked;
        hasFacebook = source.hasFacebook;
        hasGoogle = source.hasGoogle;
        hasPush = source.hasPush;
        pin = source.pin;
        created = source.created;
        tier = source.tier;
        name = source.name;
        gender = source.gender;
        country = source.country;
        city = source.city;
        district = source.district;
        state = source.state;
        address = source.address;
        zip = source.zip;
        email = source.email;
        phone = source.phone;
        birthdate = source.birthdate;
        familySize = source.familySize;
        annualIncomeIntervalId = source.annualIncomeIntervalId;
        shoppingFrequencyId = source.shoppingFrequencyId;
        customFieldIdChoiceIdPairs.putAll(source.customFieldIdChoiceIdPairs);
        currentProgramPoints = source.getCurrentProgramPoints();
    }

    /**
     * Reads the fields in writeToParcel's order. Gender is rebuilt from its string form by
     * Gender.getByString, and readMap fills the map created at declaration in place.
     */
    protected CustomerDetails(Parcel in) {
        id = in.readLong();
        name = in.readString();
        gender = Gender.getByString(in.readString());
        scanCards = in.createStringArray();
        confirmed = in.readByte() != 0;
        country = in.readString();
        city = in.readString();
        district = in.readString();
        state = in.readString();
        address = in.readString();
        zip = in.readString();
        children = in.readInt();
        email = in.readString();
        phone = in.readString();
        level = in.readString();
        blocked = in.readByte() != 0;
        hasFacebook = in.readByte() != 0;
        hasGoogle = in.readByte() != 0;
        hasPush = in.readByte() != 0;
        pin = in.readString();
        // -1 marks a missing date
        long millis = in.readLong();
        created = millis == -1 ? null : new Date(millis);
        millis = in.readLong();
        birthdate = millis == -1 ? null : new Date(millis);
        tier = in.readParcelable(Tier.class.getClassLoader());
        familySize = in.readInt();
        annualIncomeIntervalId = in.readInt();
        shoppingFrequencyId = in.readInt();
        in.readMap(customFieldIdChoiceIdPairs, Integer.class.getClassLoader());
        currentProgramPoints = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        // A null gender is written as a null string, which keeps the field's position for the
        // reader.
        dest.writeString(gender != null ? gender.toString() : null);
        dest.writeStringArray(scanCards);
        dest.writeByte((byte) (confirmed ? 1 : 0));
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(state);
        dest.writeString(address);
        dest.writeString(zip);
        dest.writeInt(children);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(level);
        dest.writeByte((byte) (blocked ? 1 : 0));
        dest.writeByte((byte) (hasFacebook ? 1 : 0));
        dest.writeByte((byte) (hasGoogle ? 1 : 0));
        dest.writeByte((byte) (hasPush ? 1 : 0));
        dest.writeString(pin);
        dest.writeLong(created == null ? -1 : created.getTime());
        dest.writeLong(birthdate == null ? -1 : birthdate.getTime());
        // writeParcelable also accepts a null tier, and the reader gets it back as null.
        dest.writeParcelable(tier, flags);
        dest.writeInt(familySize);
        dest.writeInt(annualIncomeIntervalId);
        dest.writeInt(shoppingFrequencyId);
        dest.writeMap(customFieldIdChoiceIdPairs);
        dest.writeInt(currentProgramPoints);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Gender getGender() {
        return gender;
    }

    public String[] getScanCards() {
        return scanCards;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getState() {
        return state;
    }

    public String getAddress() {
        return address;
    }

    public String getZip() {
        return zip;
    }

    public int getChildren() {
        return children;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getLevel() {
        return level;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isHasFacebook() {
        return hasFacebook;
    }

    public boolean isHasGoogle() {
        return hasGoogle;
    }

    public boolean isHasPush() {
        return hasPush;
    }

    public String getPin() {
        return pin;
    }

    public Date getCreated() {
        return created;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    /**
     * Returns the int field boxed as an Integer, so the result is never null; the same holds for
     * the two getters below.
     */
    public Integer getFamilySize() {
        return familySize;
    }

    public Integer getAnnualIncomeIntervalId() {
        return annualIncomeIntervalId;
    }

    public Integer getShoppingFrequencyId() {
        return shoppingFrequencyId;
    }

    public Map<Integer, Integer> getCustomFieldIdChoiceIdPairs() {
        return customFieldIdChoiceIdPairs;
    }

    public Tier getTier() {
        return tier;
    }

    /**
     * True only when all six address parts are empty according to Is.empty. A profile with only a
     * zip code set returns false.
     */
    public boolean isEmptyAddress() {
        return Is.empty(country)
                && Is.empty(city)
                && Is.empty(district)
                && Is.empty(state)
                && Is.empty(address)
                && Is.empty(zip);
    }

    public int getCurrentProgramPoints() {
        return currentProgramPoints;
    }

    /**
     * Android uses this CREATOR to rebuild customer details from a Parcel and to allocate arrays
     * of them.
     */
    public static final Creator<CustomerDetails> CREATOR = new Creator<CustomerDetails>() {
        @Override
        public CustomerDetails createFromParcel(Parcel in) {
            return new CustomerDetails(in);
        }

        @Override
        public CustomerDetails[] newArray(int size) {
            return new CustomerDetails[size];
        }
    };

    /**
     * Prints scanCards through Arrays.toString, so the card values appear instead of the array's
     * identity hash.
     */
    @Override
    public String toString() {
        return "CustomerDetails{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", gender=" + gender +
                ", scanCards=" + Arrays.toString(scanCards) +
                ", confirmed=" + confirmed +
                ", country='" + country + '\'' +
                ", city='" + city + '\'' +
                ", district='" + district + '\'' +
                ", state='" + state + '\'' +
                ", address='" + address + '\'' +
                ", zip='" + zip + '\'' +
                ", children=" + children +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", level='" + level + '\'' +
                ", blocked=" + blocked +
                ", hasFacebook=" + hasFacebook +
                ", hasGoogle=" + hasGoogle +
                ", hasPush=" + hasPush +
                ", pin='" + pin + '\'' +
                ", created=" + created +
                ", birthdate=" + birthdate +
                ", tier=" + tier +
                ", familySize=" + familySize +
                ", annualIncomeIntervalId=" + annualIncomeIntervalId +
                ", shoppingFrequencyId=" + shoppingFrequencyId +
                ", customFieldIdChoiceIdPairs=" + customFieldIdChoiceIdPairs +
                '}';
    }

}
