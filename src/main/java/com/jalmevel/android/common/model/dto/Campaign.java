/*
 * Models one loyalty campaign as a data holder that Android can pass between components as a
 * Parcel. Scalar fields, dates, an image, a parent program and many lists of offers, rules, events
 * and tiers are written by writeToParcel and read back by the Parcel constructor in the same
 * order, so those two methods must change together. Beyond plain getters, a few methods derive
 * views: merchant items are split by point value, the referral event is looked up by tier, and the
 * cashback rule with the highest transaction percentage is picked by sorting the stored list.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.CashbackRule;
import com.jalmevel.android.common.model.PointsRule;
import com.jalmevel.android.common.model.ProgramEvent;
import com.jalmevel.android.common.model.ProgramType;
import com.jalmevel.android.common.util.Is;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Campaign implements Parcelable {
    private static final String LOG_TAG = Campaign.class.getSimpleName();

    private long id;
    private String name;
    private String description;
    private boolean enabled;
    private String businessName;
    /**
     * The lists start empty here because the Parcel constructor appends into them with readList
     * rather than assigning new ones; the public constructor replaces them with the caller's
     * lists.
     */
    private List<Reward> rewards = new ArrayList<>();
    private List<Discount> discounts = new ArrayList<>();
    private List<VoucherTemplate> voucherTemplates = new ArrayList<>();
    private List<DonationItem> donationItems = new ArrayList<>();
    private List<PointsRule> pointsRuleList = new ArrayList<>();
    private ProgramType programType;
    private String currency;
    private Date created;
    private Date activeFrom;
    private Date activeTo;
    private JalmevelImage image;
    private Program parentProgram;
    private List<ProgramEvent> events = new ArrayList<>();
    private String referralQRCode;
    private List<CashbackRule> cashbackRuleList = new ArrayList<>();
    private List<Tier> tiers = new ArrayList<>();
    private List<MerchantItem> merchantItems = new ArrayList<>();

    /**
     * Stores each argument as given, lists included, so the campaign and the caller share the same
     * list objects and later changes on either side show through.
     */
    public Campaign(long id, String name, String description, boolean enabled, String businessName,
                    List<Reward> rewards, List<Discount> discounts, List<VoucherTemplate> voucherTemplates,
                    List<MerchantItem> merchantItems, List<DonationItem> donationItems, List<PointsRule> pointsRuleList,
                    ProgramType programType, String currency, Date created, Date activeFrom, Date activeTo,
                    JalmevelImage image, Program parentProgram, List<ProgramEvent> events, String referralQRCode,
                    List<CashbackRule> cashbackRuleList, List<Tier> tiers) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.businessName = businessName;
        this.rewards = rewards;
        this.discounts = discounts;
        this.voucherTemplates = voucherTemplates;
        this.merchantItems = merchantItems;
        this.donationItems = donationItems;
        this.pointsRuleList = pointsRuleList;
        this.programType = programType;
        this.currency = currency;
        this.created = created;
        this.activeFrom = activeFrom;
        this.activeTo = activeTo;
        this.image = image;
        this.parentProgram = parentProgram;
        this.events = events;
        this.referralQRCode = referralQRCode;
        this.cashbackRuleList = cashbackRuleList;
        this.tiers = tiers;
    }

    /**
     * Rebuilds a campaign written by writeToParcel; each read must match the type and position of
     * its write, since a Parcel carries no field names. Dates come back from their millisecond
     * values, and programType is restored through Java serialization.
     */
    protected Campaign(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        enabled = in.readByte() != 0;
        businessName = in.readString();
        // Each list's class loader is passed so the classes of its elements can be found while
        // reading.
        in.readList(rewards, Reward.class.getClassLoader());
        in.readList(discounts, Discount.class.getClassLoader());
        in.readList(voucherTemplates, VoucherTemplate.class.getClassLoader());
        in.readList(merchantItems, MerchantItem.class.getClassLoader());
        in.readList(donationItems, DonationItem.class.getClassLoader());
        in.readList(pointsRuleList, PointsRule.class.getClassLoader());
        programType = (ProgramType) in.readSerializable();
        currency = in.readString();
        created = new Date(in.readLong());
        activeFrom = new Date(in.readLong());
        activeTo = new Date(in.readLong());
        image = in.readParcelable(JalmevelImage.class.getClassLoader());
        parentProgram = in.readParcelable(Program.class.getClassLoader());
        in.readList(events, ProgramEvent.class.getClassLoader());
        referralQRCode = in.readString();
        in.readList(cashbackRuleList, CashbackRule.class.getClassLoader());
        in.readList(tiers, Tier.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, so a new field must be added
     * at the same position in both. The three dates are written as millisecond values, so created,
     * activeFrom and activeTo must be set before a campaign is parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(businessName);
        dest.writeList(rewards);
        dest.writeList(discounts);
        dest.writeList(voucherTemplates);
        dest.writeList(merchantItems);
        dest.writeList(donationItems);
        dest.writeList(pointsRuleList);
        dest.writeSerializable(programType);
        dest.writeString(currency);
        dest.writeLong(created.getTime());
        dest.writeLong(activeFrom.getTime());
        dest.writeLong(activeTo.getTime());
        dest.writeParcelable(image, flags);
        dest.writeParcelable(parentProgram, flags);
        dest.writeList(events);
        dest.writeString(referralQRCode);
        dest.writeList(cashbackRuleList);
        dest.writeList(tiers);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getBusinessName() {
        return businessName;
    }

    public List<Reward> getRewards() {
        return rewards;
    }

    public List<Discount> getDiscounts() {
        return discounts;
    }

    public List<VoucherTemplate> getVoucherTemplates() {
        return voucherTemplates;
    }

    public List<MerchantItem> getMerchantItems() {
        return merchantItems;
    }

    /**
     * Builds a new list of the merchant items that carry a positive point value and leaves the
     * stored list untouched. For items with points 0, 30 and 50 it returns the last two.
     */
    public List<MerchantItem> getPromoItems() {
        List<MerchantItem> promoItems = new ArrayList<>();
        for (MerchantItem merchantItem : merchantItems) {
            if (merchantItem.getPoints() > 0) {
                promoItems.add(merchantItem);
            }
        }
        return promoItems;
    }

    /**
     * Counterpart of getPromoItems for items whose point value is exactly zero; with points 0, 30
     * and 50 only the first is returned. An item with a negative point value falls into neither
     * list.
     */
    public List<MerchantItem> getProducts() {
        List<MerchantItem> products = new ArrayList<>();
        for (MerchantItem merchantItem : merchantItems) {
            if (merchantItem.getPoints() == 0) {
                products.add(merchantItem);
            }
        }
        return products;
    }

    public List<DonationItem> getDonationItems() {
        return donationItems;
    }

    public List<PointsRule> getPointsRuleList() {
        return pointsRuleList;
    }

    public ProgramType getProgramType() {
        return programType;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getCreated() {
        return created;
    }

    public Date getActiveFrom() {
        return activeFrom;
    }

    public Date getActiveTo() {
        return activeTo;
    }

    public JalmevelImage getImage() {
        return image;
    }

    public Program getParentProgram() {
        return parentProgram;
    }

    public List<Tier> getTiers() {
        return tiers;
    }

    public List<ProgramEvent> getEvents() {
        return events;
    }

    public String getReferralCode() {
        return referralQRCode;
    }

    /**
     * Scans events in list order and returns the first REFERRAL event. When a tier is given, that
     * event's tier must also have the same level; a null tier accepts the first referral event of
     * any tier. Returns null when nothing matches.
     */
    public ProgramEvent getReferralEvent(Tier tier) {
        ProgramEvent referralEvent = null;
        for (ProgramEvent event : events) {
            if (event.getType() == ProgramEvent.Type.REFERRAL) {
                if (tier == null || event.getTier().getLevel() == tier.getLevel()) {
                    referralEvent = event;
                    break;
                }
            }
        }
        return referralEvent;

    }

    public List<CashbackRule> getCashbackRuleList() {
        return cashbackRuleList;
    }

    /**
     * Sorts cashbackRuleList in place from highest to lowest transaction percentage, with null
     * entries last, and returns the first entry, or null when Is.empty reports the list empty.
     * Because the sort reorders the stored list, the order seen through getCashbackRuleList
     * changes too. For percentages 2.5, 5 and 1 the list becomes 5, 2.5, 1 and the rule with 5 is
     * returned.
     */
    public CashbackRule getBiggestCashbackRule() {
        CashbackRule biggestCashbackRule = null;
        if (!Is.empty(cashbackRuleList)) {
            Collections.sort(cashbackRuleList, new Comparator<CashbackRule>() {
                @Override
                public int compare(CashbackRule lhs, CashbackRule rhs) {
                    if (lhs == null && rhs == null) {
                        return 0;
                    } else if (lhs == null) {
                        return 1;
                    } else if (rhs == null) {
                        return -1;
                    } else {
                        // Subtracting lhs from rhs gives descending order. Math.signum keeps
                        // fractional differences: with lhs 3 and rhs 2.5 the difference is -0.5,
                        // and signum gives -1, which places 3 first. A plain int cast would give 0
                        // and treat the two rules as equal.
                        return (int) Math.signum(rhs.getTransactionPercentage() - lhs.getTransactionPercentage());
                    }
                }
            });
            biggestCashbackRule = cashbackRuleList.get(0);
        }
        return biggestCashbackRule;
    }

    @Override
    public String toString() {
        return "Campaign{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", enabled=" + enabled +
                ", businessName='" + businessName + '\'' +
                ", rewards=" + rewards +
                ", discounts=" + discounts +
                ", voucherTemplates=" + voucherTemplates +
                ", donationItems=" + donationItems +
                ", pointsRuleList=" + pointsRuleList +
                ", programType=" + programType +
                ", currency='" + currency + '\'' +
                ", created=" + created +
                ", activeFrom=" + activeFrom +
                ", activeTo=" + activeTo +
                ", image=" + image +
                ", parentProgram=" + parentProgram +
                ", events=" + events +
                ", referralQRCode='" + referralQRCode + '\'' +
                ", cashbackRuleList=" + cashbackRuleList +
                ", tiers=" + tiers +
                ", merchantItems=" + merchantItems +
                '}';
    }

    /**
     * Android looks up this static CREATOR field to rebuild campaigns from a Parcel and to
     * allocate typed arrays of them.
     */
    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };
}
