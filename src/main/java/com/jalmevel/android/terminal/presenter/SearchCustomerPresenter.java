/*
 * Operations a customer search screen hands to its presenter: row clicks, reaching the list
 * bottom, search actions, state saving, resetting and offline mode.
 */
package com.jalmevel.android.terminal.presenter;

import android.os.Bundle;

import com.jalmevel.android.common.model.dto.CustomerDetails;

public interface SearchCustomerPresenter {
	
	void onCustomerRowClicked(CustomerDetails customer);

	void onScrolledToScreenBottom();

	void onSearchButtonClicked();

    void onSearchByCodeButtonClicked();

	void onSaveInstanceState(Bundle outState);

    void resetSearch();

    void setOfflineMode(boolean isInOfflineMode);
	
}
