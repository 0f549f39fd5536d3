/*
 * Hosts a customer transaction screen as a passive view: clicks, touches, lifecycle callbacks and
 * state saves are forwarded to a presenter built from the intent extras. The presenter calls back
 * through the view methods to fill in customer details, points, cashback and the cashback dialogs.
 * Tabs exist only after the presenter calls setTabs, which creates the pager adapter that later
 * lookups of the points and rewards fragments rely on. Fragments reach presenter data through the
 * public delegating methods. The activity closes with RESULT_OK and the launching intent, which
 * may carry extra result values.
 */
package com.jalmevel.android.terminal.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalmevel.android.common.ActivityNavigator;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.model.dto.Tier;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.common.util.Gui;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.common.util.Views;
import com.jalmevel.android.common.view.custom.MaterialButton;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.TransactionDetails;
import com.jalmevel.android.terminal.presenter.TransactionPresenter;
import com.jalmevel.android.terminal.presenter.TransactionPresenterImpl;
import com.jalmevel.android.terminal.view.TransactionView;
import com.jalmevel.android.terminal.view.fragment.TransactionPointsFragment;
import com.jalmevel.android.terminal.view.fragment.TransactionRewardsFragment;
import com.jalmevel.android.terminal.view.fragment.TransactionVouchersFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TransactionActivity is a window where one can perform a transaction for
 * a customer.
 */
public class TransactionActivity extends BaseAppCompatActivity implements TransactionView{

	/**
	 * Tag for the debug line written each time the cashback PIN dialog is toggled.
	 */
	private static final String LOG_TAG = MainActivity.class.getSimpleName();

	/**
	 * Created in onCreate from the intent extras; it stays null when construction throws, in which
	 * case the activity finishes and onDestroy skips it.
	 */
	private TransactionPresenter presenter;

