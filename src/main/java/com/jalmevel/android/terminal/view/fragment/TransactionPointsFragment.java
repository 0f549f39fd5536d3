/*
 * Runs the points screen of a transaction as a passive view: it binds the widgets, hands button,
 * row and dialog clicks to a presenter, and draws whatever the presenter asks for through the
 * TransactionPointsView methods. The presenter is built in onViewCreated from data held by the
 * host TransactionActivity, after the widgets are bound, so they are ready if its constructor
 * draws on them. Three dialogs (item count, complete transaction, operations list) are built on
 * their first showing, kept in fields and reused. Later calls only refill their content and swap
 * button listeners. Four inner adapters fill the lists, with click callbacks that lead back to the
 * presenter.
 */
package com.jalmevel.android.terminal.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevel.android.common.model.dto.DiscountRange;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.common.util.Views;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.Operation;
import com.jalmevel.android.terminal.model.dto.OperationItemDetails;
import com.jalmevel.android.terminal.presenter.TransactionPointsPresenter;
import com.jalmevel.android.terminal.presenter.TransactionPointsPresenterImpl;
import com.jalmevel.android.terminal.view.TransactionPointsView;
import com.jalmevel.android.terminal.view.activity.TransactionActivity;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each TransactionPointsView method draws, toggles or reads a widget. The presenter decides what
 * happens and in which order.
 */
public class TransactionPointsFragment extends Fragment implements TransactionPointsView {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = TransactionPointsFragment.class.getSimpleName();

    /**
     * Up to two decimals, with trailing zeros dropped: 42.5 shows as "42.5" and 42.0 as "42".
     */
    private static final String FORMAT_TOTAL_AMOUNT = "{0,number,#.##}";

    /**
     * Assigned in onViewCreated. Every listener below dereferences it, so they only work once
     * construction has succeeded.
     */
    private TransactionPointsPresenter presenter;

    private TextView amountTextView;
    private TextView pointsTextView;

    private EditText amountEditText;
    private View loaderLayout;
    private View progressBar;
    private View addAmountButton;
    private Spinner currencySpinner;

    /**
     * Item count dialog state, filled on the first showConfirmItemCountDialog call and reused
     * after that.
     */
    private View itemCountDialogLayout;
    private AlertDialog itemCountDialog;
    private Button itemCountDialogCancelButton;
    private Button itemCountDialogAddButton;
    private TextView itemCountDialogName;
    private View itemCountDialogProgressBar;
    private NumberPicker itemCountNumberPicker;
    private TextView itemCountDialogQuantityTextView;

    /**
     * One dialog holds two panes, the discount choice and the PIN confirmation. The show methods
     * switch between them by visibility.
     */
    private AlertDialog completeTransactionDialog;
    private LinearLayout completeTransactionDialogChooseDiscountLayout;
    private LinearLayout completeTransactionDialogConfirmPinLayout;
    private TextView completeTransactionDialogTitleTextView;
    private TextView completeTransactionDialogTotalPercentage;
    private TextView completeTransactionDialogTotalValue;
    private TextView completeTransactionDialogPinTitleTextView;
    private TextView completeTransactionDialogPinTotalPercentage;
    private TextView completeTransactionDialogPinTotalValue;
    private Button completeTransactionDialogPositiveButton;
    private RecyclerView completeTransactionDialogDiscountsRecyclerView;
    private TextInputEditText completeTransactionDialogPinInput;
    private TextInputLayout completeTransactionDialogPinInputLayout;
    private DiscountsAdapter completeTransactionDialogDiscountsAdapter;
    private View transactionStatusLayout;

    /**
     * Operations dialog state. The adapter is replaced on every showing, and the dialog and its OK
     * button are kept.
     */
    private AlertDialog transactionOperationsDialog;
    private RecyclerView transactionOperationsDialogRecyclerView;
    private TransactionOperationsAdapter transactionOperationsAdapter;
    private Button transactionOperationsPositiveButton;

