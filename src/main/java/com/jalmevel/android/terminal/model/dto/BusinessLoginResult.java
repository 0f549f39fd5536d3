/*
 * Immutable pair of an access token and the Business it belongs to, set once in the constructor
 * and exposed through getters.
 */
package com.jalmevel.android.terminal.model.dto;

import com.jalmevel.android.common.model.dto.Business;

public class BusinessLoginResult {
    private String accessToken;
    private Business business;

    public BusinessLoginResult(String accessToken, Business business) {
        this.accessToken = accessToken;
        this.business = business;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Business getBusiness() {
        return business;
    }
}
