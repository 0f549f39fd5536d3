/*
 * Immutable result of applying a referral code: the customer's details plus two point counts, one
 * for the referrer and one for the referee. All three are set once in the constructor and only
 * read afterwards.
 */
package com.jalmevel.android.terminal.model.dto;

import com.jalmevel.android.common.model.dto.CustomerDetails;

public class ApplyReferralCodeResult {
    private CustomerDetails customerDetails;
    private int referrerPoints;
    private int refereePoints;

    public ApplyReferralCodeResult(CustomerDetails customerDetails, int referrerPoints, int refereePoints) {
        this.customerDetails = customerDetails;
        this.referrerPoints = referrerPoints;
        this.refereePoints = refereePoints;
    }

    public CustomerDetails getCustomerDetails() {
        return customerDetails;
    }

    public int getReferrerPoints() {
        return referrerPoints;
    }

    public int getRefereePoints() {
        return refereePoints;
    }
}
