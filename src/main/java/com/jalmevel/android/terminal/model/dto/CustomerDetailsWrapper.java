/*
 * Extends CustomerDetails with per-visit data (cashback total, vouchers, visit flags, amount,
 * points, pending points and visit count) and makes it Parcelable. Writing calls the superclass
 * first and then appends the wrapper's own fields; the Parcel constructor reads them in the same
 * order after super(in), so both sides must change together. Three public constructors cover
 * building from raw values, combining a CustomerDetails with values, and a short form that takes
 * points from the customer's current program points.
 */
package com.jalmevel.android.terminal.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.Voucher;

import java.util.ArrayList;
import java.util.List;

public class CustomerDetailsWrapper extends CustomerDetails implements Parcelable {
    private double totalCashback;
    /**
     * Starts as an empty list, but each constructor that takes vouchers replaces it with the
     * caller's list as passed.
     */
    private List<Voucher> vouchers = new ArrayList<>();
    private boolean isFirstVisit;
    private boolean isNewVisit;
    private double amount;
    private int points;
    private int pointsWaitingForApproval;
    private int visits;

    /**
     * The superclass no-argument constructor runs implicitly, so only the wrapper's own fields are
     * set here.
     */
    public CustomerDetailsWrapper(double totalCashback, List<Voucher> vouchers,
                                  boolean isFirstVisit, boolean isNewVisit, double amount,
                                  int points, int pointsWaitingForApproval, int visits) {
        this.totalCashback = totalCashback;
        this.vouchers = vouchers;
        this.isFirstVisit = isFirstVisit;
        this.isNewVisit = isNewVisit;
        this.amount = amount;
        this.points = points;
        this.pointsWaitingForApproval = pointsWaitingForApproval;
        this.visits = visits;
    }

    protected CustomerDetailsWrapper(Parcel in) {
        // Superclass fields come first in the Parcel, so super(in) must run before the wrapper
        // reads its own fields.
        super(in);
        totalCashback = in.readDouble();
        vouchers = in.createTypedArrayList(Voucher.CREATOR);
        // isNewVisit is read before isFirstVisit, matching the order writeToParcel writes them;
        // changing only one side would swap the two flags.
        isNewVisit = in.readByte() != 0;
        isFirstVisit = in.readByte() != 0;
        amount = in.readDouble();
        points = in.readInt();
        pointsWaitingForApproval = in.readInt();
        visits = in.readInt();
    }

    /**
     * Hands customerDetails to the superclass constructor, then stores each remaining argument as
     * given.
     */
    public CustomerDetailsWrapper(CustomerDetails customerDetails, double totalCashback,
                                  List<Voucher> vouchers, boolean isFirstVisit, boolean isNewVisit, double amount,
                                  int points, int pointsWaitingForApproval, int visits) {
        super(customerDetails);
        this.totalCashback = totalCashback;
        this.vouchers = vouchers;
        this.isFirstVisit = isFirstVisit;
        this.isNewVisit = isNewVisit;
        this.amount = amount;
        this.points = points;
        this.pointsWaitingForApproval = pointsWaitingForApproval;
        this.visits = visits;
    }

    public CustomerDetailsWrapper(CustomerDetails customerDetails, boolean isFirstVisit) {
        // Fills the customer part through the inherited update method, then sets points from
        // getCurrentProgramPoints. Other wrapper fields keep their defaults: an empty voucher
        // list, false isNewVisit, and zeros.
        update(customerDetails);
        this.points = customerDetails.getCurrentProgramPoints();
        this.isFirstVisit = isFirstVisit;
    }

    public static final Creator<CustomerDetailsWrapper> CREATOR = new Creator<CustomerDetailsWrapper>() {
        @Override
        public CustomerDetailsWrapper createFromParcel(Parcel in) {
            return new CustomerDetailsWrapper(in);
        }

        @Override
        public CustomerDetailsWrapper[] newArray(int size) {
            return new CustomerDetailsWrapper[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(totalCashback);
        // writeTypedList pairs with createTypedArrayList(Voucher.CREATOR) on the read side.
        dest.writeTypedList(vouchers);
        // Each boolean travels as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (isNewVisit ? 1 : 0));
        dest.writeByte((byte) (isFirstVisit ? 1 : 0));
        dest.writeDouble(amount);
        dest.writeInt(points);
        dest.writeInt(pointsWaitingForApproval);
        dest.writeInt(visits);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public double getTotalCashback() {
        return totalCashback;
    }

    public List<Voucher> getVouchers() {
        return vouchers;
    }

    public boolean isNewVisit() {
        return isNewVisit;
    }

    public boolean isFirstVisit() {
        return isFirstVisit;
    }

    public double getAmount() {
        return amount;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Points, pending points and cashback can be changed after construction, and a later
     * writeToParcel carries the updated values.
     */
    public void setPoints(int points) {
        this.points = points;
    }

    public void setPointsWaitingForApproval(int pointsWaitingForApproval) {
        this.pointsWaitingForApproval = pointsWaitingForApproval;
    }

    public void setCashback(double totalCashback) {
        this.totalCashback = totalCashback;
    }

    public int getPointsWaitingForApproval() {
        return pointsWaitingForApproval;
    }

    public int getVisits() {
        return visits;
    }

    @Override
    public String toString() {
        return "CustomerDetailsWrapper{" +
                "cashbacks=" + totalCashback +
                ", vouchers=" + vouchers +
                ", isFirstVisit=" + isFirstVisit +
                ", isNewVisit=" + isNewVisit +
                ", amount=" + amount +
                ", points=" + points +
                ", pointsWaitingForApproval=" + pointsWaitingForApproval +
                ", visits=" + visits +
                '}';
    }
}
