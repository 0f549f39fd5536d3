/*
 * Shows the scanned customer's rewards as a list and lets the cashier confirm one, acting as the
 * view half of a presenter pair. onViewCreated builds the presenter from data read off the hosting
 * TransactionActivity, and the presenter drives the screen through the TransactionRewardsView
 * methods here: it fills the table, opens and closes the confirm dialog, and updates or removes
 * rows. The inner adapter turns each reward into one points row, plus a second row when it has a
 * mixed payment type. Taps go from the adapter to rewardClickListener, which checks redeemability
 * against the customer's points, read live from the activity.
 */
package com.jalmevel.android.terminal.view.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.presenter.TransactionRewardsPresenter;
import com.jalmevel.android.terminal.presenter.TransactionRewardsPresenterImpl;
import com.jalmevel.android.terminal.view.TransactionRewardsView;
import com.jalmevel.android.terminal.view.activity.TransactionActivity;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The host activity must be a TransactionActivity, because several methods cast getActivity() to
 * it.
 */
public class TransactionRewardsFragment extends Fragment implements TransactionRewardsView {
    private static final String LOG_TAG = TransactionRewardsFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private RewardsAdapter rewardsAdapter;
    private TransactionRewardsPresenter presenter;
    private ProgressDialog progressDialog;
    private View confirmRewardDialogLayout;
    private TextView confirmRewardDialogMessage;
    private TextInputEditText confirmRewardDialogPinInput;
    private TextView confirmRewardDialogToBePaid;
    private AlertDialog confirmRewardDialog;
    private Button confirmRewardDialogPositiveButton;

    /**
     * Redeemable taps go to the presenter with the exchange type of the tapped row, so a mixed
     * reward's two rows start different flows; other taps only show a toast.
     */
    private OnRewardClickListener rewardClickListener = new OnRewardClickListener() {
        @Override
        public void onRedeemableRewardClicked(Reward reward, Reward.ExchangeType rewardType) {
            presenter.onRewardClicked(reward, rewardType);
        }

        @Override
        public void onNotRedeemableRewardClicked() {
            showMessage(R.string.err_reward_not_redeemable);
        }
    };

