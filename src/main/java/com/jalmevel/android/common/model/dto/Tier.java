/*
 * Describes a loyalty tier: its identifier, name, numeric level, owning business, a generated
 * flag, an optional points rule and icon thumbnails. The level also selects a bundled drawable for
 * the normal icon and for the grayed-out icon. The Parcelable methods write and read the fields in
 * one order, with the points rule last.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.R;
import com.jalmevel.android.common.model.PointsRule;

import java.util.ArrayList;
import java.util.List;

public class Tier implements Parcelable {

    private long id;
    private String name;
    private int level;
    private long businessId;
    private boolean isGenerated;

    private PointsRule pointsRule;
    private List<TierIconThumbnail> tierIconThumbnails = new ArrayList<TierIconThumbnail>();

    /**
     * Sets only the level and name; id and businessId stay 0, isGenerated stays false, the points
     * rule stays null and the thumbnail list stays empty.
     */
    public Tier(int level, String name) {
        this.name = name;
        this.level = level;
    }

    protected Tier(Parcel in) {
        id = in.readLong();
        name = in.readString();
        level = in.readInt();
        businessId = in.readLong();
        isGenerated = in.readByte() != 0;
        // The field initializer has already created the list, so readList fills it in place.
        in.readList(tierIconThumbnails, TierIconThumbnail.class.getClassLoader());
        pointsRule = in.readParcelable(PointsRule.class.getClassLoader());
    }

    public Tier(long id, String name, int level, long businessId, boolean isGenerated, List<TierIconThumbnail> tierIconThumbnails) {
        // Delegates name and level, then replaces the empty thumbnail list with the caller's list,
        // stored as given, and leaves the points rule null until setPointsRule is called.
        this(level, name);
        this.id = id;
        this.businessId = businessId;
        this.isGenerated = isGenerated;
        this.tierIconThumbnails = tierIconThumbnails;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(level);
        dest.writeLong(businessId);
        dest.writeByte((byte) (isGenerated ? 1 : 0));
        dest.writeList(tierIconThumbnails);
        // Written after the list to match the Parcel constructor, which reads it last; a null rule
        // survives as null.
        dest.writeParcelable(pointsRule, flags);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public long getBusinessId() {
        return businessId;
    }

    public boolean isGenerated() {
        return isGenerated;
    }

    public void setPointsRule(PointsRule pointsRule) {
        this.pointsRule = pointsRule;
    }

    public PointsRule getPointsRule() {
        return pointsRule;
    }

    public List<TierIconThumbnail> getTierIconThumbnails() {
        return tierIconThumbnails;
    }

    public static final Creator<Tier> CREATOR = new Creator<Tier>() {
        @Override
        public Tier createFromParcel(Parcel in) {
            return new Tier(in);
        }

        @Override
        public Tier[] newArray(int size) {
            return new Tier[size];
        }
    };

    public int getIcon() {
        int iconId;
        // Levels 2 and 3 get their own icons; every other level, including 1, 0 and anything above
        // 3, falls back to the level 1 icon.
        switch (level) {
            case 2:
                iconId = R.drawable.icon_tier_level_2;
                break;
            case 3:
                iconId = R.drawable.icon_tier_level_3;
                break;
            default:
                iconId = R.drawable.icon_tier_level_1;
        }
        return iconId;
    }

    public int getGrayedOutIcon(){
        int iconId;
        // Uses the same mapping as getIcon: level 5, for example, yields the level 1 grayed-out
        // icon.
        switch (level) {
            case 2:
                iconId = R.drawable.icon_tier_level_2_grayed_out;
                break;
            case 3:
                iconId = R.drawable.icon_tier_level_3_grayed_out;
                break;
            default:
                iconId = R.drawable.icon_tier_level_1_grayed_out;
        }
        return iconId;
    }

    @Override
    public String toString() {
        return "Tier " + name + " is level " + level;
    }
}
