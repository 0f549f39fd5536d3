/*
 * Holds one issued voucher: its id, the VoucherTemplate it was made from, QR code text, a status
 * string, a paid flag, an expiry date and an optional QR bitmap. Name and description come from
 * the template, equality and hashing use only the id, and the natural order sorts by expiry date.
 * The Parcel constructor reads fields in the same order writeToParcel writes them.
 */
package com.jalmevel.android.common.model.dto;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.jalmevel.android.common.model.ProgramDetailsEntry;

import java.util.Date;

public class Voucher implements ProgramDetailsEntry, Parcelable, Comparable<Voucher> {

    private long id;
    private VoucherTemplate voucherTemplate;
    private String qrCode;
    private String status;
    private boolean paid;
    /**
     * The public constructor does not set this; it stays null until setQrCodeImage is called, and
     * it is carried through parcels along with the other fields.
     */
    private Bitmap image;
    private Date activeTo;

    public Voucher(long id, VoucherTemplate voucherTemplate, String qrCode, String status, boolean paid, Date activeTo) {
        this.id = id;
        this.voucherTemplate = voucherTemplate;
        this.qrCode = qrCode;
        this.status = status;
        this.paid = paid;
        this.activeTo = activeTo;
    }

    protected Voucher(Parcel in) {
        id = in.readLong();
        voucherTemplate = in.readParcelable(VoucherTemplate.class.getClassLoader());
        qrCode = in.readString();
        status = in.readString();
        paid = in.readByte() != 0;
        image = in.readParcelable(Bitmap.class.getClassLoader());
        activeTo = new Date(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(voucherTemplate, flags);
        dest.writeString(qrCode);
        dest.writeString(status);
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeParcelable(image, flags);
        // activeTo must be non-null when writing, because it is stored as its epoch milliseconds
        // in a long.
        dest.writeLong(activeTo.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getName() {
        // Delegates to the template, so voucherTemplate must be non-null; getDescription and
        // toString depend on it the same way.
        return voucherTemplate.getName();
    }

    @Override
    public String getDescription() {
        return voucherTemplate.getDescription();
    }

    @Override
    public long getId() {
        return id;
    }

    public VoucherTemplate getVoucherTemplate() {
        return voucherTemplate;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getStatus() {
        return status;
    }

    public boolean isUsed() {
        // Status is compared as an exact, case-sensitive string, and status must be non-null or
        // this call throws.
        return status.equals("USED");
    }

    public boolean isInvalid() {
        return status.equals("INVALID");
    }

    public boolean isPaid() {
        return paid;
    }

    public Bitmap getQrCodeImage() {
        return image;
    }

    public void setQrCodeImage(Bitmap qrCodeImage) {
        this.image = qrCodeImage;
    }

    public Date getActiveTo() {
        return activeTo;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Voucher && this.getId() == ((Voucher) o).getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, which matches the
        // id-only equals; for id 0x100000002 this gives 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return getDescription();
    }

    @Override
    public int compareTo(@NonNull Voucher voucher) {
        // Earlier expiry sorts first. The long difference is mapped to -1, 0 or 1 rather than cast
        // to int, which would drop its high bits. Two vouchers with equal dates compare as 0
        // whatever their ids.
        long difference = this.getActiveTo().getTime() - voucher.getActiveTo().getTime();
        if (difference == 0) {
            return 0;
        } else if (difference < 0) {
            return -1;
        } else {
            return 1;
        }
    }


    public static final Parcelable.Creator<Voucher> CREATOR = new Parcelable.Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(Parcel in) {
            return new Voucher(in);
        }

        @Override
        public Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };

    public enum Status {
        ;
    }

}
