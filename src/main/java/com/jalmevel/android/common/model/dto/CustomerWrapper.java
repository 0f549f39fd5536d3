/*
 * Bundles customer details, an access token and a welcome message into one object; all three are
 * set once in the constructor and only read afterwards, as there are no setters.
 */
package com.jalmevel.android.common.model.dto;

public class CustomerWrapper {
    private CustomerDetails details;
    private String accessToken;
    private String welcomeMessage;

    /**
     * @param details - все данные о кастомере.
     * @param accessToken - токен авторизации.
     * @param welcomeMessage - приветственное сообщение.
     */
    public CustomerWrapper(CustomerDetails details, String accessToken, String welcomeMessage) {
        // Stored as passed with no null checks.
        this.details = details;
        this.accessToken = accessToken;
        this.welcomeMessage = welcomeMessage;
    }

    public CustomerDetails getDetails() {
        return details;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }
}
