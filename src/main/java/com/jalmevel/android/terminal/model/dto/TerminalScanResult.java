/*
 * Carries the outcome of one terminal scan: a customer details wrapper, a voucher, the current
 * transaction, a Type constant and a card validation status. All five values are set in the
 * constructor and then only read through getters, and toString prints all of them.
 */
package com.jalmevel.android.terminal.model.dto;

import com.jalmevel.android.common.model.dto.Voucher;

public class TerminalScanResult {

    private CustomerDetailsWrapper customerDetails;
    private Voucher voucher;
    /**
     * Named currentTransaction here but exposed through getTransaction() and filled from the
     * constructor's transaction argument.
     */
    private TransactionDetails currentTransaction;
    private Type type;
    private CardValidationStatus status;

    public TerminalScanResult(CustomerDetailsWrapper customerDetails, Voucher voucher, TransactionDetails transaction,
                              Type type, CardValidationStatus status) {
        this.customerDetails = customerDetails;
        this.voucher = voucher;
        this.currentTransaction = transaction;
        this.type = type;
        this.status = status;
    }

    public CustomerDetailsWrapper getCustomerDetails() {
        return customerDetails;
    }

    public Voucher getVoucher() {
        return voucher;
    }

    public TransactionDetails getTransaction() {
        return currentTransaction;
    }

    public Type getType() {
        return type;
    }

    public CardValidationStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "TerminalScanResult{" +
                "customerDetails=" + customerDetails +
                ", voucher=" + voucher +
                ", currentTransaction=" + currentTransaction +
                ", type='" + type +
                "', status=" + status +
                '}';
    }

    /**
     * Pairs each constant with the string key used to look it up, so a key such as "voucher"
     * resolves to VOUCHER.
     */
    public enum Type {
        CUSTOMER("customer"),
        VOUCHER("voucher");

        private String jsonKey;

        Type(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        /**
         * Linear search over all constants comparing jsonKey to the argument; an unknown key such
         * as "card" returns null, and so does a null key because jsonKey.equals(null) is false, so
         * callers must null-check the result.
         */
        public static Type getByJsonKey(String key) {
            for (Type type : values()) {
                if (type.jsonKey.equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }
}
