/*
 * Shows the voucher part of a transaction: the booked vouchers a customer holds and the
 * amount-type voucher templates that can be registered for cash, and forwards taps on either list
 * to a presenter. onViewCreated reads the card id, vouchers, templates and currency from the
 * hosting TransactionActivity and hands them to the presenter, which calls the view methods back
 * to fill the lists and open the two dialogs. Row taps travel from the adapters through two
 * private listener interfaces to the presenter, which chooses the dialog to show. The
 * booked-vouchers adapter also listens to both dialogs, so a used or reverted voucher removes its
 * row and a registered cash voucher adds one. For that, setBookedVouchersTable must run before a
 * dialog is first created, because each dialog takes the adapter present at that moment.
 */
package com.jalmevel.android.terminal.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmevel.android.common.localization.TimeUtil;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.RegisterCashVoucherDialog;
import com.jalmevel.android.terminal.UseBookedVoucherDialog;
import com.jalmevel.android.terminal.presenter.TransactionVouchersPresenter;
import com.jalmevel.android.terminal.presenter.TransactionVouchersPresenterImpl;
import com.jalmevel.android.terminal.view.TransactionVouchersView;
import com.jalmevel.android.terminal.view.activity.TransactionActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("Convert2Diamond")
public class TransactionVouchersFragment extends Fragment implements TransactionVouchersView {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = TransactionVouchersFragment.class.getSimpleName();

    /**
     * Reads the presenter field when the tap happens, not when the listener is built, so it works
     * even though the presenter is only assigned later in onViewCreated.
     */
    private OnVoucherClickListener voucherClickListener = new OnVoucherClickListener() {
        @Override
        public void onVoucherClicked(Voucher voucher) {
            presenter.onVoucherClicked(voucher);
        }
    };

    /**
     * Same pattern as the booked-voucher listener: template taps reach the presenter through the
     * field read at tap time.
     */
    private OnVoucherTemplateClickListener voucherTemplateClickListener = new OnVoucherTemplateClickListener() {
        @Override
        public void onVoucherTemplateClicked(VoucherTemplate voucherTemplate) {
            presenter.onVoucherTemplateClicked(voucherTemplate);
        }
    };

    /**
     * Created lazily on the first show call and then kept for as long as this fragment instance
     * lives.
     */
    private UseBookedVoucherDialog useBookedVoucherDialog;

    private RegisterCashVoucherDialog registerCashVoucherDialog;

    /**
     * Created by setBookedVouchersTable and replaced on each call; it also receives the results of
     * both dialogs.
     */
    private BookedVouchersAdapter bookedVouchersAdapter;

    /**
     * Assigned in onViewCreated; it decides which of the view methods below run and when.
     */
    private TransactionVouchersPresenter presenter;

    /**
     * Both views are looked up once in onViewCreated; setBookedVouchersTable is the only place
     * that makes them visible.
     */
    private RecyclerView bookedVouchersRecyclerView;
    private View bookedVouchersTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_transaction_vouchers, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bookedVouchersRecyclerView = (RecyclerView) view.findViewById(R.id.transaction_vouchers_booked_vouchers);
        bookedVouchersTitle = view.findViewById(R.id.transaction_vouchers_booked_vouchers_title);
        // The cast needs TransactionActivity as host; any other host throws ClassCastException
        // here, before the try block.
        TransactionActivity transactionActivity = (TransactionActivity) getActivity();