	private TextView cashbackTextView;
	private MaterialButton giveCashbackButton;
	private ViewPager fragmentViewPager;
	/**
	 * Assigned only in setTabs; every method that looks up a fragment through it expects setTabs
	 * to have run already.
	 */
	private TransactionPagerAdapter fragmentAdapter;
	private View giveCashbackHint;
	/**
	 * Built lazily on the first show request and reused afterwards; it is never reset to null, so
	 * once it exists the input field and both buttons are set as well.
	 */
	private AlertDialog giveCashbackPinDialog;
	private TextInputEditText giveCashbackPinDialogInput;
	/**
	 * Holds the most recent progress dialog so it can be dismissed on request or when the activity
	 * is destroyed.
	 */
	private ProgressDialog giveCashbackProgressDialog;
	private Button giveCashbackConfirmButton;
	private Button giveCashbackCancelButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transaction);

		setToolbar(R.id.transaction_toolbar, true);

		((ViewGroup) findViewById(R.id.activity_transaction_container)).
			setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning false leaves the event unconsumed, so the container's normal touch
					// handling still runs after the presenter is told.
					presenter.onViewTouched();
					return false;
				}
			});

		cashbackTextView = (TextView) findViewById(R.id.transaction_customer_cashback);

		giveCashbackButton = (MaterialButton) findViewById(R.id.transaction_customer_give_cashback);
		giveCashbackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				presenter.onGiveCashbackButtonClicked();
			}
		});

		giveCashbackHint = findViewById(R.id.transaction_customer_give_cashback_hint);

		// The presenter reads the launch extras here, and any failure is reported before the
		// screen closes rather than running without a presenter. The listeners set above read the
		// presenter field only when clicked, so wiring them first works.
		try {
			presenter = new TransactionPresenterImpl(this, getApplicationContext(), getIntent().getExtras());
		} catch (Exception exception) {
			// report the exception to the Crashlytics
			Crashlytics.logException(exception);

			// finish the activity
			finish();

			return;
		}

		findViewById(R.id.transaction_customer_edit_profile).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				presenter.onEditCustomerProfileButtonClicked();
			}
		});


	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Every touch on the window reaches the presenter here before normal dispatch, including
		// touches that a child view goes on to consume.
		presenter.onViewTouched();

		return super.dispatchTouchEvent(event);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Presenter state is written into the same bundle after the framework's own view state.
		presenter.onSaveInstanceState(outState);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		presenter.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		presenter.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onDestroy()
	{
		// if the presenter is not null
		if (presenter != null) {

			presenter.onDestroy();
		}

		// Dismissing here keeps a progress dialog that is still showing from outliving the
		// destroyed activity's window.
		if (giveCashbackProgressDialog != null) {
			giveCashbackProgressDialog.dismiss();
		}

		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The toolbar's up arrow behaves exactly like the back key, so it passes through the same
		// points-fragment check and sets the same result.
		if (id == android.R.id.home) {

			onBackPressed();

			return true;

		} else return super.onOptionsItemSelected(item);
	}


	/**
	 * The points fragment gets the first chance to handle back; when it returns true the if body
	 * is empty, so nothing else happens. Otherwise the launching intent is returned with RESULT_OK
	 * and the activity closes. If the points page has not been created yet, the lookup yields null
	 * and the default path is taken.
	 */
	@Override
	public void onBackPressed() {

		// get the fragment that handles the points
		TransactionPointsFragment fragment = (TransactionPointsFragment)
				fragmentAdapter.get(TransactionFragmentDetails.POINTS);

		// if the fragment could handle button back pressed
		if (fragment != null && fragment.onBackPressed());

		// otherwise
		else {

			// set the result
			setResult(RESULT_OK, getIntent());

			// default behavior
			super.onBackPressed();
		}
	}


	// Implementations of TransactionView's methods
	//==========================================================================================

	@Override
	public void setCustomerDetails(String name, String email, Tier tier)
	{
		// Is.empty decides visibility, and the anonymous label appears only when both name and
		// email are empty; for example, an empty name with a set email shows just the email line.
		boolean isNameSet = ! Is.empty(name);
		boolean isEmailSet = ! Is.empty(email);

		boolean anonymous = !(isNameSet || isEmailSet);
		((TextView) findViewById(R.id.transaction_customer_anonymous)).
				setVisibility(anonymous ? View.VISIBLE : View.GONE);

		TextView nameTextView = ((TextView) findViewById(R.id.transaction_customer_name));
		nameTextView.setVisibility(isNameSet ? View.VISIBLE : View.GONE);
		nameTextView.setText(name);

		TextView emailTextView = ((TextView) findViewById(R.id.transaction_customer_email));
		emailTextView.setVisibility(isEmailSet ? View.VISIBLE : View.GONE);
		emailTextView.setText(email);

		// The tier line is only ever made visible here, so a later call with a null tier leaves
		// the previously shown tier in place.
		if (tier != null) {

			TextView tierTextView = ((TextView) findViewById(R.id.transaction_customer_tier));
			tierTextView.setVisibility(View.VISIBLE);
			tierTextView.setText(getString(R.string.profile_label_tier) + " " + tier.getName());
		}
	}


	@Override
	public void setCustomerPoints(int points, int pointsForApproval)
	{
		((TextView) findViewById(R.id.transaction_customer_current_points)).
				setText(getString(R.string.profile_label_total) + " " +
						points + " " +
						getString(R.string.points_abbreviation));

		TextView awaitingPointsTextView = (TextView) findViewById(R.id.transaction_customer_points_for_approval);

		// The awaiting-approval line appears only for a positive count; for zero or a negative
		// count nothing here changes it. For example, points 120 with pointsForApproval 0 updates
		// only the total line.
		if (pointsForApproval > 0) {

			awaitingPointsTextView.setVisibility(View.VISIBLE);
			awaitingPointsTextView.setText(getString(R.string.awaiting_approval) + " " +
					pointsForApproval + " " +
					getString(R.string.points_abbreviation));
		}
	}


	@Override
	public void navigateTo(Class activityClass, Bundle bundle)
	{
		// Launches through ActivityNavigator with the presenter's extras, and no result is
		// expected, unlike startActivityForResult below.
		ActivityNavigator navigator = new ActivityNavigator(this, activityClass);

		navigator.putExtras(bundle);

		navigator.navigate();
	}

	@Override
	public void startActivityForResult(Class activityClass, int requestCode, Bundle bundle)
	{
		Intent intent = new Intent(this, activityClass);

		// The presenter's extras go into an explicit intent, so the result comes back through
		// onActivityResult, which hands it to the presenter with the same request code.
		intent.putExtras(bundle);

		startActivityForResult(intent, requestCode);
	}


	/**
	 * All three enum entries start in declaration order, and hidden tabs are then removed, so the
	 * list order is the tab order; POINTS is never removed. An offscreen page limit of 3 keeps
	 * every page (there are at most three) alive once created, so fragment lookups by tag keep
	 * finding them. Tabs are generated from the adapter by setupWithViewPager, so tab i matches
	 * list entry i, and each tab gets the custom layout with its title and an icon tinted from the
	 * color state list.
	 */
	@Override
	public void setTabs(boolean vouchersTabVisible, boolean rewardsTabVisible)
	{
		// set up the view pager
		fragmentViewPager = (ViewPager) findViewById(R.id.transaction_transaction_view_pager);

		// setup the tab layout
		TabLayout tabLayout = (TabLayout) findViewById(R.id.transaction_transaction_tab_layout);

		// get the fragment details
		TransactionFragmentDetails[] detailsArray = TransactionFragmentDetails.values();

		// transform the array into a list (which will be changeable)
		ArrayList<TransactionFragmentDetails> detailsList =
				new ArrayList<>(Arrays.asList(detailsArray));

		// if the vouchers tab should not be visible
		if (! vouchersTabVisible)

			// remove it from the details list
			detailsList.remove(TransactionFragmentDetails.VOUCHERS);

		// if the rewards tab should not be visible
		if (! rewardsTabVisible)

			// remove it from the details list
			detailsList.remove(TransactionFragmentDetails.REWARDS);

		// create the view pager adapter
		fragmentAdapter = new TransactionPagerAdapter(getSupportFragmentManager(), detailsList);

		// set the adapter
		fragmentViewPager.setAdapter(fragmentAdapter);

		// set the offscreen page limit
		fragmentViewPager.setOffscreenPageLimit(3);

		// POINTS comes first in the enum and is never removed, so this is 0 whichever tabs are
		// hidden; with vouchers hidden the list is POINTS, REWARDS, at positions 0 and 1.
		final int pointsFragmentPosition = detailsList.indexOf(TransactionFragmentDetails.POINTS);

		// add onPageChangeListener
		fragmentViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout)
		{
			// Selecting any page other than points tells the points fragment it is hidden; nothing
			// is sent when the points page itself is selected.
			@Override
			public void onPageSelected(int position)
			{
				// if page is changed from points fragment to any other fragment
				if (position != pointsFragmentPosition) {

					// get the fragment
					TransactionPointsFragment pointsFragment = (TransactionPointsFragment)
							fragmentAdapter.get(TransactionFragmentDetails.POINTS);

					// if the point fragment is created
					if (pointsFragment != null) {

						// notify
						pointsFragment.onFragmentNotVisible();
					}
				}
				// The superclass call keeps the tab layout's selected tab in step with the pager.
				super.onPageSelected(position);
			}
		});

		// bind the tab layout with the view pager
		tabLayout.setupWithViewPager(fragmentViewPager);

		// a ColorStateList for the tabs
		ColorStateList colorStateList = ContextCompat.getColorStateList(
				getApplicationContext(),
				R.color.transaction_tab_color_state_list);

		// for each tab
		for (int i = 0; i < tabLayout.getTabCount(); i++) {

			// maintain a reference to the FragmentDetails
			TransactionFragmentDetails fragmentDetails = detailsList.get(i);

			// get the tab
			TabLayout.Tab tab = tabLayout.getTabAt(i);

			// set the custom view
			tab.setCustomView(R.layout.tab_view_transaction);

			// get the inflated view
			View tabView = tab.getCustomView();

			// set the text inside the view
			((TextView) tabView.findViewById(R.id.tab_view_transaction_text)).
					setText(fragmentDetails.getTitleResId());

			// get the drawable from resources
			Drawable drawable = Gui.getDrawableVectorCompat(
					getApplicationContext(), fragmentDetails.getIconResId());

			// creates a Drawable which can be tinted
			drawable = DrawableCompat.wrap(drawable);

			// set the drawable tint color list
			DrawableCompat.setTintList(drawable, colorStateList);

			// get the image view
			ImageView imageView =
					(ImageView) tabView.findViewById(R.id.tab_view_transaction_image);

			// set the image drawable
			imageView.setImageDrawable(drawable);
		}
	}


	@Override
	public void showCashback(double cashback, String currency)
	{
		// The amount is joined using Java's default double formatting, so a cashback of 5 appears
		// as "5.0" followed by the currency.
		cashbackTextView.setVisibility(View.VISIBLE);

		cashbackTextView.setText(getString(R.string.profile_label_cashback) + " " +
				cashback + " " +
				currency);
	}


	@Override
	public void showGiveCashbackButton()
	{
		giveCashbackButton.setVisibility(View.VISIBLE);
		giveCashbackHint.setVisibility(View.VISIBLE);
	}


	@Override
	public void hideCashback()
	{
		// Hides the amount together with the button and hint that showGiveCashbackButton reveals.
		cashbackTextView.setVisibility(View.GONE);
		giveCashbackButton.setVisibility(View.GONE);
		giveCashbackHint.setVisibility(View.GONE);
	}


	@Override
	public void showGiveCashbackPinDialog(boolean show)
	{
		Log.d(LOG_TAG, "showGiveCashbackPinDialog show: " + show);

		// The first request builds the dialog, and builder.show() displays it at once, so the
		// check below finds it showing and returns without touching the input.
		if (show && giveCashbackPinDialog == null) {

			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.dialog_give_cashback_pin, null);

			giveCashbackPinDialogInput = (TextInputEditText)
					dialogView.findViewById(R.id.dialog_give_cashback_pin_input);

			giveCashbackPinDialogInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Any edit clears a wrong-PIN error set earlier.
					giveCashbackPinDialogInput.setError(null);
				}
				@Override
				public void afterTextChanged(Editable s) { }
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			});

			// Both buttons are given null listeners here. After show, the positive button gets its
			// own click listener, so pressing it calls the presenter without closing the dialog.
			// The neutral button keeps the default behaviour of dismissing the dialog.
			giveCashbackPinDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).
					setTitle(R.string.cashback).
					setView(dialogView).
					setNeutralButton(R.string.cancel, null).
					setPositiveButton(R.string.button_give_cashback, null).
					show();

			giveCashbackConfirmButton = giveCashbackPinDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			giveCashbackConfirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					presenter.onGiveCashbackPinEntered();
				}
			});

			giveCashbackCancelButton = giveCashbackPinDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

		}

		if (show) {

			// Later show requests reuse the same dialog; when it is hidden, they clear the
			// previous PIN and error before showing it again.
			if (giveCashbackPinDialog.isShowing()) return;

			giveCashbackPinDialogInput.setText("");
			giveCashbackPinDialogInput.setError(null);
			giveCashbackPinDialog.show();

		} else if (giveCashbackPinDialog != null &&
				giveCashbackPinDialog.isShowing())

			giveCashbackPinDialog.dismiss();
	}


	@Override
	public Editable getGiveCashbackPin()
	{
		// Returns the live Editable rather than a copy of the text, or null before the dialog has
		// ever been built.
		if (giveCashbackPinDialogInput == null) return null;

		return giveCashbackPinDialogInput.getText();
	}


	@Override
	public void enableGiveCashbackPinDialogButtons(boolean enable)
	{
		// The buttons are assigned together with the dialog, so a non-null dialog means both are
		// available for enabling or disabling.
		if (giveCashbackPinDialog == null) return;

		giveCashbackConfirmButton.setEnabled(enable);
		giveCashbackCancelButton.setEnabled(enable);
	}


	@Override
	public void setGiveCashbackPinDialogWrongPinError()
	{
		// Expects the dialog to have been built; the error stays until the next edit or the next
		// show request.
		giveCashbackPinDialogInput.
				setError(getString(R.string.err_missing_or_wrong_pin));
	}


	@Override
	public void showGiveCashbackProgressDialog(boolean show)
	{
		if (show) {

			// Shows an indeterminate dialog with no title. Each true call creates a new one and
			// replaces the field, and a false call dismisses whichever one the field holds.
			giveCashbackProgressDialog = ProgressDialog.show(
					this, null,
					getString(R.string.please_wait), true);

		} else if (giveCashbackProgressDialog != null) {

			giveCashbackProgressDialog.dismiss();
		}

	}


	@Override
	public void closeTheKeyboard()
	{
		// Once the PIN dialog exists, the keyboard is closed through its window even while the
		// dialog is dismissed; before that, the activity's own window is used.
		if (giveCashbackPinDialog != null) {

			Views.closeTheKeyboard(giveCashbackPinDialog.getWindow());

		} else Views.closeTheKeyboard(this);
	}


	/**
	 * The points total is forwarded only when the rewards page has been created, and it is dropped
	 * otherwise. The lookup also expects setTabs to have run.
	 */
	@Override
	public void notifyCustomerPointsChanged(int currentCustomerPoints) {

		// get the rewards fragment
		TransactionRewardsFragment rewardsFragment =
				(TransactionRewardsFragment) fragmentAdapter.get(TransactionFragmentDetails.REWARDS);

		// if the fragment is created
		if (rewardsFragment != null) {

			// notify
			rewardsFragment.notifyCustomerPointsChanged(currentCustomerPoints);
		}
	}

	@Override
	public void showMessage(int messageResourceId) {

		// The message id is resolved by Toast itself and shown for the long duration.
		Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
	}

	//==========================================================================================


	// Methods to be used by the TransactionFragments
	//==========================================================================================

	public String getCustomerCardId()
	{
		// Fragments call these delegators on their host activity, and each one returns the
		// presenter's data directly, so they rely on onCreate having created the presenter.
		return presenter.getCustomerCardId();
	}

	public List<MerchantItem> getPromoItems()
	{
		return presenter.getPromoItems();
	}

	public List<MerchantItem> getProducts()
	{
		return presenter.getProducts();
	}

	public List<Voucher> getVouchers()
	{
		return presenter.getVouchers();
	}

	public List<VoucherTemplate> getVoucherTemplates()
	{
		return presenter.getVoucherTemplates();
	}

	public  List<Reward> getRewardsForScannedCustomer()
	{
		return presenter.getRewardsForScannedCustomer();
	}

	public String getCurrency()
	{
		return presenter.getCurrency();
	}

	public TransactionDetails getIncompleteTransaction()
	{
		return presenter.getIncompleteTransaction();
	}


	public void updateCustomerProfile(CustomerDetailsWrapper customerDetailsWrapper)
	{
		// Profile changes made from a fragment are handed straight to the presenter.
		presenter.updateCustomerProfile(customerDetailsWrapper);
	}


	public void updateCustomerPoints(int currentCustomerPoints) {

		// A new points total found by a fragment goes to the presenter, which keeps the value that
		// getCustomerPoints returns.
		presenter.updateCustomerPoints(currentCustomerPoints);
	}


	public int getCustomerPoints() {

		return presenter.getCustomerPoints();
	}


	public void finishWithResult(Bundle extras)
	{
		// The extras are merged into the intent that launched the activity, so the caller gets its
		// original extras back plus these, under RESULT_OK.
		Intent resultIntent = getIntent();
		resultIntent.putExtras(extras);

		setResult(RESULT_OK, resultIntent);
		finish();
	}


	// TransactionPagerAdapter
	//==========================================================================================

	/**
	 * TransactionPagerAdapter is the adapter which manages the TransactionFragments
	 * providing views for them
	 */
	private class TransactionPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Tab entries in page order, already filtered by setTabs; pager position i maps to entry
		 * i.
		 */
		private List<TransactionFragmentDetails> fragmentDetails;
		/**
		 * Maps each entry to the tag the fragment manager gave its fragment; it is filled as pages
		 * are instantiated.
		 */
		private Map<TransactionFragmentDetails, String> infoTagsPairs = new HashMap<>();


		TransactionPagerAdapter(FragmentManager fragmentManager,
								ArrayList<TransactionFragmentDetails> fragmentDetails)
		{
			super(fragmentManager);

			this.fragmentDetails = fragmentDetails;
		}


		public Fragment get(TransactionFragmentDetails details)
		{
			// Before a page is instantiated its entry has no tag, and callers treat a null result
			// as the fragment not yet existing.
			String fragmentTag = infoTagsPairs.get(details);

			return getSupportFragmentManager().findFragmentByTag(fragmentTag);
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment with that page's tag exists.
		 * Fragment.instantiate then creates it by reflection from the stored canonical class name,
		 * which requires a public no-argument constructor.
		 */
		@Override
		public Fragment getItem(int position) {

			// get the fragment details
			TransactionFragmentDetails fragmentDetails = this.fragmentDetails.get(position);

			// get the fragment instance from class name
			return Fragment.instantiate(
					getApplicationContext(), fragmentDetails.getClassName());
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The superclass reuses a fragment already held by the fragment manager, for example
			// after recreation, so recording the tag on every call keeps the map pointing at the
			// live instance.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);

			infoTagsPairs.put(fragmentDetails.get(position), fragment.getTag());

			return fragment;
		}


		@Override
		public int getCount() {

			// Equals the number of visible tabs, from 1 to 3.
			return fragmentDetails.size();
		}


		@Override
		public CharSequence getPageTitle(int position) {

			// get the fragment details
			TransactionFragmentDetails fragmentDetails = this.fragmentDetails.get(position);

			// return the title
			return getString(fragmentDetails.getTitleResId());
		}
	}
	//==========================================================================================


	//==========================================================================================

	/**
	 * TransactionFragmentDetails defines the fragments which will be managed by the
	 * TransactionPagerAdapter. It contains all the additional information about the fragment
	 * itself so that TransactionPagerAdapter remains independent of the fragments.
	 */
	private enum TransactionFragmentDetails
	{
		/**
		 * Declaration order is the tab order that setTabs starts from; each entry pairs a fragment
		 * class name with its tab title and icon.
		 */
		POINTS(TransactionPointsFragment.class.getCanonicalName(),
				R.string.fragment_title_points,
				R.drawable.fragment_icon_product_items),

		VOUCHERS(TransactionVouchersFragment.class.getCanonicalName(),
				R.string.fragment_title_vouchers,
				R.drawable.popup_header_icon_vouchers),

		REWARDS(TransactionRewardsFragment.class.getCanonicalName(),
				R.string.fragment_title_rewards,
				R.drawable.popup_header_icon_rewards);


		/**
		 * Canonical class name, passed to Fragment.instantiate when the page is first created.
		 */
		private String name;				// the full name of the class including the package

		@StringRes
		private int titleResId;

		@DrawableRes
		private int iconResId;


		TransactionFragmentDetails(String fragmentClassName,
								   int fragmentTitleResId,
								   int fragmentIconResId)
		{
			this.name = fragmentClassName;
			this.titleResId = fragmentTitleResId;
			this.iconResId = fragmentIconResId;
		}


		public String getClassName()
		{
			return name;
		}


		public int getTitleResId() {

			return titleResId;
		}


		public int getIconResId() {

			return iconResId;
		}
	}
	//===========================================================================================
}