    /**
     * Reads the balance from the activity on each call, so binds and taps use the current points;
     * while detached it reports 0.
     */
    private CustomerPointsOwner customerPointsOwner = new CustomerPointsOwner() {
        @Override
        public int getCustomerPoints() {
            int customerPoints = 0;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                customerPoints = ((TransactionActivity)activity).getCustomerPoints();
            }
            return customerPoints;
        }
    };

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public TransactionRewardsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_transaction_rewards, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.transaction_rewards_recycler_view);

        // A host of another type fails here with a ClassCastException.
        TransactionActivity activity = ((TransactionActivity)getActivity());

        try {
            // Every later use of presenter assumes this succeeded; the saved state is passed on so
            // the presenter can restore itself after recreation.
            presenter = new TransactionRewardsPresenterImpl(
                    this, getContext(),
                    activity.getRewardsForScannedCustomer(),
                    activity.getCurrency(),
                    activity.getCustomerCardId(),
                    savedInstanceState
            );
        } catch (Exception ex) {
            // Without a presenter the screen closes, as the activity does without its own.
            ex.printStackTrace();
            // If construction throws, presenter stays null and the activity is finished so no tap
            // can reach it.
            activity.finish();
        }
    }

    @Override
    public void setRewardsTable(List<Reward> rewardList, String currency) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Each call replaces the adapter with a new one built from rewardList; updateReward and
        // notifyCustomerPointsChanged use this field and need this method to have run first.
        rewardsAdapter = new RewardsAdapter(rewardList, currency, rewardClickListener, customerPointsOwner);
        recyclerView.setAdapter(rewardsAdapter);

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void showModalProgressDialog(boolean show) {
        if (show) {
            // Each show creates a new indeterminate dialog and keeps only the latest, so
            // show(false) dismisses that one.
            progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.please_wait), true);
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showConfirmRewardDialog(final boolean requireTerminalPin, final long rewardId, String rewardName, int points, double amountToBePaid, final Reward.ExchangeType rewardType, String currency) {
        // The dialog and its views are built once, on the first call; later calls reuse them and
        // only refresh text, PIN and the confirm handler, so requireTerminalPin only decides the
        // PIN field's visibility on that first call.
        if (confirmRewardDialogLayout == null) {
            confirmRewardDialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_give_reward, null);
            confirmRewardDialogMessage = (TextView) confirmRewardDialogLayout.findViewById(R.id.dialog_give_reward_message);
            confirmRewardDialogToBePaid = (TextView) confirmRewardDialogLayout.findViewById(R.id.dialog_give_reward_to_be_paid);
            confirmRewardDialogPinInput = (TextInputEditText) confirmRewardDialogLayout.findViewById(R.id.dialog_give_reward_pin_input);

            if (requireTerminalPin) {
                confirmRewardDialogLayout.findViewById(R.id.dialog_give_reward_pin_layout).setVisibility(View.VISIBLE);

                // Clears any error from setPinError as soon as the cashier edits the PIN.
                confirmRewardDialogPinInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        confirmRewardDialogPinInput.setError(null);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }

            // Both buttons get null listeners; show() must run before getButton, which returns the
            // positive button only once the dialog has been created.
            confirmRewardDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                    .setTitle(R.string.title_dialog_give_reward)
                    .setView(confirmRewardDialogLayout)
                    .setCancelable(false)
                    .setNeutralButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            // Replacing this button's click listener later bypasses AlertDialog's automatic
            // dismiss, so Confirm leaves the dialog open until hideConfirmRewardDialog is called;
            // Cancel still dismisses it.
            confirmRewardDialogPositiveButton = confirmRewardDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }

        // Cleared on every call so a PIN typed for an earlier reward is not reused.
        confirmRewardDialogPinInput.setText("");

        String confirmRewardMessage = getString(R.string.question_give_reward);

        // The resource is a MessageFormat pattern filled with the name, points and points
        // abbreviation in that order; MessageFormat groups numbers by locale, so 1500 points may
        // show as "1,500".
        confirmRewardDialogMessage.setText(
                MessageFormat.format(
                        confirmRewardMessage, rewardName, points, getString(R.string.points_abbreviation)
                )
        );

        int toBePaidVisibility = View.GONE;
        // The amount line is shown only for the mixed type, though its text is still set below
        // when hidden.
        if (rewardType == Reward.ExchangeType.POINTS_AMOUNT) {
            toBePaidVisibility = View.VISIBLE;
        }
        confirmRewardDialogToBePaid.setVisibility(toBePaidVisibility);

        String toBePaidMessage = getString(R.string.to_be_paid);
        // MessageFormat renders the double with at most three fraction digits and no padding, so
        // 12.5 shows as "12.5", not "12.50".
        confirmRewardDialogToBePaid.setText(MessageFormat.format(toBePaidMessage, amountToBePaid, currency));

        // Replaced on every call so Confirm sends this call's rewardId and type rather than those
        // captured on the first call.
        confirmRewardDialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onRewardConfirmed(rewardId, rewardType);
            }
        });

        // On the first call the builder's show() has already displayed it, so this only reopens a
        // dismissed dialog.
        if (!confirmRewardDialog.isShowing()) {
            confirmRewardDialog.show();
        }
    }

    @Override
    public void hideConfirmRewardDialog() {
        // May be called before any confirm dialog was ever built, hence the null check.
        if (confirmRewardDialog != null && confirmRewardDialog.isShowing()) {
            confirmRewardDialog.dismiss();
        }
    }

    @Override
    public Editable getConfirmRewardPinEditable() {
        // Valid only after showConfirmRewardDialog has run once, since the input field is created
        // there.
        return confirmRewardDialogPinInput.getText();
    }

    @Override
    public void setPinError(int errorId) {
        // Same precondition as getConfirmRewardPinEditable: the dialog must have been built.
        confirmRewardDialogPinInput.setError(getString(errorId));
    }

    @Override
    public void updateCustomerPoints(int newCustomerPoints) {
        // The activity holds the balance; customerPointsOwner reads it back on the next bind or
        // tap.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((TransactionActivity) activity).updateCustomerPoints(newCustomerPoints);
        }
    }

    @Override
    public void updateReward(long rewardId, int quantity) {
        // Requires setRewardsTable to have created the adapter.
        rewardsAdapter.updateReward(rewardId, quantity);
    }

    @Override
    public void showMessage(int messageId) {
        // After detach getContext() is null, and the message is dropped.
        if (getContext() != null) {
            Toast.makeText(getContext(), messageId, Toast.LENGTH_LONG).show();
        }
    }

    public void notifyCustomerPointsChanged(int newPoints) {
        // Rebinds every row so text colours reflect the balance now returned by
        // customerPointsOwner.
        rewardsAdapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's views; points rows use priceTextView, mixed rows use the mixed-payment
     * layout.
     */
    private class RewardViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        TextView priceTextView;
        View mixPaymentLayout;
        TextView mixPaymentPlus;
        TextView mixedPaymentAmountTextView;
        TextView mixedPaymentPointsTextView;

        RewardViewHolder(View itemView) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.list_item_reward_name);
            priceTextView = (TextView) itemView.findViewById(R.id.list_item_reward_price);
            mixPaymentLayout = itemView.findViewById(R.id.list_item_reward_mix_payment_layout);
            mixPaymentPlus = (TextView) itemView.findViewById(R.id.list_item_reward_mix_payment_plus);
            mixedPaymentAmountTextView = (TextView) itemView.findViewById(R.id.list_item_reward_mix_payment_amount);
            mixedPaymentPointsTextView = (TextView) itemView.findViewById(R.id.list_item_reward_mix_payment_points);
        }
    }

    /**
     * Rows are addressed two ways: position to (reward id, exchange type), and id to the Reward,
     * so both rows of a mixed reward share one Reward object.
     */
    private class RewardsAdapter extends RecyclerView.Adapter<RewardViewHolder> {
        private String pointsString;
        private String currency;
        private OnRewardClickListener clickListener;
        private CustomerPointsOwner customerPointsOwner;
        /**
         * item position pairs with reward id, reward type pairs.
         */
        private SparseArray<Pair<Long, Reward.ExchangeType>> positionRewardIdTypePairs = new SparseArray<>();
        /**
         * One entry per id; a duplicate id in the input list overwrites the earlier Reward here
         * while still adding its own rows.
         */
        private LongSparseArray<Reward> idRewardPairs = new LongSparseArray<>();

        RewardsAdapter(List<Reward> rewards, String currency, OnRewardClickListener clickListener, CustomerPointsOwner customerPointsOwner) {
            this.currency = currency;
            this.clickListener = clickListener;
            this.customerPointsOwner = customerPointsOwner;

            // Example: rewards A (mixed) and B (points only) give 0:(A,POINTS),
            // 1:(A,POINTS_AMOUNT), 2:(B,POINTS), so getItemCount is 3.
            int position = 0;
            for (Reward reward : rewards) {
                idRewardPairs.put(reward.getId(), reward);

                positionRewardIdTypePairs.put(position++, new Pair(reward.getId(), Reward.ExchangeType.POINTS));

                if (reward.hasMixedPaymentType()) {
                    positionRewardIdTypePairs.put(position++, new Pair(reward.getId(), Reward.ExchangeType.POINTS_AMOUNT));
                }
            }
        }

        void updateReward(long rewardId, int quantity) {
            // A quantity of zero or below removes every row of the reward instead of updating it.
            if (quantity <= 0) {
                removeReward(rewardId);
            } else {
                updateQuantity(rewardId, quantity);
            }
        }

        @Override
        public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stored here for onBindViewHolder, which always runs after at least one holder has
            // been created.
            pointsString = parent.getContext().getString(R.string.points_abbreviation);
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_reward, parent, false);
            final RewardViewHolder rewardViewHolder = new RewardViewHolder(view);
            rewardViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current adapter position is read at tap time, because the position this
                    // holder was bound to may have shifted after removals.
                    int position = rewardViewHolder.getAdapterPosition();
                    // A row that is being removed, or not laid out since a data change, has no
                    // position; its tap is dropped.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Reward reward = getRewardByPosition(position);
                    Reward.ExchangeType rewardType = getRewardType(position);

                    // Redeemability is checked against the balance at tap time, not the colour
                    // drawn at the last bind.
                    if (reward.isRedeemable(customerPointsOwner.getCustomerPoints())) {
                        clickListener.onRedeemableRewardClicked(reward, rewardType);
                    } else {
                        clickListener.onNotRedeemableRewardClicked();
                    }
                }
            });

            return rewardViewHolder;
        }

        @Override
        public void onBindViewHolder(RewardViewHolder rewardViewHolder, int position) {
            Reward reward = getRewardByPosition(position);
            Reward.ExchangeType rewardType = getRewardType(position);

            int textColorResId;

            // Rows the customer cannot afford are drawn in the not-redeemable colour but stay
            // clickable.
            if (reward.isRedeemable(customerPointsOwner.getCustomerPoints())) {
                textColorResId = R.color.default_text_color;
            } else {
                textColorResId = R.color.text_reward_not_redeemable;
            }

            int textColor = ContextCompat.getColor(rewardViewHolder.itemView.getContext(), textColorResId);

            rewardViewHolder.mixPaymentPlus.setTextColor(textColor);

            rewardViewHolder.nameTextView.setText(reward.getName());
            rewardViewHolder.nameTextView.setTextColor(textColor);

            // Both visibilities are set on every bind because recycled holders move between points
            // rows and mixed rows.
            boolean isMixed = rewardType == Reward.ExchangeType.POINTS_AMOUNT;

            rewardViewHolder.mixPaymentLayout.setVisibility(isMixed ? View.VISIBLE : View.GONE);
            rewardViewHolder.priceTextView.setVisibility(isMixed ? View.GONE : View.VISIBLE);

            if (isMixed) {
                // The amount and currency are joined as raw text, with no number formatting.
                rewardViewHolder.mixedPaymentAmountTextView.setText(
                        reward.getMixedPayment().getMixedPaymentAmount() + " " + currency
                );
                rewardViewHolder.mixedPaymentAmountTextView.setTextColor(textColor);

                rewardViewHolder.mixedPaymentPointsTextView.setText(
                        reward.getMixedPayment().getMixedPaymentPoints() + " " + pointsString
                );
                rewardViewHolder.mixedPaymentPointsTextView.setTextColor(textColor);
            } else {
                rewardViewHolder.priceTextView.setText(reward.getPoints() + " " + pointsString);
                rewardViewHolder.priceTextView.setTextColor(textColor);
            }
        }

        @Override
        public int getItemCount() {
            // Counting entries gives the row count only while keys stay 0..n-1 with no gaps, which
            // removeReward preserves.
            return positionRewardIdTypePairs.size();
        }

        private Reward.ExchangeType getRewardType(int position) {
            // The position must be a current key; otherwise get returns null and .second throws.
            return positionRewardIdTypePairs.get(position).second;
        }

        /**
         * rewardId must be in the map. Positions are collected before the id entry is deleted.
         * The last position goes first and the rows after each one move up, so positions stay
         * 0..n-1 and each notice names the row where the list holds it at that moment.
         */
        private void removeReward(long rewardId) {
            Reward reward = idRewardPairs.get(rewardId);
            Set<Integer> positions = getPositionsByRewardId(reward.getId());
            idRewardPairs.delete(rewardId);
            // Example: rows 0:(A,P), 1:(A,PA), 2:(B,P), removing A. Position 1 first: row 2 moves
            // to 1, key 2 is deleted, removal of 1 is notified. Then position 0: row 1 moves to 0,
            // key 1 is deleted, removal of 0 is notified, leaving 0:(B,P).
            for (int position : new TreeSet<>(positions).descendingSet()) {
                int count = positionRewardIdTypePairs.size();
                for (int later = position + 1; later < count; later++) {
                    positionRewardIdTypePairs.put(later - 1, positionRewardIdTypePairs.get(later));
                }
                // After the shift the last key holds a duplicate of the row above it, so dropping
                // it shortens the list by one.
                positionRewardIdTypePairs.delete(count - 1);
                notifyItemRemoved(position);
            }
        }

        private void updateQuantity(long rewardId, int quantity) {
            Reward reward = idRewardPairs.get(rewardId);
            Set<Integer> positions = getPositionsByRewardId(reward.getId());
            // Changing the shared Reward updates every row of it at once; each row is then
            // notified, and HashSet order does not matter for change notices.
            reward.setQuantityFree(quantity);
            for (int position : positions) {
                notifyItemChanged(position);
            }
        }

        private Reward getRewardByPosition(int position) {
            // The position's id, a boxed Long, is unboxed to look up the Reward.
            return idRewardPairs.get(positionRewardIdTypePairs.get(position).first);
        }

        private Set<Integer> getPositionsByRewardId(long rewardId) {
            Set<Integer> positions = new HashSet<>();

            // A linear scan over all rows, so its cost grows with the list.
            for (int i = 0; i < positionRewardIdTypePairs.size(); i++) {
                int position = positionRewardIdTypePairs.keyAt(i);
                Pair<Long, Reward.ExchangeType> idTypePair = positionRewardIdTypePairs.valueAt(i);

                // The Long is unboxed, so this compares values rather than references.
                if (idTypePair.first == rewardId) {
                    positions.add(position);
                }
            }

            return positions;
        }
    }

    /**
     * Separates the adapter's tap handling from what the fragment does with a tap.
     */
    private interface OnRewardClickListener {
        void onRedeemableRewardClicked(Reward reward, Reward.ExchangeType rewardType);
        void onNotRedeemableRewardClicked();
    }

    /**
     * Gives the adapter the current points without a direct reference to the activity.
     */
    private interface CustomerPointsOwner {
        int getCustomerPoints();
    }
}