        try {
            // The activity's data are read anew each time the view is created, and the saved state
            // is passed along for the presenter to restore from.
            presenter = new TransactionVouchersPresenterImpl(this,
                    getContext(),
                    transactionActivity.getCustomerCardId(),
                    transactionActivity.getVouchers(),
                    transactionActivity.getVoucherTemplates(),
                    transactionActivity.getCurrency(),
                    savedInstanceState);
        } catch (Exception e) {
            // Without a presenter the screen closes, as the activity does without its own.
            e.printStackTrace();
            transactionActivity.finish();
        }
    }

    /**
     * Builds a fresh vertical layout manager and adapter on every call, replacing whatever adapter
     * the list had before.
     */
    @Override
    public void setBookedVouchersTable(List<Voucher> bookedVouchers, String currency) {
        bookedVouchersRecyclerView.setVisibility(View.VISIBLE);
        bookedVouchersTitle.setVisibility(View.VISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        bookedVouchersRecyclerView.setLayoutManager(layoutManager);
        // The adapter keeps the caller's list object itself, so removals and additions from the
        // dialogs change that same list.
        bookedVouchersAdapter = new BookedVouchersAdapter(bookedVouchers, currency, voucherClickListener);

        bookedVouchersRecyclerView.setAdapter(bookedVouchersAdapter);
        // Draws a divider between rows in the same orientation as the layout manager.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(bookedVouchersRecyclerView.getContext(),layoutManager.getOrientation());
        bookedVouchersRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void showUseBookedVoucherDialog(Voucher voucher, boolean requirePin, String currency) {
        // The dialog is built once and reused. requirePin and currency from the first call stay in
        // effect, and later values are ignored. Its listener is whichever adapter existed at that
        // moment.
        if (useBookedVoucherDialog == null) {
            try {
                // If construction throws, the field stays null and nothing is shown for this tap;
                // the next call tries to build the dialog again.
                useBookedVoucherDialog = new UseBookedVoucherDialog(getContext(),requirePin, currency);
                useBookedVoucherDialog.setVoucherUsedListener(bookedVouchersAdapter);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // The voucher is passed on every show, so the one reused dialog serves whichever voucher
        // was tapped.
        useBookedVoucherDialog.show(voucher);
    }

    @Override
    public void showVoucherTemplatesTable(List<VoucherTemplate> voucherTemplates, String currency) {
        // getView() gives the layout only between onCreateView and onDestroyView; the template
        // views are looked up on each call rather than kept in fields.
        RecyclerView voucherTemplatesList = (RecyclerView) getView().findViewById(R.id.transaction_vouchers_voucher_templates);
        List<VoucherTemplate> availableVoucherTemplates = new ArrayList<>();
        // Keeps only templates of type AMOUNT; for example, three templates of which two are
        // AMOUNT give a two-row list, and none give a hidden section.
        for (VoucherTemplate voucherTemplate : voucherTemplates) {
            if (voucherTemplate.getType() == VoucherTemplate.Type.AMOUNT) {
                availableVoucherTemplates.add(voucherTemplate);
            }
        }
        TextView voucherTemplatesTitle = (TextView) getView().findViewById(R.id.transaction_vouchers_voucher_templates_title);

        // When nothing passes the filter, the title and list are hidden and the method returns
        // before setting an adapter, so any earlier adapter stays attached.
        if (Is.empty(availableVoucherTemplates)) {
            voucherTemplatesTitle.setVisibility(View.GONE);
            voucherTemplatesList.setVisibility(View.GONE);
            return;
        } else {
            voucherTemplatesTitle.setVisibility(View.VISIBLE);
            voucherTemplatesList.setVisibility(View.VISIBLE);
        }

        voucherTemplatesList.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));
        // A new adapter is made on each call, holding the filtered copy rather than the
        // presenter's list.
        voucherTemplatesList.setAdapter(new VoucherTemplatesAdapter(availableVoucherTemplates, currency, voucherTemplateClickListener));
    }

    @Override
    public void showRegisterCashVoucherDialog(VoucherTemplate voucherTemplate, String cardId, String currency) {
        // Same reuse rule as the booked-voucher dialog: card id and currency from the first
        // successful creation stay.
        if (registerCashVoucherDialog == null) {
            try {
                // As with the other dialog, a failed construction leaves the field null so a later
                // tap retries.
                registerCashVoucherDialog = new RegisterCashVoucherDialog(getContext(), cardId, currency);
                registerCashVoucherDialog.setCashVoucherRegisteredListener(bookedVouchersAdapter);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        registerCashVoucherDialog.show(voucherTemplate);
    }

    /**
     * Shows booked vouchers and keeps its list in step with the two dialogs: a used or reverted
     * voucher removes a row, a newly registered cash voucher appends one.
     */
    private class BookedVouchersAdapter extends RecyclerView.Adapter<BookedVouchersViewHolder> implements
            UseBookedVoucherDialog.OnBookedVoucherUsedListener,
            RegisterCashVoucherDialog.OnCashVoucherRegisteredListener {

        /**
         * Shared with the caller of setBookedVouchersTable and changed in place by the two dialog
         * callbacks.
         */
        private List<Voucher> vouchers;
        private String currency;
        private OnVoucherClickListener clickListener;

        BookedVouchersAdapter(List<Voucher> vouchers, String currency, OnVoucherClickListener clickListener) {
            this.vouchers = vouchers;
            this.currency = currency;
            this.clickListener = clickListener;
        }

        @Override
        public BookedVouchersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_booked_voucher, parent, false);
            final BookedVouchersViewHolder bookedVouchersViewHolder = new BookedVouchersViewHolder(view);
            bookedVouchersViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens rather than captured at bind
                    // time, so it follows rows that were removed or added after this holder was
                    // bound. A row that is being removed, or not laid out since a data change,
                    // has no position; its tap is dropped.
                    int position = bookedVouchersViewHolder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The position passed the NO_POSITION check above, so it indexes the current
                    // list.
                    Voucher voucher = vouchers.get(position);
                    clickListener.onVoucherClicked(voucher);
                }
            });

            return bookedVouchersViewHolder;
        }

        @Override
        public void onBindViewHolder(BookedVouchersViewHolder holder, int position) {
            Voucher voucher = vouchers.get(position);
            holder.nameTextView.setText(voucher.getDescription());

            // The validity line is built from the voucher's activeTo value, with the accent colour
            // resource passed to the formatter.
            holder.validityTextView.setText(TimeUtil.getVoucherValidityTextHtml(holder.itemView.getContext(),
                    voucher.getActiveTo(),
                    R.color.accent));

            // The price comes from the voucher's template amount, followed by a space and the
            // currency.
            holder.priceTextView.setText(voucher.getVoucherTemplate().getAmount() + " " + currency);
        }

        @Override
        public int getItemCount() {
            return vouchers.size();
        }

        /**
         * Finds the first voucher whose QR code equals qrCode and removes that row. A QR code that
         * is not in the list leaves it as it is.
         */
        @Override
        public void onBookedVoucherUsedOrReverted(@SuppressWarnings("ParameterCanBeLocal") String qrCode) {
            // -1 means no match; the break stops at the first match, so if several vouchers share
            // a QR code each call removes only one of them.
            int removedItemPosition = -1;
            for (int i = 0; i < vouchers.size(); i++) {
                if (vouchers.get(i).getQrCode().equals(qrCode)) {
                    removedItemPosition = i;
                    break;
                }
            }
            if (removedItemPosition == -1) {
                return;
            }
            vouchers.remove(removedItemPosition);
            // Announcing only the removed position lets RecyclerView animate that row and move the
            // rows below it up by one.
            notifyItemRemoved(removedItemPosition);
        }

        @Override
        public void onCashVoucherRegistered(Voucher voucher) {
            // Appended at the end; notifyDataSetChanged rebinds every row rather than only the new
            // last one.
            vouchers.add(voucher);
            notifyDataSetChanged();
        }
    }

    /**
     * Lets the template adapter report taps without holding the presenter directly.
     */
    private interface OnVoucherTemplateClickListener {
        void onVoucherTemplateClicked(VoucherTemplate voucherTemplate);
    }

    /**
     * Lets the booked-voucher adapter report taps without holding the presenter directly.
     */
    private interface OnVoucherClickListener {
        void onVoucherClicked(Voucher voucher);
    }

    /**
     * Lists voucher templates with their description and either their point cost or their cash
     * amount.
     */
    private class VoucherTemplatesAdapter extends RecyclerView.Adapter<VoucherTemplatesAdapter.VoucherTemplatesViewHolder> {
        private List<VoucherTemplate> voucherTemplates;
        private OnVoucherTemplateClickListener clickListener;
        private String pointsAbbreviation;
        private String currency;

        VoucherTemplatesAdapter(List<VoucherTemplate> voucherTemplates, String currency, OnVoucherTemplateClickListener clickListener) {
            this.clickListener = clickListener;
            this.voucherTemplates = voucherTemplates;
            this.currency = currency;
            // Read once per adapter through the fragment's getString, so the adapter must be
            // created while the fragment is attached.
            pointsAbbreviation = getString(R.string.points_abbreviation);
        }

        @Override
        public VoucherTemplatesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final VoucherTemplatesViewHolder holder = new VoucherTemplatesViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item_merchant_item, parent, false));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it follows the row's current place in
                    // the list.
                    VoucherTemplate selectedVoucherTemplate = voucherTemplates.get(holder.getAdapterPosition());
                    clickListener.onVoucherTemplateClicked(selectedVoucherTemplate);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(VoucherTemplatesViewHolder holder, int position) {
            VoucherTemplate voucherTemplate = voucherTemplates.get(position);
            holder.nameTextView.setText(voucherTemplate.getDescription());
            // Points win whenever they are above zero, for example 50 points show as 50 and the
            // points abbreviation; zero or negative points fall back to the amount with the
            // currency.
            if (voucherTemplate.getPoints() > 0) {
                holder.valueTextView.setText(voucherTemplate.getPoints() + " " + pointsAbbreviation);
            } else {
                holder.valueTextView.setText(voucherTemplate.getAmount() + " " + currency);
            }
        }

        @Override
        public int getItemCount() {
            return voucherTemplates.size();
        }

        /**
         * Caches the two text views found once per inflated row, so binding does not search the
         * row layout again.
         */
        class VoucherTemplatesViewHolder extends RecyclerView.ViewHolder {
            TextView nameTextView;
            TextView valueTextView;

            VoucherTemplatesViewHolder(View itemView) {
                super(itemView);
                nameTextView = (TextView) itemView.findViewById(R.id.list_item_merchant_item_name);
                valueTextView = (TextView) itemView.findViewById(R.id.list_item_merchant_item_value);
            }
        }
    }

    /**
     * Caches the three text views found once per inflated booked-voucher row for reuse in
     * onBindViewHolder.
     */
    private class BookedVouchersViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        TextView validityTextView;
        TextView priceTextView;

        public BookedVouchersViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.list_item_booked_voucher_name);
            validityTextView = (TextView) itemView.findViewById(R.id.list_item_booked_voucher_validity);
            priceTextView = (TextView) itemView.findViewById(R.id.list_item_booked_voucher_price);
        }
    }
}
