/*
 * Runs the customer search screen as a passive view. It collects the code field and the name,
 * email and phone fields, and passes button taps, row taps and scrolls near the bottom to a
 * SearchCustomerPresenter. The presenter calls back through the SearchCustomerView methods to
 * replace, extend, clear or hide the results and to toggle the indicators. Results sit in a
 * RecyclerView whose adapter puts one header row before the customers and an optional loading
 * footer after them. The presenter is built last in onViewCreated, after every view and the
 * adapter exist. The customer list, the list scroll position and the presenter state are all saved
 * into one Bundle and read back from it.
 */
package com.jalmevel.android.terminal.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevel.android.common.ActivityNavigator;
import com.jalmevel.android.common.adapter.CustomViewHolder;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.util.Gui;
import com.jalmevel.android.common.util.Views;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.presenter.SearchCustomerPresenter;
import com.jalmevel.android.terminal.presenter.SearchCustomerPresenterImpl;
import com.jalmevel.android.terminal.view.QrCodeChecker;
import com.jalmevel.android.terminal.view.SearchCustomerView;

import java.util.ArrayList;

public class MainSearchCustomerFragment extends MainFragment implements SearchCustomerView {
    private static final String LOG_TAG = MainSearchCustomerFragment.class.getSimpleName();
    /**
     * Distance from the bottom, in dp, at which more results are requested; onCreateView converts
     * it to pixels once, because the conversion needs a Context.
     */
    private static final int BOTTOM_SCROLL_THRESHOLD_DP = 60;
    private static final String SAVE_TAG_RECYCLER_VIEW_LAYOUT_STATE = "SAVE_TAG_RECYCLER_VIEW_LAYOUT_STATE";

