/*
 * Holds one program event, with its id, points, receiver points, event Type, ProgramType, active
 * date window and Tier, and passes it between Android components as a Parcelable. Instances come
 * either from the all-fields constructor or from CREATOR reading a Parcel. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, because a Parcel stores no field
 * names, so the two methods must change together. The nested Type enum resolves JSON keys to
 * constants and supplies a display string resource for each one.
 */
package com.jalmevel.android.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.jalmevel.android.common.R;
import com.jalmevel.android.common.model.dto.Tier;

import java.util.Date;

public class ProgramEvent implements Parcelable {
    /**
     * Event kinds; each constant pairs the key string used to find it from JSON with the string
     * resource for its display label.
     */
    public enum Type {
        VISIT("VISIT", R.string.program_event_type_visit),
        BIRTH_DATE("BIRTH_DATE", R.string.program_event_type_birthdate),
        REGISTRATION("REGISTRATION", R.string.program_event_type_registration),
        REFERRAL("REFERRAL", R.string.program_event_type_referral);

        private String stringRepresentation;
        @StringRes
        private int stringResId;

        Type(String stringRepresentation, @StringRes int stringId) {
            this.stringRepresentation = stringRepresentation;
            this.stringResId = stringId;
        }

        public int getStringResId() {
            return stringResId;
        }

        @Override
        public String toString() {
            return stringRepresentation;
        }

        /**
         * Scans every constant and compares its toString() with the key, so "VISIT" yields VISIT;
         * an unknown key or a null key yields null, and the caller has to handle that.
         */
        public static Type getByJsonKey(String jsonKey) {
            for (Type type : values()) {
                if (type.toString().equals(jsonKey))
                    return type;
            }
            return null;
        }

    }


    private long id;
    private Date activeFrom;
    private Date activeTo;

    private int points;
    private int receiverPoints;
    private Type type;
    private ProgramType programType;


    private Tier tier;

    /**
     * Android builds instances from a Parcel through this field, which Parcelable requires to be
     * named CREATOR.
     */
    public static final Creator<ProgramEvent> CREATOR = new Creator<ProgramEvent>() {
        @Override
        public ProgramEvent createFromParcel(Parcel parcel) {
            return new ProgramEvent(parcel);
        }

        @Override
        public ProgramEvent[] newArray(int size) {
            return new ProgramEvent[size];
        }
    };

    public static Creator<ProgramEvent> getCREATOR() {
        return CREATOR;
    }

    public ProgramEvent(long id, int points, int receiverPoints, Type type, ProgramType programType, Date activeFrom, Date activeTo,
                        Tier tier) {
        this.id = id;
        this.points = points;
        this.receiverPoints = receiverPoints;
        this.type = type;
        this.programType = programType;
        this.activeFrom = activeFrom;
        this.activeTo = activeTo;
        this.tier = tier;
    }

    protected ProgramEvent(Parcel parcel) {
        id = parcel.readLong();
        points = parcel.readInt();
        receiverPoints = parcel.readInt();
        // type and programType travel as Serializable enums, so the cast gets back the matching
        // constant; a null written by writeToParcel comes back as null.
        type = (Type)parcel.readSerializable();
        programType = (ProgramType)parcel.readSerializable();
        // Dates travel as epoch milliseconds, so every read builds a fresh Date object rather than
        // reusing one.
        activeFrom = new Date(parcel.readLong());
        activeTo = new Date(parcel.readLong());
        tier = parcel.readParcelable(Tier.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeInt(points);
        parcel.writeInt(receiverPoints);
        parcel.writeSerializable(type);
        parcel.writeSerializable(programType);
        // activeFrom and activeTo must be non-null when parcelling, since getTime() is called on
        // them directly; tier is written with writeParcelable and is read back with Tier's class
        // loader.
        parcel.writeLong(activeFrom.getTime());
        parcel.writeLong(activeTo.getTime());
        parcel.writeParcelable(tier, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public int getPoints() {
        return points;
    }

    public int getReferrerPoints() {
        return receiverPoints;
    }

    public Type getType() {
        return type;
    }

    public ProgramType getProgramType() { return programType; }

    public Date getActiveFrom() {
        return activeFrom;
    }

    public Date getActiveTo() {
        return activeTo;
    }

    public Tier getTier() {
        return tier;
    }

    @Override
    public String toString() {
        return "ProgramEvent{" +
                "id=" + id +
                ", points=" + points +
                ", receiverPoints=" + receiverPoints +
                ", type=" + type +
                ", programType=" + programType +
                ", activeFrom=" + activeFrom +
                ", activeTo=" + activeTo +
                '}';
    }
}
