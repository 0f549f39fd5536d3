/*
 * Lists stored offline transactions under a header row and lets the user send or retry each one.
 * The presenter created in onCreate either supplies the list through setTransactions or asks for
 * the empty-state layout. A row's button click goes through OnOfflineTransactionSendClickListener
 * back to the presenter. The presenter then reports state changes through
 * notifyOfflineTransactionChanged, so only that row is rebound. Adapter position 0 is always the
 * header, so every data index is shifted by one.
 */
package com.jalmevel.android.terminal.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevel.android.common.adapter.CustomViewHolder;
import com.jalmevel.android.common.localization.TimeUtil;
import com.jalmevel.android.common.view.custom.MaterialButton;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.model.dto.OfflineTransaction;
import com.jalmevel.android.terminal.presenter.OfflineTransactionsListPresenter;
import com.jalmevel.android.terminal.presenter.OfflineTransactionsListPresenterImpl;
import com.jalmevel.android.terminal.view.OfflineTransactionsListView;

import java.util.List;

public class OfflineTransactionsListActivity extends BaseAppCompatActivity implements OfflineTransactionsListView
{
	private OfflineTransactionsListPresenter presenter;

	private RecyclerView recyclerView;
	private View noTransactionsLayout;
	private OfflineTransactionsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_transactions_list);
		setToolbar(R.id.offline_transactions_toolbar, true);
		recyclerView = findViewById(R.id.offline_transactions_list_recycler_view);
		noTransactionsLayout = findViewById(R.id.offline_transactions_list_no_transactions_layout);
		try
		{
			// A failure here is only printed; the activity stays open with no list and presenter
			// null.
			presenter = new OfflineTransactionsListPresenterImpl(this, this.getApplicationContext());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void setTransactions(List<OfflineTransaction> transactions)
	{
		// Each call sets a new layout manager and a new adapter, so the list is rebuilt rather
		// than updated.
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new OfflineTransactionsAdapter(transactions, transaction -> presenter.onOfflineTransactionSendClicked(transaction));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void showNoTransactionsLayout()
	{
		recyclerView.setVisibility(View.GONE);
		noTransactionsLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void notifyOfflineTransactionChanged(OfflineTransaction transaction)
	{
		// Requires setTransactions to have run first, since adapter is created there.
		adapter.notifyOfflineTransactionChanged(transaction);
	}

	@Override
	public void showMessage(int resId)
	{
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	private class OfflineTransactionsAdapter extends RecyclerView.Adapter<CustomViewHolder>
	{
		/**
		 * Arbitrary but distinct ids that tell onCreateViewHolder whether to inflate the header or
		 * a data row.
		 */
		private static final int VIEW_TYPE_HEADER = 10;
		private static final int VIEW_TYPE_ITEM = 11;
		/**
		 * One header row sits at position 0, so data index = position - 1; with 3 transactions the
		 * count is 4 and position 2 shows index 1.
		 */
		private static final int HEADER_POSITION = 0;
		private static final int HEADER_THRESHOLD = 1;

		private int oddColorRow;
		private int evenColorRow;
		private List<OfflineTransaction> offlineTransactions;
		private OnOfflineTransactionSendClickListener listener;

		OfflineTransactionsAdapter(List<OfflineTransaction> offlineTransactions, OnOfflineTransactionSendClickListener listener)
		{
			this.offlineTransactions = offlineTransactions;
			this.listener = listener;
		}

		@Override
		public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			Context context = parent.getContext();
			// Row colours are re-read on every holder creation; the values do not change between
			// calls.
			oddColorRow = ContextCompat.getColor(context, R.color.list_row_odd);
			evenColorRow = ContextCompat.getColor(context, R.color.list_row_even);
			if (viewType == VIEW_TYPE_HEADER)
			{
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_offline_transaction_header, parent, false);
				return new OfflineTransactionsHeaderViewHolder(view);
			}
			else
			{
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_offline_transaction, parent, false);
				OfflineTransactionsViewHolder viewHolder = new OfflineTransactionsViewHolder(view);
				// The position is read at click time, so a recycled holder sends whichever
				// transaction it is currently bound to.
				viewHolder.button.setOnClickListener(v ->
				{
					OfflineTransaction item = getItem(viewHolder.getAdapterPosition());
					listener.onOfflineTransactionSendClicked(item);
				});
				return viewHolder;
			}
		}

		@Override
		public void onBindViewHolder(CustomViewHolder holder, int position)
		{
			// The header has no data to bind.
			if (position == HEADER_POSITION)
				return;
			OfflineTransactionsViewHolder viewHolder = (OfflineTransactionsViewHolder) holder;
			OfflineTransaction item = getItem(position);
			// Striping uses the adapter position, so the first data row (position 1) gets the odd
			// colour and the next one the even colour.
			viewHolder.itemView.setBackgroundColor((position % 2 == 0) ? evenColorRow : oddColorRow);
			viewHolder.employeeIdTextView.setText(String.valueOf(item.getEmployeeId()));
			viewHolder.cardIdTextView.setText(item.getCardId());
			viewHolder.amountTextView.setText(String.valueOf(item.getAmount()));
			viewHolder.currencyTextView.setText(item.getCurrencyWithRateToMerchantCurrency());
			String createdOn = TimeUtil.formatDateTimeSQLStyle(item.getCreatedOn());
			viewHolder.createdOnTextView.setText(createdOn);
			viewHolder.statusTextView.setText(item.getStatus().toString());
			viewHolder.loader.setVisibility((item.isLoading()) ? View.VISIBLE : View.INVISIBLE);
			// The button is hidden while a send is running and for SUCCEEDED or FAILED_FATAL.
			// FAILED shows "retry", and every other status shows "send". INVISIBLE keeps the row
			// layout fixed.
			boolean showButton = (
					!item.isLoading()
					&& item.getStatus() != OfflineTransaction.Status.SUCCEEDED
					&& item.getStatus() != OfflineTransaction.Status.FAILED_FATAL
			);
			if (showButton)
			{
				viewHolder.button.setVisibility(View.VISIBLE);
				viewHolder.button.setText((item.getStatus() == OfflineTransaction.Status.FAILED) ? R.string.retry : R.string.send);
			}
			else
				viewHolder.button.setVisibility(View.INVISIBLE);
		}

		@Override
		public int getItemCount()
		{
			// An empty list still gives a count of 1, showing the header alone.
			return offlineTransactions.size() + HEADER_THRESHOLD;
		}

		@Override
		public int getItemViewType(int position)
		{
			return (position == HEADER_POSITION) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
		}

		void notifyOfflineTransactionChanged(OfflineTransaction transaction)
		{
			// indexOf matches with equals; a transaction not in the list gives -1 + 1 = 0, which
			// rebinds only the header and changes nothing.
			notifyItemChanged(getItemPosition(transaction));
		}

		private OfflineTransaction getItem(int position)
		{
			return offlineTransactions.get(position - HEADER_THRESHOLD);
		}

		private int getItemPosition(OfflineTransaction transaction)
		{
			return offlineTransactions.indexOf(transaction) + HEADER_THRESHOLD;
		}
	}

	/**
	 * Keeps the adapter apart from the presenter; the activity supplies a lambda that forwards to
	 * it.
	 */
	private interface OnOfflineTransactionSendClickListener
	{
		void onOfflineTransactionSendClicked(OfflineTransaction offlineTransaction);
	}

	/**
	 * Holds no child views, because the header content comes entirely from its layout.
	 */
	private class OfflineTransactionsHeaderViewHolder extends CustomViewHolder
	{
		public OfflineTransactionsHeaderViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	/**
	 * Child views are looked up once per holder and reused on every bind.
	 */
	private class OfflineTransactionsViewHolder extends CustomViewHolder
	{
		TextView createdOnTextView;
		TextView employeeIdTextView;
		TextView cardIdTextView;
		TextView amountTextView;
		TextView currencyTextView;
		TextView statusTextView;
		MaterialButton button;
		View loader;

		OfflineTransactionsViewHolder(View itemView)
		{
			super(itemView);
			createdOnTextView = itemView.findViewById(R.id.list_item_offline_transaction_created_on);
			employeeIdTextView = itemView.findViewById(R.id.list_item_offline_transaction_employee_id);
			cardIdTextView = itemView.findViewById(R.id.list_item_offline_transaction_card_id);
			amountTextView = itemView.findViewById(R.id.list_item_offline_transaction_amount);
			currencyTextView = itemView.findViewById(R.id.list_item_offline_transaction_currency);
			statusTextView = itemView.findViewById(R.id.list_item_offline_transaction_status);
			button = itemView.findViewById(R.id.list_item_offline_transaction_button);
			loader = itemView.findViewById(R.id.list_item_offline_transaction_loader);
		}
	}
}
