/*
 * Stores the terminal's business-side state. This covers the business login access token, business
 * id, name, currency and currency rates, a device token, and an offline-work flag. It also holds
 * registered employees as (id, name, secret) triples and the ids of incomplete transactions queued
 * for deletion. clearAll resets the login result, device token, employees and offline flag
 * together.
 */
package com.jalmevel.android.terminal.settings;

import com.jalmevel.android.common.model.Triple;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.CurrencyRate;
import com.jalmevel.android.terminal.model.dto.BusinessLoginResult;

import java.util.Set;

public interface BusinessStorage {

    void setBusinessLoginResult(BusinessLoginResult data);

    void setBusiness(Business business);

    void clearBusinessLoginResult();

    void clearAll();

    void setDeviceToken(String token);

    void setAllowOfflineMode(boolean allowOfflineMode);

    /**
     * Each triple is ordered as employee id, name, then secret.
     */
    void setRegisteredEmployees(Set<Triple<Long, String, String>> registeredEmployees);

    void addIncompleteTransactionForDeletion(long tempTransactionId);

    String getAccessToken();

    long getId();

    String getName();

    String getDeviceToken();

    String getCurrency();

    boolean isOfflineWorkAllowed();

    Set<Triple<Long, String, String>> getRegisteredEmployees();

    /**
     * Returns the registered triple whose id and secret both match, or null when none does.
     */
    Triple<Long, String, String> getEmployeeIdNameSecret(long employeeId, String employeeSecretString);

    boolean containsEmployee(long employeeId, String employeeSecretString);

    /**
     * Returns each id queued by addIncompleteTransactionForDeletion since the last clear, with
     * duplicates collapsed.
     */
    Set<Long> getIncompleteTransactionsForDeletion();

    void clearIncompleteTransactionsForDeletion();

    CurrencyRate[] getCurrencyRates();
}
