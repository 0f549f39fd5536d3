/*
 * Transaction recorded while offline: employee, card, amount, a currency string and creation time,
 * plus a send Status and a loading flag that can change after creation. equals and hashCode rest
 * only on employeeId, cardId, amount and createdOn, so dbId, status, currency and loading state
 * never affect equality or set membership. Status maps to and from stored strings through its
 * toString and get methods.
 */
package com.jalmevel.android.terminal.model.dto;

import java.util.Date;

public class OfflineTransaction {
    /**
     * Stays 0 when the shorter constructor is used.
     */
    private long dbId;
    private long employeeId;
    private String cardId;
    private double amount;
    private String currencyWithRateToMerchantCurrency;
    private Date createdOn;
    private Status status;
    /**
     * No constructor sets this, so it starts false.
     */
    private boolean isLoading;

    public OfflineTransaction(long employeeId, String cardId, double amount,
                              String currencyWithRateToMerchantCurrency, Date createdOn, Status status) {
        this.employeeId = employeeId;
        this.cardId = cardId;
        this.amount = amount;
        this.currencyWithRateToMerchantCurrency = currencyWithRateToMerchantCurrency;
        this.createdOn = createdOn;
        this.status = status;
    }

    public OfflineTransaction(long dbId, long employeeId, String cardId, double amount,
                              String currencyWithRateToMerchantCurrency, Date createdOn, Status status) {
        this(employeeId, cardId, amount, currencyWithRateToMerchantCurrency, createdOn, status);
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setStatus(Status status){
        this.status = status;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public String getCardId() {
        return cardId;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrencyWithRateToMerchantCurrency() {
        return currencyWithRateToMerchantCurrency;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OfflineTransaction that = (OfflineTransaction) o;

        if (employeeId != that.employeeId) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(that.amount, amount) != 0) return false;
        // Null-tolerant: two null cardIds count as equal.
        if (cardId != null ? !cardId.equals(that.cardId) : that.cardId != null) return false;
        return createdOn != null ? createdOn.equals(that.createdOn) : that.createdOn == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the 64-bit id into 32 bits by XOR of its two halves, the same scheme used for the
        // amount's bits below.
        result = (int) (employeeId ^ (employeeId >>> 32));
        result = 31 * result + (cardId != null ? cardId.hashCode() : 0);
        // Uses the raw bits so the hash agrees with Double.compare in equals.
        temp = Double.doubleToLongBits(amount);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (createdOn != null ? createdOn.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "OfflineTransaction{" +
                "dbId=" + dbId +
                ", employeeId=" + employeeId +
                ", cardId='" + cardId + '\'' +
                ", amount=" + amount +
                ", currencyWithRateToMerchantCurrency='" + currencyWithRateToMerchantCurrency + '\'' +
                ", createdOn=" + createdOn +
                ", status=" + status +
                ", isLoading=" + isLoading +
                '}';
    }

    public enum Status {
        NOT_SENT("NEW"),
        FAILED("FAILED"),
        FAILED_FATAL("FAILED_FATAL"),
        SUCCEEDED("SENT");

        private String stringRepresentation;

        Status(String stringRepresentation) {
            this.stringRepresentation = stringRepresentation;
        }

        /**
         * Returns the storage string, so NOT_SENT prints "NEW" and SUCCEEDED prints "SENT".
         */
        public String toString() {
            return stringRepresentation;
        }

        /**
         * Unknown or null strings fall back to NOT_SENT rather than failing; for example,
         * "FAILED_FATAL" gives FAILED_FATAL and "XYZ" gives NOT_SENT.
         */
        public static Status get(String status) {
            Status result = NOT_SENT;
            for (final Status value : Status.values()) {
                if (value.toString().equals(status)) {
                    result = value;
                    break;
                }
            }
            return result;
        }
    }
}
