/*
 * Customer search screen with search by code or by name, email and phone, a result table, and
 * loading and empty states.
 */
package com.jalmevel.android.terminal.view;

import android.os.Bundle;
import android.text.Editable;

import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.view.ShowMessageView;

import java.util.ArrayList;

public interface SearchCustomerView extends ShowMessageView {
    void showCustomersTable(boolean show);

    /**
     * setCustomers and addCustomers require an ArrayList rather than any List. isTableEmpty
     * reports the table's state back to the caller.
     */
    void setCustomers(ArrayList<CustomerDetails> customerList);

    void addCustomers(ArrayList<CustomerDetails> customerList);

    boolean isTableEmpty();

    void closeTheKeyboard();

    void clearSearchByCodeInput();

    void showSearchByCriteriaLayout(boolean show);

    void showNoCustomersLayout(boolean show);

    void showLoadingIndicator(boolean show);

    void showLoadingMoreIndicator(boolean show);

    void navigateTo(Class destinationClass, Bundle data);

    void checkQrCode(String qrCode);

    Editable getName();

    Editable getEmail();

    Editable getPhone();

    Editable getSearchByCodeInput();

    void enableSearchButton(boolean enabled);
}