    /**
     * Shared by the products and promo tables, so a tap on a row in either list reaches the
     * presenter the same way.
     */
    private OnMerchantItemClickListener merchantItemClickListener = new OnMerchantItemClickListener() {
        @Override
        public void onMerchantItemClicked(MerchantItem merchantItem) {
            presenter.onMerchantItemClicked(merchantItem);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_transaction_points, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loaderLayout = view.findViewById(R.id.transaction_points_loader_layout);
        progressBar = view.findViewById(R.id.transaction_points_progress_bar);
        amountEditText = (EditText) view.findViewById(R.id.transaction_points_amount_input);
        addAmountButton = view.findViewById(R.id.transaction_points_amount_done_button);
        addAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onAddAmountButtonClicked();
            }
        });
        transactionStatusLayout = view.findViewById(R.id.transaction_points_status_layout);
        amountTextView = (TextView) view.findViewById(R.id.transaction_points_status_amount);
        pointsTextView = (TextView) view.findViewById(R.id.transaction_points_status_points);
        // The spinner stays hidden until showAddAmountCurrencySpinner makes it visible and gives
        // it an adapter.
        currencySpinner = (Spinner) getView().findViewById(R.id.transaction_points_amount_currency_spinner);
        view.findViewById(R.id.transaction_points_status_layout_operations_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onViewOperationsButtonClicked();
            }
        });
        view.findViewById(R.id.transaction_points_status_layout_revert_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onRevertAllButtonClicked();
            }
        });
        view.findViewById(R.id.transaction_points_status_layout_complete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onCompleteTransactionButtonClicked();
            }
        });
        // The cast requires the host to be a TransactionActivity. The customer card, items,
        // products, currency and any unfinished transaction all come from it.
        final TransactionActivity transactionActivity = (TransactionActivity) getActivity();
        // savedInstanceState is passed on so the presenter can restore what it wrote in
        // onSaveInstanceState.
        try {
            presenter = new TransactionPointsPresenterImpl(
                    this,
                    getContext(),
                    transactionActivity.getCustomerCardId(),
                    transactionActivity.getPromoItems(),
                    transactionActivity.getProducts(),
                    transactionActivity.getCurrency(),
                    transactionActivity.getIncompleteTransaction(),
                    savedInstanceState
            );
        } catch (Exception e) {
            // If construction throws, the exception is printed and the screen closes, as the
            // activity does when its own presenter cannot be built.
            e.printStackTrace();
            // Closing the activity keeps the screen from staying open with a null presenter.
            transactionActivity.finish();
        }
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard when the fragment leaves the foreground, so it is not left over
        // another screen.
        Views.closeTheKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the presenter add its own state to the bundle it will later receive in its
        // constructor.
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public void showLoaderLayout(boolean show) {
        loaderLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProductsTable(List<MerchantItem> products, String currency) {
        // The table and its title are looked up and made visible only when the presenter supplies
        // products.
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.transaction_points_products);
        TextView textView = (TextView) getView().findViewById(R.id.transaction_points_products_title);
        recyclerView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);

        setMerchantItemTable(recyclerView, products, currency);
    }

    /**
     * Gives the list a vertical layout, a MerchantItemsAdapter and a divider. Each call adds
     * another decoration, so it is meant to run once per list.
     */
    private void setMerchantItemTable(RecyclerView recyclerView, List<MerchantItem> products, String currency) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new MerchantItemsAdapter(products, currency, merchantItemClickListener));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
    }

    @Override
    public void showTransactionStatusLayout(boolean show) {
        transactionStatusLayout.setVisibility(show? View.VISIBLE: View.GONE);
    }

    @Override
    public void setTransactionStatusLayout(double amount, double points, String currency) {
        // The string resource supplies the pattern. The amount and currency fill its placeholders.
        amountTextView.setText(MessageFormat.format(getString(R.string.info_transaction_amount), amount, currency));
        pointsTextView.setText(MessageFormat.format(getString(R.string.info_transaction_points), points, getString(R.string.points_abbreviation)));

    }

    /**
     * Shows a reusable dialog where the user picks a quantity of one merchant item between min and
     * max. The chosen count, item id and amount go to the presenter on Add.
     */
    @Override
    public void showConfirmItemCountDialog(final long merchantItemId, String name, final double merchantItemAmount, int min, int max) {
        // The layout, its views and the dialog are created only once. On later calls the same
        // widgets are filled with the new item's values.
        if (itemCountDialogLayout == null) {
            itemCountDialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_merchant_item_count, null);

            itemCountNumberPicker = (NumberPicker) itemCountDialogLayout.findViewById(R.id.dialog_merchant_item_count_input);
            // Keeps the quantity text in step with the picker as the user scrolls it.
            itemCountNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                    itemCountDialogQuantityTextView.setText(MessageFormat.format(
                            getString(R.string.info_merchant_items_quantity_selected), newVal
                    ));
                }
            });
            itemCountDialogName = (TextView) itemCountDialogLayout.findViewById(R.id.dialog_merchant_item_count_name);
            // The loader toggles between VISIBLE and INVISIBLE, so it keeps its space and the
            // dialog does not resize.
            itemCountDialogProgressBar = itemCountDialogLayout.findViewById(R.id.dialog_merchant_item_count_progress_bar);
            itemCountDialogQuantityTextView = (TextView) itemCountDialogLayout.findViewById(R.id.dialog_merchant_item_count_text);

            // Not cancelable by back or outside taps, so only the two buttons close it. Both
            // buttons get null listeners here; the positive one is replaced below.
            itemCountDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                    .setView(itemCountDialogLayout)
                    .setCancelable(false)
                    .setNeutralButton(R.string.cancel, null)
                    .setPositiveButton(R.string.button_add, null)
                    .show();
        }

        itemCountDialogName.setText(name);
        // The range and the start value are reset on each showing. For example, min 1 and max 5
        // start the picker at 1 and label the quantity 1.
        itemCountNumberPicker.setMinValue(min);
        itemCountNumberPicker.setMaxValue(max);
        // Stops the wheel from wrapping from max back to min.
        itemCountNumberPicker.setWrapSelectorWheel(false);
        itemCountNumberPicker.setValue(min);

        itemCountDialogQuantityTextView.setText(MessageFormat.format(
                getString(R.string.info_merchant_items_quantity_selected), min
        ));

        itemCountDialog.show();

        // AlertDialog buttons exist only once the dialog has been shown. They are fetched after
        // show and cached for enableItemCountDialogButtons.
        if (itemCountDialogAddButton == null) {
            itemCountDialogAddButton = itemCountDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            itemCountDialogCancelButton = itemCountDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        }
        // The listener is replaced on every showing so it captures this call's item id and amount.
        // Setting it on the button directly also keeps a tap on Add from dismissing the dialog, so
        // the presenter closes it through hideConfirmItemCountDialog.
        itemCountDialogAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onMerchantItemCountConfirmed(
                        merchantItemId, itemCountNumberPicker.getValue(), merchantItemAmount);

            }
        });
    }

    /**
     * Expects showConfirmItemCountDialog to have run, since both buttons are cached there.
     */
    @Override
    public void enableItemCountDialogButtons(boolean enable) {
        itemCountDialogAddButton.setEnabled(enable);
        itemCountDialogCancelButton.setEnabled(enable);
    }

    @Override
    public void showItemCountDialogLoader(boolean show) {
        itemCountDialogProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public Editable getAmountEntered() {
        return amountEditText.getText();
    }

    /**
     * Shows the message as the input's inline error. onFragmentNotVisible clears it.
     */
    @Override
    public void showAddAmountError(int messageResId) {
        amountEditText.setError(getString(messageResId));
    }

    @Override
    public void clearAmountEntered() {
        amountEditText.setText("");
    }

    @Override
    public void enableAddAmountButton(boolean enabled) {
        addAmountButton.setEnabled(enabled);
    }

    @Override
    public void showAddAmountLoader(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void closeTheKeyboard() {
        Views.closeTheKeyboard(getActivity());
    }

    @Override
    public void updateCustomerProfile(CustomerDetailsWrapper wrapper) {
        FragmentActivity activity = getActivity();
        // After the fragment is detached getActivity returns null, and the update is dropped.
        if (activity != null) {
            ((TransactionActivity) activity).updateCustomerProfile(wrapper);
        }
    }

    @Override
    public void hideConfirmItemCountDialog() {
        // Safe to call at any time: it does nothing if the dialog was never built or is already
        // hidden.
        if (itemCountDialog != null && itemCountDialog.isShowing()) {
            itemCountDialog.dismiss();
        }
    }

    /**
     * A one-off dialog, built anew on each call. Only OK calls the presenter; Cancel just closes
     * it.
     */
    @Override
    public void showTransactionCancelConfirmationDialog(@StringRes int messageResId) {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.title_revert_transaction)
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onTransactionRevertConfirmed();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void finish() {
        // Does nothing when the fragment is no longer attached to an activity.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void setPromoItemsTable(List<MerchantItem> promoItems) {
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.transaction_points_promo_items);
        TextView textView = (TextView) getView().findViewById(R.id.transaction_points_promo_items_title);
        recyclerView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);

        // Promo items are bound with no currency.
        setMerchantItemTable(recyclerView, promoItems, null);
    }

    @Override
    public void showMessage(int messageResId) {
        // A fragment that is not attached has no context, so the message is dropped.
        if (getContext() == null) {
            return;
        }
        Toast.makeText(getContext(), messageResId, Toast.LENGTH_LONG).show();
    }

    /**
     * Not an override: the back decision comes entirely from the presenter, and the result is
     * passed on to the caller unchanged.
     */
    public boolean onBackPressed() {
        return presenter.onBackPressed();
    }

    /**
     * Lists the transaction's operations with a revert button per row, in a dialog that is built
     * once and reused.
     */
    @Override
    public void showTransactionOperationsDialog(Operation[] operations, String currency) {
        if (transactionOperationsDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_transaction_operations, null);
            transactionOperationsDialogRecyclerView = (RecyclerView) view.findViewById(R.id.dialog_transaction_operations_recycler_view);
            transactionOperationsDialogRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            transactionOperationsDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                    .setTitle(R.string.transaction_operations)
                    .setView(view)
                    .setPositiveButton(R.string.ok, null).show();
            // Cached because enableTransactionOperationsDialogCancellation toggles it later.
            transactionOperationsPositiveButton = transactionOperationsDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }
        // Re-enables closing on each showing, since a revert in progress may have turned it off
        // through enableTransactionOperationsDialogCancellation.
        transactionOperationsDialog.setCancelable(true);
        transactionOperationsPositiveButton.setEnabled(true);

        // A fresh adapter per showing also starts with an empty set of loader rows. Revert taps
        // reach the presenter with the row's Operation.
        transactionOperationsAdapter = new TransactionOperationsAdapter(currency, new OnRevertOperationClickListener() {
            @Override
            public void onRevertOperationClicked(Operation revertedOperation) {
                presenter.onRevertOperationClicked(revertedOperation);
            }
        });
        transactionOperationsAdapter.setOperations(operations);
        transactionOperationsDialogRecyclerView.setAdapter(transactionOperationsAdapter);

        // The dialog is already visible on the first call because the builder showed it, so show
        // is skipped then.
        if (!transactionOperationsDialog.isShowing()) {
            transactionOperationsDialog.show();
        }
    }

    @Override
    public void hideTransactionOperationsDialog() {
        if (transactionOperationsDialog != null && transactionOperationsDialog.isShowing()) {
            // Does nothing if the dialog was never built or is already closed.
            transactionOperationsDialog.cancel();
        }
    }

    @Override
    public void enableTransactionOperationsDialogCancellation(boolean enable) {
        // Before the first showing there is no dialog or cached button to toggle.
        if (transactionOperationsDialog == null) {
            return;
        }
        transactionOperationsDialog.setCancelable(enable);
        transactionOperationsPositiveButton.setEnabled(enable);
    }

    @Override
    public void showTransactionOperationLoader(Operation operation, boolean show) {
        // Expects showTransactionOperationsDialog to have run, because the adapter is assigned
        // only there.
        transactionOperationsAdapter.showLoaderFor(operation, show);
    }

    @Override
    public void removeTransactionOperation(Operation operation) {
        // Before the first showing there is no adapter, and the call does nothing.
        if (transactionOperationsAdapter != null) {
            transactionOperationsAdapter.remove(operation);
        }
    }

    @Override
    public void finishWithResult(Bundle result) {
        ((TransactionActivity) getActivity()).finishWithResult(result);
    }

    /**
     * Fills the spinner from the presenter's list. Its selection is read back through
     * getAddAmountCurrency.
     */
    @Override
    public void showAddAmountCurrencySpinner(List<String> currencies) {
        currencySpinner.setVisibility(View.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_row, currencies);
        currencySpinner.setAdapter(adapter);
    }

    @Override
    public void showCurrency(String currency) {
        TextView addAmountCurrencyTextView = (TextView) getView().findViewById(R.id.transaction_points_amount_currency);
        addAmountCurrencyTextView.setVisibility(View.VISIBLE);
        // Wraps the code in parentheses, so "EUR" shows as "(EUR)".
        addAmountCurrencyTextView.setText("(" + currency + ")");
    }

    @Override
    public String getAddAmountCurrency() {
        // Returns null before onViewCreated or while the spinner has no selection, for example
        // when no currencies were given.
        if (currencySpinner == null || currencySpinner.getSelectedItem() == null) {
            return null;
        }
        return currencySpinner.getSelectedItem().toString();

    }

    /**
     * Not cancelable, so the user must pick "discard all", which goes to the presenter, or cancel,
     * which just closes the dialog.
     */
    @Override
    public void showSwitchToOfflineModeDialog() {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.title_dialog_switch_to_offline_mode)
                .setMessage(R.string.question_switch_to_offline_mode_open_transaction)
                .setCancelable(false)
                .setPositiveButton(R.string.discard_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onShowSwitchToOfflineModeButtonClicked();
                    }
                }).setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * Removes the amount input's error so it is not still showing when the fragment is next
     * displayed.
     */
    public void onFragmentNotVisible() {
        amountEditText.setError(null);
    }

    private interface OnMerchantItemClickListener {
        void onMerchantItemClicked(MerchantItem merchantItem);
    }

    /**
     * Binds merchant items to rows and reports the tapped item through the listener.
     */
    private class MerchantItemsAdapter extends RecyclerView.Adapter<MerchantItemsAdapter.MerchantItemsViewHolder> {

        private List<MerchantItem> merchantItems;
        private String currency;
        private String pointsAbbreviation;
        private OnMerchantItemClickListener listener;

        MerchantItemsAdapter(List<MerchantItem> merchantItems, String currency, OnMerchantItemClickListener listener) {
            this.merchantItems = merchantItems;
            this.currency = currency;
            // Read once here rather than on every bind.
            this.pointsAbbreviation = getString(R.string.points_abbreviation);
            this.listener = listener;
        }

        @Override
        public MerchantItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            final MerchantItemsViewHolder merchantItemsViewHolder = new MerchantItemsViewHolder(
                    li.inflate(R.layout.list_item_merchant_item, parent, false)
            );
            // The position is read at tap time, so the item matches the row's current place in the
            // list.
            merchantItemsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MerchantItem merchantItem = merchantItems.get(merchantItemsViewHolder.getAdapterPosition());
                    listener.onMerchantItemClicked(merchantItem);
                }
            });
            return merchantItemsViewHolder;
        }

        @Override
        public void onBindViewHolder(MerchantItemsViewHolder holder, int position) {
            MerchantItem merchantItem = merchantItems.get(position);
            holder.nameTextView.setText(merchantItem.getName());
            // Points take priority: an item with points above zero shows them, and any other item
            // shows its amount with the adapter's currency.
            if (merchantItem.getPoints() > 0) {
                holder.valueTextView.setText(merchantItem.getPoints() + " " + pointsAbbreviation);
            } else {
                holder.valueTextView.setText(merchantItem.getAmount() + " " + currency);
            }
        }

        @Override
        public int getItemCount() {
            return merchantItems.size();
        }

        class MerchantItemsViewHolder extends RecyclerView.ViewHolder {
            TextView nameTextView;
            TextView valueTextView;

            MerchantItemsViewHolder(final View itemView) {
                super(itemView);
                nameTextView = (TextView) itemView.findViewById(R.id.list_item_merchant_item_name);
                valueTextView = (TextView) itemView.findViewById(R.id.list_item_merchant_item_value);
            }
        }
    }

    private interface OnDiscountCheckListener {
        void onDiscountChecked(DiscountRange discountRangeChecked);
    }

    /**
     * A checklist of discount ranges. Taps toggle membership in checkedDiscountRanges, repaint the
     * row and report to the listener so the totals can be redrawn.
     */
    private class DiscountsAdapter extends RecyclerView.Adapter<DiscountsViewHolder> {

        private static final String FORMAT_DISCOUNT_PERCENTAGE = "{0,number,#.##}";
        /**
         * Starts empty so getItemCount is 0 until setDiscountRanges is called.
         */
        private DiscountRange[] discountRanges = new DiscountRange[0];
        private String discountNamePercentageFormat;
        /**
         * Kept across rebinds and read by the presenter when discounts are confirmed. A new
         * adapter starts with nothing checked.
         */
        private Set<DiscountRange> checkedDiscountRanges = new HashSet<>();
        private OnDiscountCheckListener listener;
        @ColorInt
        private int checkedDiscountColor;
        @ColorInt
        private int oddDiscountColor;
        @ColorInt
        private int evenDiscountColor;

        DiscountsAdapter(OnDiscountCheckListener listener) {
            this.listener = listener;
        }

        /**
         * Refreshes all rows. The checked set is left as it is.
         */
        void setDiscountRanges(DiscountRange[] discountRanges) {
            this.discountRanges = discountRanges;
            notifyDataSetChanged();
        }

        @Override
        public DiscountsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // The format and colours come from the parent's context. A holder is created before
            // any bind, so they are set before onBindViewHolder reads them.
            discountNamePercentageFormat = context.getString(R.string.discount_name_percentage);
            checkedDiscountColor = ContextCompat.getColor(context, R.color.light_background);
            oddDiscountColor = ContextCompat.getColor(context, R.color.background_discount_row_odd);
            evenDiscountColor = ContextCompat.getColor(context, R.color.background_discount_row_even);
            LayoutInflater li = LayoutInflater.from(context);

            final DiscountsViewHolder discountsViewHolder = new DiscountsViewHolder(
                    li.inflate(R.layout.list_item_discount_range, parent, false)
            );
            discountsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = discountsViewHolder.getAdapterPosition();
                    DiscountRange discountRange = getItem(position);
                    // Toggle: a second tap on a checked range unchecks it.
                    if (checkedDiscountRanges.contains(discountRange)) {
                        checkedDiscountRanges.remove(discountRange);
                    } else {
                        checkedDiscountRanges.add(discountRange);
                    }
                    // The set is already updated when the listener runs, so it reads the new
                    // selection.
                    listener.onDiscountChecked(discountRange);
                    // Rebinds only this row so its background switches between the checked colour
                    // and its stripe colour.
                    notifyItemChanged(position);
                }
            });
            return discountsViewHolder;
        }

        @Override
        public void onBindViewHolder(DiscountsViewHolder holder, int position) {
            DiscountRange discountRange = getItem(position);
            boolean even = position % 2 == 0;

            // Rows count from one, so an even position is an odd row.
            holder.itemView.setBackgroundColor(
                    checkedDiscountRanges.contains(discountRange) ? checkedDiscountColor : (even ? oddDiscountColor : evenDiscountColor)
            );
            // Same two-decimal pattern as the totals: 12.5 shows as "12.5" and 10.0 as "10".
            String discountPercentage = MessageFormat.format(FORMAT_DISCOUNT_PERCENTAGE, discountRange.getDiscountPercentage());
            String discountNameAndPercentage = MessageFormat.format(discountNamePercentageFormat,discountRange.getDiscountName(),discountPercentage);
            holder.textView.setText(discountNameAndPercentage);
        }

        @Override
        public int getItemCount() {
            return discountRanges.length;
        }

        /**
         * Supplies stable ids, which showCompleteTransactionDiscountDialog enables, so rows keep
         * identity across notifyDataSetChanged.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        DiscountRange getItem(int position) {
            return discountRanges[position];
        }

        DiscountRange getItemById(long id) {
            for (DiscountRange discountRange : discountRanges) {
                if (discountRange.getId() == id) {
                    return discountRange;
                }
            }
            return null;
        }

        Set<DiscountRange> getCheckedDiscountRanges() {
            return checkedDiscountRanges;
        }
    }

    /**
     * The percentage is an int and fills the resource's pattern as is.
     */
    private void setTotalDiscountPercentageMsg(TextView totalDiscountPercentageTextView, int totalDiscountPercentage) {
        totalDiscountPercentageTextView.setText(
                MessageFormat.format(
                        getString(R.string.complete_transaction_dialog_discount_total_percentage), totalDiscountPercentage
                )
        );
    }

    private void setTotalAmountAfterDiscountMsg(TextView totalAmountAfterDiscountTextView, double amountAfterDiscount, String currency) {
        // The amount is rounded to at most two decimals before going into the resource's pattern,
        // so 90.0 shows as "90".
        String amountDisplay = MessageFormat.format(FORMAT_TOTAL_AMOUNT, amountAfterDiscount);
        totalAmountAfterDiscountTextView.setText(
                MessageFormat.format(
                        getString(R.string.complete_transaction_dialog_total_value_with_discount), amountDisplay, currency
                )
        );
    }

    private class DiscountsViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        DiscountsViewHolder(View itemView) {
            super(itemView);
            // The row layout's root is cast to TextView, so list_item_discount_range must be a
            // single TextView.
            this.textView = (TextView) itemView;
        }
    }

    /**
     * Builds the complete-transaction dialog once. On later calls it returns at once, and the show
     * methods set the button text for the step themselves.
     */
    private void inflateCompleteTransactionDialog(int walletOperationStringId) {
        if (completeTransactionDialog != null) {
            return;
        }
        LinearLayout dialogView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_complete_transaction, null);
        completeTransactionDialogTitleTextView = (TextView) dialogView.findViewById(R.id.dialog_complete_transaction_discount_title);
        completeTransactionDialogChooseDiscountLayout = (LinearLayout) dialogView.findViewById(R.id.dialog_complete_transaction_discount_layout);
        completeTransactionDialogConfirmPinLayout = (LinearLayout) dialogView.findViewById(R.id.dialog_complete_transaction_pin_layout);
        completeTransactionDialogTotalPercentage = (TextView) dialogView.findViewById(R.id.dialog_complete_transaction_discount_total_percentage);
        completeTransactionDialogTotalValue = (TextView) dialogView.findViewById(R.id.dialog_complete_transaction_discount_total_value);
        completeTransactionDialogDiscountsRecyclerView = (RecyclerView) dialogView.findViewById(R.id.dialog_complete_transaction_discount_recycler_view);
        completeTransactionDialogDiscountsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        completeTransactionDialogPinTitleTextView = (TextView) dialogView.findViewById(R.id.dialog_complete_transaction_pin_title);
        completeTransactionDialogPinTotalPercentage = (TextView) dialogView.findViewById(R.id.dialog_complete_transaction_pin_total_percentage);
        completeTransactionDialogPinTotalValue = (TextView) dialogView.findViewById(R.id.dialog_complete_transaction_pin_total_value);
        completeTransactionDialogPinInput = (TextInputEditText) dialogView.findViewById(R.id.dialog_complete_transaction_pin_input);
        completeTransactionDialogPinInputLayout = (TextInputLayout) dialogView.findViewById(R.id.dialog_complete_transaction_pin_input_layout);
        // Not cancelable, so it closes only through the neutral button or
        // hideCompleteTransactionDialog. The positive button gets its click handler from each show
        // method.
        completeTransactionDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.complete_transaction_dialog_title_add_discounts)
                .setView(dialogView)
                .setCancelable(false)
                .setNeutralButton(R.string.cancel, null)
                .setPositiveButton(walletOperationStringId, null)
                .show();
        completeTransactionDialogPositiveButton = completeTransactionDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's own listener means this handler must dismiss the dialog itself
        // before telling the presenter.
        completeTransactionDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeTransactionDialog.dismiss();
                presenter.onCompleteTransactionDialogDismissed();
            }
        });
    }

    /**
     * First step of completing a transaction: the user checks discount ranges and sees the total
     * percentage and the discounted amount update live.
     */
    @Override
    public void showCompleteTransactionDiscountDialog(final DiscountRange[] discountRanges, final double totalAmount, final String currency, int walletOperationStringId) {
        inflateCompleteTransactionDialog(walletOperationStringId);

        // Same dialog, discount pane shown and PIN pane hidden. The PIN step flips these.
        completeTransactionDialogChooseDiscountLayout.setVisibility(View.VISIBLE);
        completeTransactionDialogConfirmPinLayout.setVisibility(View.GONE);

        String ofAmount = MessageFormat.format(
                getResources().getString(R.string.complete_transaction_dialog_discounts_available_for), totalAmount, currency
        );
        completeTransactionDialogTitleTextView.setText(ofAmount);

        // Re-enabled because the PIN step may have left it disabled. No discount is required to
        // continue.
        completeTransactionDialogPositiveButton.setEnabled(true);
        completeTransactionDialogPositiveButton.setText(walletOperationStringId);
        completeTransactionDialogPositiveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the adapter field at click time, so it sees the adapter built on
                        // this showing.
                        presenter.onDiscountsConfirmed(completeTransactionDialogDiscountsAdapter.getCheckedDiscountRanges());
                    }
                }
        );

        // A new adapter on each showing starts with nothing checked, which matches the zero totals
        // drawn below.
        completeTransactionDialogDiscountsAdapter = new DiscountsAdapter(new OnDiscountCheckListener() {
            @Override
            public void onDiscountChecked(DiscountRange discountRangeChecked) {
                Set<DiscountRange> checkedDiscountRanges = completeTransactionDialogDiscountsAdapter.getCheckedDiscountRanges();

                // The presenter turns the checked set into one percentage and then into the amount
                // after discount. The view only shows both.
                int totalDiscountPercentage = presenter.getTotalDiscountPercentage(checkedDiscountRanges);

                setTotalDiscountPercentageMsg(completeTransactionDialogTotalPercentage, totalDiscountPercentage);

                double totalAmountAfterDiscount = presenter.calculateTotalAmountAfterDiscount(totalDiscountPercentage, totalAmount);

                setTotalAmountAfterDiscountMsg(completeTransactionDialogTotalValue, totalAmountAfterDiscount, currency);
            }
        });
        // Must come before setAdapter, because RecyclerView refuses to change stable ids while an
        // adapter has observers.
        completeTransactionDialogDiscountsAdapter.setHasStableIds(true);
        completeTransactionDialogDiscountsAdapter.setDiscountRanges(discountRanges);
        completeTransactionDialogDiscountsRecyclerView.setAdapter(completeTransactionDialogDiscountsAdapter);
        // The list is reused with the dialog, so its divider is added on the first showing only.
        if (completeTransactionDialogDiscountsRecyclerView.getItemDecorationCount() == 0) {
            completeTransactionDialogDiscountsRecyclerView.addItemDecoration(
                    new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL)
            );
        }

        // Starting totals with nothing checked: 0 percent and the full amount.
        setTotalDiscountPercentageMsg(completeTransactionDialogTotalPercentage, 0);

        setTotalAmountAfterDiscountMsg(completeTransactionDialogTotalValue, totalAmount, currency);

        // On the first call the builder has already shown the dialog.
        if (!completeTransactionDialog.isShowing()) {
            completeTransactionDialog.show();
        }
    }

    /**
     * Second step: the chosen discount is shown read-only, and the positive button sends the
     * entered PIN to the presenter.
     */
    @Override
    public void showCompleteTransactionPinDialog(int totalDiscountPercentage, double totalAmount, String currency, int walletOperationStringId) {
        inflateCompleteTransactionDialog(walletOperationStringId);

        completeTransactionDialogChooseDiscountLayout.setVisibility(View.GONE);
        completeTransactionDialogConfirmPinLayout.setVisibility(View.VISIBLE);
        completeTransactionDialogPinTitleTextView.setText(R.string.complete_transaction_dialog_call_to_action_confirm_with_pin);

        // Disabled until the PIN field holds non-blank text. The watcher below enables it.
        completeTransactionDialogPositiveButton.setEnabled(false);
        completeTransactionDialogPositiveButton.setText(walletOperationStringId);
        completeTransactionDialogPositiveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The raw Editable goes to the presenter, which checks it.
                        presenter.onPinConfirmed(completeTransactionDialogPinInput.getText());
                    }
                }
        );

        // Clears any PIN left from an earlier showing of the reused dialog.
        completeTransactionDialogPinInput.setText("");
        completeTransactionDialogPinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty, so "  " keeps the button disabled. Typing
                // also clears an earlier PIN error.
                completeTransactionDialogPositiveButton.setEnabled(s.toString().trim().length() != 0);
                completeTransactionDialogPinInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setTotalDiscountPercentageMsg(completeTransactionDialogPinTotalPercentage, totalDiscountPercentage);

        // The discounted amount is recomputed from the percentage the presenter chose, with the
        // same method as the discount step.
        double totalAmountAfterDiscount = presenter.calculateTotalAmountAfterDiscount(totalDiscountPercentage, totalAmount);

        setTotalAmountAfterDiscountMsg(completeTransactionDialogPinTotalValue, totalAmountAfterDiscount, currency);

        if (!completeTransactionDialog.isShowing()) {
            completeTransactionDialog.show();
        }
    }

    @Override
    public void hideCompleteTransactionDialog() {
        // Does nothing if the dialog was never built or is already hidden.
        if (completeTransactionDialog != null && completeTransactionDialog.isShowing()) {
            completeTransactionDialog.dismiss();
        }
    }

    /**
     * Lists the transaction's operations. loaderPositions marks rows, by index, whose revert is in
     * progress so they show a loader instead of the button.
     */
    private class TransactionOperationsAdapter extends RecyclerView.Adapter<TransactionOperationsViewHolder> {

        private List<Operation> operations = new ArrayList<>();
        private String currency;
        private String itemText;
        private String amountText;
        private String pointsText;
        private OnRevertOperationClickListener listener;
        private Set<Integer> loaderPositions = new HashSet<>();

        TransactionOperationsAdapter(String currency, OnRevertOperationClickListener listener) {
            this.currency = currency;
            this.listener = listener;
        }

        void setOperations(Operation[] operations) {
            this.operations.clear();
            // The array's contents are copied into the adapter's own list, so remove does not
            // touch the caller's array.
            this.operations.addAll(Arrays.asList(operations));
            notifyDataSetChanged();
        }

        /**
         * Finds the operation by equals, drops it with any loader flag at that index, and animates
         * its removal.
         */
        void remove(Operation operation) {
            int position = operations.indexOf(operation);
            operations.remove(position);
            loaderPositions.remove(position);
            notifyItemRemoved(position);
        }

        void showLoaderFor(Operation operation, boolean show) {
            int position = operations.indexOf(operation);
            // An operation that is not in the list is ignored.
            if (position == -1) {
                return;
            }
            // Showing rebinds one row. Hiding rebinds every row.
            if (show) {
                loaderPositions.add(position);
                notifyItemChanged(position);
            } else {
                loaderPositions.remove(position);
                notifyDataSetChanged();
            }
        }

        @Override
        public TransactionOperationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Labels are cached from the parent's context when a holder is created, before any
            // bind uses them.
            Context context = parent.getContext();
            itemText = context.getString(R.string.item);
            amountText = context.getString(R.string.amount);
            pointsText = context.getString(R.string.points_abbreviation);
            LayoutInflater li = LayoutInflater.from(context);
            View view = li.inflate(R.layout.list_item_transaction_operation, parent, false);
            final TransactionOperationsViewHolder viewHolder = new TransactionOperationsViewHolder(view);

            viewHolder.revertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time, so it points at the row's current
                    // index after earlier removals. A row that is being removed, or not laid out
                    // since a data change, has no position; its tap is dropped.
                    int position = viewHolder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The operation comes from the current list at tap time and goes to the
                    // presenter.
                    Operation op = operations.get(position);
                    listener.onRevertOperationClicked(op);
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(TransactionOperationsViewHolder holder, int position) {
            Operation operation = operations.get(position);
            // While a row's loader shows, its revert button is hidden so it cannot be tapped
            // again. INVISIBLE keeps both views' space, so the row does not shift.
            holder.revertButton.setVisibility(loaderPositions.contains(position) ? View.INVISIBLE : View.VISIBLE);
            holder.loader.setVisibility(loaderPositions.contains(position) ? View.VISIBLE : View.INVISIBLE);
            // Short date with medium time, in the device's default locale.
            String dateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(operation.getCreated());
            holder.timeTextView.setText(dateTime);
            // Points and amount are each left blank unless above zero.
            String operationPoints = operation.getPointAdded() > 0
                    ? operation.getPointAdded() + " " + pointsText : "";
            holder.pointsTextView.setText(operationPoints);
            // Always two decimals here, unlike the dialog totals: 12.5 shows as "12.50" followed
            // by the currency.
            String operationAmount = operation.getAmount() > 0
                    ? new DecimalFormat("0.00").format(operation.getAmount()) + " " + currency : "";
            holder.amountTextView.setText(operationAmount);

            // The amount label is the fallback for an operation with no item details.
            String details = amountText;
            if (!Is.empty(operation.getItemDetails())) {
                // Only the first item detail is shown, as its name or the generic item label
                // followed by " x " and the quantity.
                OperationItemDetails itemDetails = operation.getItemDetails()[0];
                details = !Is.empty(itemDetails.getName())
                        ? itemDetails.getName() + " x " + itemDetails.getQuantity()
                        : (itemText + " x " + itemDetails.getQuantity());
            }
            holder.detailsTextView.setText(details);
        }

        @Override
        public int getItemCount() {
            return operations.size();
        }
    }

    private class TransactionOperationsViewHolder extends RecyclerView.ViewHolder {

        Context context;
        TextView timeTextView;
        TextView amountTextView;
        TextView pointsTextView;
        TextView detailsTextView;
        View revertButton;
        View loader;

        /**
         * Caches the row's views once, so binding does not search the layout again.
         */
        TransactionOperationsViewHolder(View view) {
            super(view);
            this.context = view.getContext();
            timeTextView = (TextView) view.findViewById(R.id.list_item_transaction_operation_time);
            pointsTextView = (TextView) view.findViewById(R.id.list_item_transaction_operation_points);
            amountTextView = (TextView) view.findViewById(R.id.list_item_transaction_operation_amount);
            detailsTextView = (TextView) view.findViewById(R.id.list_item_transaction_operation_details);
            revertButton = view.findViewById(R.id.list_item_transaction_operation_revert);
            loader = view.findViewById(R.id.list_item_transaction_operation_loader);
        }
    }

    private interface OnRevertOperationClickListener {
        void onRevertOperationClicked(Operation operation);
    }
}
