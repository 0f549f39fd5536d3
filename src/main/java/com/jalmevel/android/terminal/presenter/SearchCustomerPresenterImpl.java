/*
 * Runs a paged customer search for the search screen: a button click checks the name, email and
 * phone criteria, clears paging state and asks for page 1, and each scroll to the bottom asks for
 * the next page. The shared success listener either replaces the table rows (first page) or
 * appends them (later pages), then records the page, the item count and the total pages. Those
 * fields, together with lastRequestedPage, decide whether another page may be fetched. They and
 * the criteria are written to and read back from a Bundle so paging continues after the screen is
 * recreated.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;

import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.RetryOperation;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.model.dto.SearchCustomerPage;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.view.SearchCustomerView;

import java.util.List;

public class SearchCustomerPresenterImpl implements SearchCustomerPresenter {

    private static final String LOG_TAG =
            "SearchCustomerPresenterImpl";

    private static final String SAVE_TAG_SEARCH_CRITERIA_NAME =
            "SAVE_TAG_SEARCH_CRITERIA_NAME";
    private static final String SAVE_TAG_SEARCH_CRITERIA_EMAIL =
            "SAVE_TAG_SEARCH_CRITERIA_EMAIL";
    private static final String SAVE_TAG_SEARCH_CRITERIA_PHONE =
            "SAVE_TAG_SEARCH_CRITERIA_PHONE";
    private static final String SAVE_TAG_CURRENT_PAGE =
            "SAVE_TAG_CURRENT_PAGE";
    private static final String SAVE_TAG_LAST_LOADED_ITEMS_COUNT =
            "SAVE_TAG_LAST_LOADED_ITEMS_COUNT";
    private static final String SAVE_TAG_TOTAL_PAGES =
            "SAVE_TAG_TOTAL_PAGES";

    private static final int REQUESTED_RESULTS_PER_PAGE = 20;
    private static final int FIRST_PAGE = 1;
    private static final int INVALID_PAGE = -1;

    private SearchCustomerView view;
    private Context context;

    private TerminalApiCommunicator apiCommunicator;
    private EmployeeStorage employeeStorage;

    /**
     * INVALID_PAGE here means no page has loaded yet, and the success listener uses it to decide
     * between replacing and appending rows.
     */
    private int currentPage = INVALID_PAGE;
    private int lastRequestedPage = INVALID_PAGE;
    /**
     * Integer.MAX_VALUE marks these as unknown, so neither one blocks scroll loading until a
     * response sets real values.
     */
    private int lastLoadedItemsCount = Integer.MAX_VALUE;
    private int totalPages = Integer.MAX_VALUE;

    private String searchCriteriaName;
    private String searchCriteriaEmail;
    private String searchCriteriaPhone;

    private HttpAsyncTaskSuccessListener<SearchCustomerPage> fetchCustomersSuccessListener;
    private GenericFailListener fetchCustomersFailListener;

    public SearchCustomerPresenterImpl(SearchCustomerView view, Context context,
                                       Bundle savedInstanceState) throws Exception {
        this.view = view;
        this.context = context;

        apiCommunicator = new TerminalApiCommunicatorFactory()
                .getTerminalApiCommunicator(context);
        employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(context);

        if (savedInstanceState != null) {
            searchCriteriaName = savedInstanceState.getString(
                    SAVE_TAG_SEARCH_CRITERIA_NAME);
            searchCriteriaEmail = savedInstanceState.getString(
                    SAVE_TAG_SEARCH_CRITERIA_EMAIL);
            searchCriteriaPhone = savedInstanceState.getString(
                    SAVE_TAG_SEARCH_CRITERIA_PHONE);

            currentPage = savedInstanceState.getInt(SAVE_TAG_CURRENT_PAGE);
            lastLoadedItemsCount = savedInstanceState.getInt(
                    SAVE_TAG_LAST_LOADED_ITEMS_COUNT);
            totalPages = savedInstanceState.getInt(SAVE_TAG_TOTAL_PAGES);

            // lastRequestedPage is not saved, so it is rebuilt equal to currentPage; this marks no
            // request as in flight and lets the scroll guard pass again.
            lastRequestedPage = currentPage;

            // The empty-result layout is shown only when the last response held zero customers and
            // the view has no rows.
            if (!view.isTableEmpty()) {
                view.showCustomersTable(true);
            }
            else if (lastLoadedItemsCount == 0) {
                view.showNoCustomersLayout(true);
            }
        }

        fetchCustomersSuccessListener =
                new HttpAsyncTaskSuccessListener<SearchCustomerPage>() {
                    @Override
                    public void onSuccess(SearchCustomerPage result) {
                        List<CustomerDetails> customers = result.getCustomers();

                        // An empty later page leaves the customers already loaded in place.
                        if (Is.empty(customers) && currentPage == INVALID_PAGE) {
                            view.showCustomersTable(false);
                            view.showNoCustomersLayout(true);

                            currentPage = INVALID_PAGE;
                        }
                        else {
                            if (currentPage == INVALID_PAGE) {
                                view.setCustomers(result.getCustomers());
                                view.showCustomersTable(true);

                                // The first response always counts as page 1 instead of taking
                                // result.getPage(); later responses take their page number from
                                // the result.
                                currentPage = FIRST_PAGE;
                            }
                            else {
                                view.addCustomers(result.getCustomers());
                                view.showCustomersTable(true);

                                currentPage = result.getPage();
                            }
                        }

                        // A short page ends paging: if page 3 returns 13 items, 13 < 20 and
                        // onScrolledToScreenBottom will not ask for page 4.
                        lastLoadedItemsCount = customers.size();
                        totalPages = result.getTotalPages();

                        // Runs last so lastRequestedPage catches up to the newly set currentPage
                        // and the button and indicators are restored.
                        onSearchCompleted();
                    }
                };

        // Failures also end in onSearchCompleted, which re-enables the search button and hides
        // both loading indicators.
        fetchCustomersFailListener = new GenericFailListener(LOG_TAG, view,
                new Runnable() {
                    @Override
                    public void run() {
                        onSearchCompleted();
                    }
                });
    }

    @Override
    public void onSearchButtonClicked() {
        view.closeTheKeyboard();

        Editable name = view.getName();
        Editable email = view.getEmail();
        Editable phone = view.getPhone();

        // With all three fields empty no request is sent and the existing results and paging state
        // stay as they are.
        if (Is.empty(name) && Is.empty(email) && Is.empty(phone)) {
            view.showMessage(R.string.err_empty_search_customer_criteria);
            return;
        }

        // Empty fields are sent as empty strings rather than null, and other values are trimmed.
        searchCriteriaName = Is.empty(name) ? "" : name.toString().trim();
        searchCriteriaEmail = Is.empty(email) ? "" : email.toString().trim();
        searchCriteriaPhone = Is.empty(phone) ? "" : phone.toString().trim();

        // Resetting first makes currentPage INVALID_PAGE, so the coming response replaces any old
        // rows instead of appending to them.
        resetSearch();

        view.showLoadingIndicator(true);

        searchCustomer(FIRST_PAGE);
    }

    @Override
    public void onScrolledToScreenBottom() {
        // A request is in flight while lastRequestedPage > currentPage. For example, with
        // currentPage 2, totalPages 5 and 20 items last loaded, page 3 is requested,
        // lastRequestedPage becomes 3 and further scrolls are ignored until the response arrives.
        if (!view.isTableEmpty()
                && lastLoadedItemsCount >= REQUESTED_RESULTS_PER_PAGE
                && lastRequestedPage < totalPages
                && lastRequestedPage <= currentPage) {

            view.showLoadingMoreIndicator(true);

            searchCustomer(currentPage + 1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVE_TAG_SEARCH_CRITERIA_NAME, searchCriteriaName);
        outState.putString(SAVE_TAG_SEARCH_CRITERIA_EMAIL, searchCriteriaEmail);
        outState.putString(SAVE_TAG_SEARCH_CRITERIA_PHONE, searchCriteriaPhone);

        // lastRequestedPage is left out on purpose; the constructor derives it from currentPage.
        outState.putInt(SAVE_TAG_CURRENT_PAGE, currentPage);
        outState.putInt(SAVE_TAG_LAST_LOADED_ITEMS_COUNT, lastLoadedItemsCount);
        outState.putInt(SAVE_TAG_TOTAL_PAGES, totalPages);
    }

    @Override
    public void onCustomerRowClicked(CustomerDetails customerDetails) {
        if (Is.empty(customerDetails.getScanCards())) {
            view.showMessage(R.string.err_no_customer_card);
        }
        else {
            // Only the first scan card of the customer is checked.
            view.checkQrCode(customerDetails.getScanCards()[0]);
        }
    }

    @Override
    public void resetSearch() {
        // Restores the same starting values as the field initialisers, so the next response is
        // treated as a first page.
        currentPage = INVALID_PAGE;
        lastRequestedPage = INVALID_PAGE;
        lastLoadedItemsCount = Integer.MAX_VALUE;
        totalPages = Integer.MAX_VALUE;

        view.showCustomersTable(false);
        view.showNoCustomersLayout(false);
    }

    @Override
    public void onSearchByCodeButtonClicked() {
        view.closeTheKeyboard();

        Editable searchByCode = view.getSearchByCodeInput();

        if (Is.empty(searchByCode)) {
            view.showMessage(R.string.err_empty_search_by_code_criteria);
            return;
        }

        // The input is cleared before the check, and the trimmed text is what gets checked.
        view.clearSearchByCodeInput();

        view.checkQrCode(searchByCode.toString().trim());
    }

    @Override
    public void setOfflineMode(boolean isOfflineModeEnabled) {
        view.showSearchByCriteriaLayout(!isOfflineModeEnabled);
    }

    private void searchCustomer(final int pageNumber) {
        // Setting this before the call is what blocks overlapping scroll requests until
        // onSearchCompleted resets it.
        lastRequestedPage = pageNumber;

        // The retry captures pageNumber, so a retry asks again for the same page with the criteria
        // current at that time.
        fetchCustomersFailListener.setRetryOperation(new RetryOperation() {
            @Override
            public void retry() {
                searchCustomer(pageNumber);
            }
            @Override
            public Context getContext() {
                return context;
            }
        });

        // Stays disabled until onSearchCompleted runs on success or failure.
        view.enableSearchButton(false);

        try {
            apiCommunicator.fetchSearchCustomerPage(
                    fetchCustomersSuccessListener, fetchCustomersFailListener, null,
                    searchCriteriaName, searchCriteriaEmail, searchCriteriaPhone,
                    pageNumber, REQUESTED_RESULTS_PER_PAGE,
                    employeeStorage.getAccessToken());
        }
        catch (Exception e) {
            // An exception thrown while sending the request goes through the same fail listener as
            // a failed response.
            view.showLoadingMoreIndicator(false);
            fetchCustomersFailListener.onUnknownException(e);
        }
    }

    private void onSearchCompleted() {
        // After a failure currentPage is unchanged, so lastRequestedPage drops back and a later
        // scroll can ask for the same page again.
        lastRequestedPage = currentPage;

        view.enableSearchButton(true);

        view.showLoadingIndicator(false);
        view.showLoadingMoreIndicator(false);
    }
}