    private SearchCustomerPresenter presenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_main_search_customer, container, false);
        bottomScrollThresholdPx = Gui.pxFromDp(getContext(), BOTTOM_SCROLL_THRESHOLD_DP);
        // The tree's observer outlives this view, so the listener is removed again in onDestroyView.
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Fires when the scroll offset reaches the content height minus the viewport
                // height minus the threshold. Example: content 2000px, viewport 800px, 60dp at
                // density 2 = 120px, so it fires from scrollY 1080 on. It fires again on every
                // later scroll change past that point, so the presenter can get repeated calls.
                if (layout.getScrollY() >= layout.getChildAt(0).getMeasuredHeight() - layout.getMeasuredHeight() - bottomScrollThresholdPx)
                    presenter.onScrolledToScreenBottom();
            }
        };
        layout.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // getView() is the layout returned by onCreateView, so this removes the listener that was
        // added there, before the superclass tears the view down.
        getView().getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.main_search_customer_progress_bar);
        searchByCriteriaTitle = view.findViewById(R.id.main_search_customer_by_criteria_title);
        searchByCriteriaForm = view.findViewById(R.id.main_search_customer_by_criteria_form);

        //  Search by code
        searchByCodeInput = (EditText) view.findViewById(R.id.main_search_by_code_input);
        searchByCodeButton = view.findViewById(R.id.main_search_by_code_search_button);
        searchByCodeButton.setOnClickListener((View v) -> presenter.onSearchByCodeButtonClicked());

        //  Search by criteria
        nameEditText = (EditText) view.findViewById(R.id.main_search_customer_name_input);
        emailEditText = (EditText) view.findViewById(R.id.main_search_customer_email_input);
        phoneEditText = (EditText) view.findViewById(R.id.main_search_customer_phone_input);

        searchButton = view.findViewById(R.id.main_search_customer_search_button);
        searchButton.setOnClickListener((View v) -> presenter.onSearchButtonClicked());

        noCustomersLayout = view.findViewById(R.id.main_search_customer_no_customers_layout);

        recyclerView = (RecyclerView) view.findViewById(R.id.main_search_customer_recycler_view);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter rebuilds its customer list from the saved Bundle in its constructor. That
        // happens before the layout manager restores its position below, so the restored position
        // points at rows that exist again.
        adapter = new CustomersAdapter(
                customerRowClickListener,
                savedInstanceState,
                ContextCompat.getColor(getContext(), R.color.list_row_odd),
                ContextCompat.getColor(getContext(), R.color.list_row_even));
        recyclerView.setAdapter(adapter);

        if (savedInstanceState != null) {
            Parcelable state = savedInstanceState.getParcelable(SAVE_TAG_RECYCLER_VIEW_LAYOUT_STATE);
            layoutManager.onRestoreInstanceState(state);
        }

        // The presenter gets this fragment and the saved Bundle, so every view field must be
        // assigned before this line. An exception is printed and not rethrown.
        try {
            presenter = new SearchCustomerPresenterImpl(this, getContext(), savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each field is checked because these fields are assigned only in onViewCreated. All three
        // write into the same outState that onViewCreated later reads back.
        if (adapter != null)
            adapter.onSaveInstanceState(outState);
        if (layoutManager != null)
            outState.putParcelable(SAVE_TAG_RECYCLER_VIEW_LAYOUT_STATE, layoutManager.onSaveInstanceState());
        if (presenter != null)
            presenter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDataChanged(Program program, Business business, boolean offlineMode) {
        // Only the offline flag reaches the presenter; the program and business are not used by
        // this screen.
        this.presenter.setOfflineMode(offlineMode);
    }

    @Override
    public void setCustomers(ArrayList<CustomerDetails> customers) {
        // Replaces the whole list and jumps back to the header, so a new search always starts at
        // the top.
        adapter.setCustomers(customers);
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    @Override
    public void addCustomers(ArrayList<CustomerDetails> customers) {
        adapter.addCustomers(customers);
    }

    @Override
    public void showNoCustomersLayout(boolean visible) {
        noCustomersLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showLoadingMoreIndicator(boolean visible) {
        // Returning when the state is unchanged avoids a needless full refresh and a scroll jump.
        if (adapter.isLoadingFooterVisible() == visible)
            return;

        adapter.setLoadingFooterVisible(visible);

        // When the footer is shown, the last position is the footer itself. Example: 10 customers
        // plus header plus footer give 12 items, and position 11 is the spinner.
        if (visible)
            layoutManager.scrollToPosition(adapter.getItemCount() - 1);
        else {
            // After hiding, the list re-scrolls to the last row that was fully visible. Positions
            // at or past the new item count, such as the removed footer's index, are skipped.
            int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition < adapter.getItemCount())
                layoutManager.scrollToPosition(lastVisibleItemPosition);
        }
    }

    /**
     * As a field initializer this runs when the fragment is constructed, so it is already set when
     * onViewCreated passes it to the adapter. It forwards the tapped customer to the presenter.
     */
    private OnCustomerRowClickListener customerRowClickListener = new OnCustomerRowClickListener() {
        @Override
        public void onCustomerRowClicked(CustomerDetails customer) {
            presenter.onCustomerRowClicked(customer);
        }
    };

    @Override
    public void closeTheKeyboard() {
        Views.closeTheKeyboard(getActivity());
    }

    @Override
    public boolean isTableEmpty() {
        // Counts customers only; the header and any footer row are excluded.
        return adapter.getCustomerCount() == 0;
    }

    @Override
    public void navigateTo(Class activityClass, Bundle extras) {
        new ActivityNavigator(getActivity(), activityClass)
                .putExtras(extras)
                .navigate();
    }

    /**
     * The host activity must implement QrCodeChecker, or this cast throws ClassCastException.
     */
    @Override
    public void checkQrCode(String qrCodeUrl) {
        ((QrCodeChecker) getActivity()).checkQrCode(qrCodeUrl);
    }

    @Override
    public Editable getSearchByCodeInput() {
        // Returns the field's live Editable, so reads made later see the current text.
        return searchByCodeInput.getText();
    }

    @Override
    public void clearSearchByCodeInput() {
        searchByCodeInput.setText("");
    }

    @Override
    public void showSearchByCriteriaLayout(boolean visible) {
        searchByCriteriaTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchByCriteriaForm.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public Editable getName() {
        return nameEditText.getText();
    }

    @Override
    public Editable getEmail() {
        return emailEditText.getText();
    }

    @Override
    public Editable getPhone() {
        return phoneEditText.getText();
    }

    @Override
    public void enableSearchButton(boolean enable) {
        searchButton.setEnabled(enable);
    }

    @Override
    public void showLoadingIndicator(boolean visible) {
        // INVISIBLE rather than GONE keeps the space reserved, so the layout does not shift while
        // loading.
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showCustomersTable(boolean visible) {
        // Hiding the table also empties it, so showing it again starts from an empty list.
        if (!visible)
            adapter.clearCustomers();

        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMessage(int resId) {
        // getContext() is null once the fragment is detached; the toast is then skipped.
        Context context = getContext();
        if (context != null)
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Lets the host reset the search; it goes through the presenter so its state and the views
     * stay in step.
     */
    public void clearSearch() {
        presenter.resetSearch();
    }

    /**
     * Adapter positions are: 0 the header, 1 to n the customers, and n+1 the loading footer, only
     * while it is visible. Every position-to-customer mapping subtracts THRESHOLD_HEADER.
     */
    private class CustomersAdapter extends RecyclerView.Adapter<CustomViewHolder> {
        private static final String SAVE_TAG_CUSTOMERS = "SAVE_TAG_CUSTOMERS";
        /**
         * The THRESHOLD values count the header and footer rows. The view types derive from them
         * as header 1, list item 2 and footer 3, so the three stay distinct.
         */
        private static final int THRESHOLD_HEADER = 1;
        private static final int THRESHOLD_FOOTER = 1;
        private static final int VIEW_TYPE_HEADER = THRESHOLD_HEADER;
        private static final int VIEW_TYPE_LIST_ITEM = 1 + THRESHOLD_HEADER;
        private static final int VIEW_TYPE_FOOTER = 1 + THRESHOLD_HEADER + THRESHOLD_FOOTER;

        private ArrayList<CustomerDetails> customers = new ArrayList<>();
        private OnCustomerRowClickListener customerRowClickListener;
        @ColorInt
        private int oddItemRowColor;
        @ColorInt
        private int evenItemRowColor;
        /**
         * Decides whether getItemCount adds the footer row.
         */
        private boolean isLoadingFooterVisible;

        CustomersAdapter(OnCustomerRowClickListener customerRowClickListener,
                         @Nullable Bundle savedInstanceState,
                         @ColorInt int oddItemRowColor,
                         @ColorInt int evenItemRowColor) {
            this.customerRowClickListener = customerRowClickListener;
            this.oddItemRowColor = oddItemRowColor;
            this.evenItemRowColor = evenItemRowColor;

            onRestoreInstanceState(savedInstanceState);
        }

        void setCustomers(ArrayList<CustomerDetails> customers) {
            // Keeps the caller's list instead of copying it, so addCustomers later appends into
            // that same list.
            this.customers = customers;
            notifyDataSetChanged();
        }

        void addCustomers(ArrayList<CustomerDetails> customers) {
            // Inserted rows start after the header. Example: with 5 customers, the header at 0 and
            // rows at 1 to 5, adding 3 inserts at positions 6 to 8.
            int indexToInsertFrom = this.customers.size() + THRESHOLD_HEADER;
            this.customers.addAll(customers);
            notifyItemRangeInserted(indexToInsertFrom, customers.size());
        }

        void clearCustomers() {
            customers.clear();
            notifyDataSetChanged();
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CustomViewHolder viewHolder;
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            // The default branch handles VIEW_TYPE_LIST_ITEM.
            switch (viewType){
                case VIEW_TYPE_HEADER:
                    View header = layoutInflater.inflate(R.layout.list_item_customer_header, parent, false);
                    viewHolder = new HeaderViewHolder(header);
                    break;
                case VIEW_TYPE_FOOTER:
                    View footer = layoutInflater.inflate(R.layout.list_item_customer_footer, parent, false);
                    viewHolder = new LoadingFooterViewHolder(footer);
                    break;
                default:
                    View customerRow = layoutInflater.inflate(R.layout.list_item_customer, parent, false);
                    CustomerViewHolder customerViewHolder = new CustomerViewHolder(customerRow);
                    viewHolder = customerViewHolder;
                    // The position is read at click time rather than bind time, so it reflects any
                    // rows inserted since binding. A row not laid out since a data change has no
                    // position; its tap is dropped.
                    customerViewHolder.row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = customerViewHolder.getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) {
                                return;
                            }
                            CustomerDetails customer = getCustomer(position);
                            customerRowClickListener.onCustomerRowClicked(customer);
                        }
                    });
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CustomViewHolder holder, int position) {
            switch (getItemViewType(position)){
                case VIEW_TYPE_HEADER:
                    break;
                case VIEW_TYPE_FOOTER:
                    break;
                default:
                    CustomerViewHolder customerHolder = ((CustomerViewHolder) holder);
                    int listItemPosition = position - THRESHOLD_HEADER;
                    // Colors alternate by position in the list, not by adapter position. Position
                    // 1 is list item 0, which is even, so it gets oddItemRowColor; position 2 gets
                    // evenItemRowColor.
                    @ColorInt int rowColor = listItemPosition % 2 == 0 ? oddItemRowColor : evenItemRowColor;
                    customerHolder.row.setBackgroundColor(rowColor);

                    // getCustomer subtracts the header, so position 1 maps to customers[0].
                    CustomerDetails customer = getCustomer(position) ;
                    customerHolder.emailTextView.setText(customer.getEmail());
                    customerHolder.nameTextView.setText(customer.getName());
                    customerHolder.phoneTextView.setText(customer.getPhone());
                    customerHolder.cityTextView.setText(customer.getCity());
                    customerHolder.countryTextView.setText(customer.getCountry());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            int count = THRESHOLD_HEADER + customers.size();
            count += isLoadingFooterVisible ? THRESHOLD_FOOTER : 0;
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Example with 3 customers: 0 is the header, 1 to 3 are list items, and 4 is the
            // footer. The footer branch is reached only while the footer is counted in
            // getItemCount.
            if (position == 0)
                return VIEW_TYPE_HEADER;
            else if (position < customers.size() + THRESHOLD_HEADER)
                return VIEW_TYPE_LIST_ITEM;
            else
                return VIEW_TYPE_FOOTER;
        }

        int getCustomerCount() {
            return customers.size();
        }

        void setLoadingFooterVisible(boolean isLoadingFooterVisible) {
            this.isLoadingFooterVisible = isLoadingFooterVisible;
            // A full refresh, because the footer row appears or disappears at the end of the list.
            notifyDataSetChanged();
        }

        boolean isLoadingFooterVisible() {
            return isLoadingFooterVisible;
        }

        public void onSaveInstanceState(Bundle outState) {
            // The list goes into the Bundle as parcelables and is read back by
            // onRestoreInstanceState when the adapter is constructed again.
            outState.putParcelableArrayList(SAVE_TAG_CUSTOMERS, customers);
        }

        private void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
            if (savedInstanceState == null)
                return;
            // Replaces the empty default list with the saved one; with no Bundle the empty list
            // stays.
            customers = savedInstanceState.getParcelableArrayList(SAVE_TAG_CUSTOMERS);
        }

        private CustomerDetails getCustomer(int position){
            return this.customers.get(position - THRESHOLD_HEADER);
        }
    }

    /**
     * The header binds no data, so onBindViewHolder skips it.
     */
    private class HeaderViewHolder extends CustomViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);

        }
    }

    private class CustomerViewHolder extends CustomViewHolder {
        /**
         * The whole item view, used both as the click target and for the row background color.
         */
        View row;
        TextView emailTextView;
        TextView nameTextView;
        TextView phoneTextView;
        TextView cityTextView;
        TextView countryTextView;

        CustomerViewHolder(View itemView) {
            super(itemView);
            this.row = itemView;
            this.emailTextView = (TextView) itemView.findViewById(R.id.list_item_customer_email);
            this.nameTextView = (TextView) itemView.findViewById(R.id.list_item_customer_name);
            this.phoneTextView = (TextView) itemView.findViewById(R.id.list_item_customer_phone);
            this.cityTextView = (TextView) itemView.findViewById(R.id.list_item_customer_city);
            this.countryTextView = (TextView) itemView.findViewById(R.id.list_item_customer_country);
        }
    }

    private class LoadingFooterViewHolder extends CustomViewHolder {
        LinearLayout loadingFooterLayout;
        ProgressBar loadingFooterProgressBar;

        LoadingFooterViewHolder(View itemView) {
            super(itemView);
            this.loadingFooterLayout = (LinearLayout) itemView;
            this.loadingFooterProgressBar = (ProgressBar) itemView.findViewById(R.id.loading_footer_progress_bar);
        }
    }

    /**
     * Views, adapter and layout manager are assigned in onCreateView or onViewCreated, and used by
     * the SearchCustomerView callbacks afterwards.
     */
    private CustomersAdapter adapter;
    private EditText searchByCodeInput;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private View progressBar;
    private View searchByCodeButton;
    private View searchByCriteriaTitle;
    private View searchByCriteriaForm;
    private View searchButton;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View noCustomersLayout;
    /**
     * Pixel form of BOTTOM_SCROLL_THRESHOLD_DP, compared against scroll offsets in the scroll
     * listener.
     */
    private float bottomScrollThresholdPx;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    private interface OnCustomerRowClickListener {
        void onCustomerRowClicked(CustomerDetails customer);
    }
}
