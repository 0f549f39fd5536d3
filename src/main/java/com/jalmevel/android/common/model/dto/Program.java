/*
 * Extends Campaign with program-level data: running campaigns, cashbacks, the reward payment type
 * and whether points are computed after discounts. Parcelling puts these fields after everything
 * Campaign writes, and the Parcel constructor reads them back in the same sequence after
 * super(in), so the two must change together. deepCopy reuses that path to build an independent
 * copy. The referral lookup searches the running campaigns before falling back to the program
 * itself.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.CashbackRule;
import com.jalmevel.android.common.model.PointsRule;
import com.jalmevel.android.common.model.ProgramEvent;
import com.jalmevel.android.common.model.ProgramType;
import com.jalmevel.android.common.model.RewardPaymentType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Program extends Campaign implements Parcelable{

    private static final String LOG_TAG = Program.class.getSimpleName();
    private boolean arePointsCalculatedAfterDiscount;
    private ArrayList<Cashback> cashbacks = new ArrayList<Cashback>(); // list of business cashbacks
    private List<Campaign> runningCampaigns = new ArrayList<Campaign>(); // list of running campaigns for the program
    private RewardPaymentType rewardType;

    public Program(
            long id,
            String name,
            String description,
            boolean enabled,
            String businessName,
            ArrayList<Reward> rewards,
            ArrayList<Discount> discounts,
            ArrayList<VoucherTemplate> voucherTemplates,
            List<MerchantItem> merchantItems,
            List<DonationItem> donationItems,
            List<PointsRule> pointsRules,
            ProgramType type,
            String currency,
            Date activeFrom,
            Date activeTo,
            Date createdOn,
            List<Campaign> runningCampaigns,
            ArrayList<Cashback> cashbacks,
            JalmevelImage image,
            Program parentProgram,
            List<ProgramEvent> events,
            String referralQRCode,
            List<CashbackRule> cashbackRules,
            List<Tier> tiers,
            RewardPaymentType rewardType,
            boolean arePointsCalculatedAfterDiscount) {

        super(
                id,
                name,
                description,
                enabled,
                businessName,
                rewards,
                discounts,
                voucherTemplates,
                merchantItems,
                donationItems,
                pointsRules,
                type,
                currency,
                activeFrom,
                activeTo,
                createdOn,
                image,
                parentProgram,
                events,
                referralQRCode,
                cashbackRules,
                tiers);
        // Both lists are stored as passed, replacing the empty lists from the field initializers,
        // so the caller and this object share them.
        this.runningCampaigns = runningCampaigns;
        this.cashbacks = cashbacks;
        this.rewardType = rewardType;
        this.arePointsCalculatedAfterDiscount = arePointsCalculatedAfterDiscount;
    }

    protected Program(Parcel in) {
        super(in);
        // The field initializers have run by the time super(in) returns, so both lists exist and
        // readList appends into them.
        in.readList(this.runningCampaigns, Campaign.class.getClassLoader());
        in.readList(this.cashbacks, Cashback.class.getClassLoader());
        this.rewardType = RewardPaymentType.get(in.readString());
        // 1 means true; any other int reads back as false.
        this.arePointsCalculatedAfterDiscount = in.readInt() == 1;
    }

        /**
         * Copies by writing this program into a fresh Parcel, rewinding to position 0 so reading
         * starts at the first written value, and constructing a new Program from it. Nested lists
         * and parcelables are rebuilt rather than shared. The parcel is recycled once the copy
         * exists. A field that writeToParcel does not write keeps its default value in the copy.
         */
        public Program deepCopy() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel,0);
        parcel.setDataPosition(0);
        Program newProgram = new Program(parcel);
        parcel.recycle();
        return newProgram;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeList(runningCampaigns);
        dest.writeList(cashbacks);
        // The enum is parcelled through its JSON value.
        dest.writeString(rewardType.getPaymentTypeJsonValue());
        dest.writeInt(arePointsCalculatedAfterDiscount ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel source) {
            return new Program(source);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    /**
     * Returns ProgramEvent that corresponds to the currently active Campaign.
     */
    public ProgramEvent getActiveReferralEvent(Tier tier) {
        // Asks the chosen campaign for its referral event for the tier, or asks this program when
        // no running campaign has one; on that fallback path the result is whatever this program's
        // own getReferralEvent returns.
        return getActiveReferralEventCampaign(tier).getReferralEvent(tier);
    }

    /**
     * Returns the referral code of this program.
     */
    public String getActiveReferralCode() {
        // Reads the code through the superclass getter; the running campaigns are not consulted.
        return super.getReferralCode();
    }

    public List<Campaign> getRunningCampaigns() {
        return runningCampaigns;
    }

    public ArrayList<Cashback> getCashbacks() {
        return cashbacks;
    }

    /**
     * Returns the first running campaign that has a referral event for the tier, or this program if none has.
     */
    private Campaign getActiveReferralEventCampaign(Tier tier) {
        // Iterates in list order, so when several campaigns qualify the earliest one wins; an
        // empty list goes straight to the fallback.
        Iterator<Campaign> iterator = runningCampaigns.iterator();
        while (iterator.hasNext()) {
            Campaign camp = iterator.next();

            if (camp.getReferralEvent(tier) != null) {
                return camp;
            }
        }
        return this;
    }

    public RewardPaymentType getRewardType() {
        return rewardType;
    }

    public boolean arePointsCalculatedAfterDiscount() {
        return arePointsCalculatedAfterDiscount;
    }

    @Override
    public String toString() {
        return "Program{" +
                super.toString() +
                ", cashbacks=" + cashbacks +
                ", runningCampaigns=" + runningCampaigns +
                '}';
    }
}
