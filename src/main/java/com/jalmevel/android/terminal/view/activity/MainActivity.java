/*
 * Serves as the terminal's main screen. It builds the navigation drawer, toolbar, tab pager,
 * banners and dialogs, and passes user actions and lifecycle callbacks to a MainPresenter. The
 * presenter drives the screen back through the MainView methods here: messages, loaders, tab setup
 * and dialogs. The presenter is built last in onCreate from the intent's bundle extra and any
 * saved state; the activity finishes if that construction throws. Tabs come from the
 * MainFragmentDetails enum, are filtered in changeTabs and are served by MainPagerAdapter, which
 * records each fragment's manager tag so live fragments can be reached later. The pager adapter
 * exists only after setTabs has run, and the amount and password dialogs are built once and then
 * reused.
 */
package com.jalmevel.android.terminal.view.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevel.android.common.ActivityNavigator;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.util.Gui;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.common.util.Views;
import com.jalmevel.android.terminal.ApplyReferralDialog;
import com.jalmevel.android.terminal.AskForReferralDialogListener;
import com.jalmevel.android.terminal.ContinueOldTransactionDialogListener;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.UseBookedVoucherDialog;
import com.jalmevel.android.terminal.presenter.MainPresenter;
import com.jalmevel.android.terminal.presenter.MainPresenterImpl;
import com.jalmevel.android.terminal.view.MainView;
import com.jalmevel.android.terminal.view.QrCodeChecker;
import com.jalmevel.android.terminal.view.fragment.MainBasicInfoFragment;
import com.jalmevel.android.terminal.view.fragment.MainDiscountsFragment;
import com.jalmevel.android.terminal.view.fragment.MainFragment;
import com.jalmevel.android.terminal.view.fragment.MainProductItemsFragment;
import com.jalmevel.android.terminal.view.fragment.MainRewardsFragment;
import com.jalmevel.android.terminal.view.fragment.MainScanCardFragment;
import com.jalmevel.android.terminal.view.fragment.MainSearchCustomerFragment;
import com.jalmevel.android.terminal.view.fragment.MainVoucherTemplatesFragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements MainView so the presenter can drive the UI, and QrCodeChecker so a scanned code can
 * be handed back through checkQrCode.
 */
public class MainActivity extends BaseAppCompatActivity implements MainView, QrCodeChecker {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Assigned at the end of onCreate; click listeners and lifecycle methods read this field when
     * they run, not when they are registered.
     */
    private MainPresenter presenter;

    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView mainNavigation;

    private ProgressBar horizontalProgressBar;
    private View centralProgressBar;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Assigned only in setTabs. Permission forwarding, camera control, clearSearch, changeTabs and
     * updateTabs all read it, so they depend on setTabs having run first.
     */
    private MainPagerAdapter adapter;

    /**
     * Holds the dialog from the latest showModalProgressDialog(true);
     * showModalProgressDialog(false) dismisses that instance.
     */
    private ProgressDialog progressDialog;
    private AlertDialog continueWithRegistrationDialog;

    /**
     * Built on the first showEnterAmountDialog call and reused afterwards, together with the
     * input, spinner, message view and adapter below.
     */
    private AlertDialog enterAmountDialog;
    private EditText enterAmountDialogAmountInput;
    private Spinner enterAmountDialogCurrencyRatesSpinner;
    private TextView enterAmountDialogMsgTextView;
    private ArrayAdapter currenciesAdapter;

    /**
     * Banner view inside the activity layout rather than a dialog;
     * showOfflineTransactionsToSendAlert shows or hides it by visibility.
     */
    private View offlineTransactionsToSendAlertDialog;

    private View switchToOnlineModeLayout;
    private View switchToOnlineModeButton;

    /**
     * Replaced on each showApplyReferralDialog call. While it is non-null, pause, resume, destroy,
     * activity-result and permission callbacks are forwarded to it.
     */
    private ApplyReferralDialog applyReferralDialog;

    /**
     * Widgets of the change-password dialog, bound when that dialog is first built. The error
     * setters and Editable getters below use them afterwards.
     */
    private TextInputLayout employeeCurrentPasswordLayout;
    private EditText employeeCurrentPassword;

    private TextInputLayout employeeNewPasswordLayout;
    private EditText employeeNewPassword;

    private TextInputLayout employeeReNewPasswordLayout;
    private EditText employeeReNewPassword;

    private Button changeEmployeePasswordChangeButton;
    private AlertDialog changeEmployeePasswordDialog;
    private View changeEmployeePasswordLoader;

    /**
     * Replaced on each showUseBookedVoucherDialog call, so it always refers to the most recently
     * shown voucher dialog.
     */
    private UseBookedVoucherDialog useBookedVoucherDialog;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_main);

        mainNavigation = findViewById(R.id.main_navigation_view);
        drawerLayout = findViewById(R.id.main_drawer_layout);

        Toolbar toolbar = findViewById(R.id.main_toolbar);

        // Links the drawer to the toolbar's navigation button. Its indicator is synced in
        // onPostCreate and on configuration changes.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open_content_descriptor,
                R.string.drawer_closed_content_descriptor);

        horizontalProgressBar = findViewById(R.id.main_horizontal_progress_bar);
        centralProgressBar = findViewById(R.id.main_central_progress_bar_layout);
        tabLayout = findViewById(R.id.main_tab_layout);
        viewPager = findViewById(R.id.main_view_pager);

        switchToOnlineModeLayout = findViewById(R.id.main_switch_to_online_alert_dialog);
        switchToOnlineModeButton = findViewById(R.id.main_switch_to_online_alert_dialog_button);
        // The listener reads the presenter field only at click time, so registering it before the
        // presenter exists is fine.
        switchToOnlineModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSwitchToOnlineModeButtonClicked();
            }
        });

        offlineTransactionsToSendAlertDialog = findViewById(R.id.main_offline_transactions_to_send_alert_dialog);

        View offlineOperationsButton = findViewById(R.id.main_offline_transactions_to_send_alert_dialog_open_list);
        offlineOperationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onOpenOfflineTransactionsButton();
            }
        });

        // Set a listener to the logout button
        findViewById(R.id.main_toolbar_employee_log_out_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.onLogoutButtonClicked();
                    }
                }
        );

        // The presenter is created after every view is looked up and every listener is set, so any
        // view method it calls finds its views bound. On failure the stack trace is printed and
        // finish() is requested, but onCreate still returns with the presenter left null.
        try {
            presenter = new MainPresenterImpl(this, getApplicationContext(), getIntent().getBundleExtra("EXTRA_TAG_BUNDLE"), savedInstance);
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        // Teardown runs in reverse order: the referral dialog pauses first, then the presenter,
        // and super.onPause comes last.
        if (applyReferralDialog != null) {
            applyReferralDialog.onPause();
        }
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Setup order is super first, then the presenter, then the referral dialog.
        super.onResume();
        presenter.onResume();

        if (applyReferralDialog != null) {
            applyReferralDialog.onResume();
        }

        // Closing the drawer here means the screen never comes back with the drawer open, for
        // example after a drawer item has opened another activity.
        drawerLayout.closeDrawer(mainNavigation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to both the presenter and, if one exists, the referral dialog.
        // Each receives the same request code, result code and data.
        presenter.onActivityResult(requestCode, resultCode, data);

        if (applyReferralDialog != null) {
            applyReferralDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its own state into the same bundle. That bundle comes back as
        // savedInstance and is passed to the presenter constructor in onCreate.
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are forwarded to the scan-card fragment only when the adapter can
        // find it in the fragment manager. A scan tab that was never created gets nothing.
        MainFragment fragment = adapter.get(MainFragmentDetails.SCAN_CARD);

        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (applyReferralDialog != null) {
            applyReferralDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after the state restore makes the toolbar drawer indicator match the drawer's
        // real open or closed state.
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.syncState();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is already closed does the
        // default back behaviour run.
        if (drawerLayout.isDrawerOpen(mainNavigation)) {
            drawerLayout.closeDrawer(mainNavigation);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The referral dialog is told before super.onDestroy runs, while the activity is still
        // alive.
        if (applyReferralDialog != null) {
            applyReferralDialog.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void showMessage(@StringRes int textResource) {
        Toast.makeText(this, textResource, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMainLoadingIndicator(boolean running) {
        // Null check guards against the layout lacking the central loader view.
        if (centralProgressBar != null) {
            centralProgressBar.setVisibility(running ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setEmployeeName(String employeeName) {
        // The toolbar name view is looked up again on every call instead of being cached in a
        // field.
        TextView employeeNameView = (TextView) findViewById(R.id.main_toolbar_employee_name);
        employeeNameView.setText(employeeName);

    }

    @Override
    public void setEmployeeName(@StringRes int resource) {
        TextView employeeNameView = (TextView) findViewById(R.id.main_toolbar_employee_name);
        employeeNameView.setText(resource);
    }

    @Override
    public void setNavigationMenu(boolean inOfflineMode) {

        // Items are added with ids and orders 1 to 3, so settings comes first, change-password
        // second and, in offline mode only, the offline item third. Each click handler returns
        // true to mark the click as consumed.
        Menu menu = mainNavigation.getMenu();

        // Settings
        MenuItem optionItem = menu.add(Menu.NONE, 1, 1, R.string.navigation_drawer_settings);
        optionItem.setIcon(Gui.getDrawableVectorCompat(getApplicationContext(), R.drawable.main_navigation_drawer_settings));
        optionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                presenter.onSettingsButtonClicked();
                return true;
            }
        });

        // Change employee password
        MenuItem changeEmployeePasswordItem = menu.add(Menu.NONE, 2, 2, R.string.navigation_drawer_change_employee_password);
        changeEmployeePasswordItem.setIcon(Gui.getDrawableVectorCompat(getApplicationContext(), R.drawable.main_navigation_drawer_change_employee_pass));
        changeEmployeePasswordItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                presenter.onChangeEmployeePasswordButtonClicked();
                return true;
            }
        });

        // Offline operations option
        if (inOfflineMode) {
            MenuItem item = menu.add(Menu.NONE, 3, 3, R.string.navigation_drawer_offline_transactions);
            item.setIcon(Gui.getDrawableVectorCompat(getApplicationContext(), R.drawable.main_navigation_drawer_offline_operations));
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.onOfflineOperationsButtonClicked();
                    return true;
                }
            });
        }
    }

    @Override
    public void setNavigationMenuHeader(String merchantName, String venueName) {
        // The merchant and venue views live in the first header view of the navigation view.
        View view = mainNavigation.getHeaderView(0);

        TextView merchantNameText = view.findViewById(R.id.main_navigation_merchant_name);
        merchantNameText.setText(merchantName);

        // The whole venue row is hidden when Is.empty reports the venue name as empty. The text is
        // set either way.
        view.findViewById(R.id.main_navigation_venue_name_layout).setVisibility(Is.empty(venueName) ? View.GONE : View.VISIBLE);
        TextView venueNameText = view.findViewById(R.id.main_navigation_venue_name);
        venueNameText.setText(venueName);
    }

    @Override
    public void setTabs(boolean showBasicInfoTab,
                        boolean showProductsTab,
                        boolean showDiscountsTab,
                        boolean showRewardsTab,
                        boolean showVouchersTab,
                        Program program,
                        Business business,
                        boolean isOfflineMode) {

        // TabLayoutOnPageChangeListener keeps the tab indicator in step with swipes. This subclass
        // closes the keyboard before passing the page change on to super.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                // Close the software keyboard every time the user navigates to another tab
                Views.closeTheKeyboard(MainActivity.this);
                super.onPageSelected(position);
            }
        });

        adapter = new MainPagerAdapter(getSupportFragmentManager());
        // Keeps up to two pages on each side of the current one alive. Those fragments stay in the
        // fragment manager, where adapter.get and updateAll can reach them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        // Tabs are generated from the adapter. Page titles are empty, so changeTabs supplies the
        // icons.
        tabLayout.setupWithViewPager(viewPager);

        changeTabs(showBasicInfoTab, showProductsTab, showDiscountsTab, showRewardsTab, showVouchersTab);
    }

    @Override
    public void changeTabs(boolean showBasicInfoTab,
                           boolean showProductsTab,
                           boolean showDiscountsTab,
                           boolean showRewardsTab,
                           boolean showVouchersTab) {

        // Starts from every enum constant in declaration order. Only the five flagged tabs can be
        // removed, so SCAN_CARD and SEARCH_CUSTOMER are always the first two. Example: with only
        // the rewards flag true, the list becomes SCAN_CARD, SEARCH_CUSTOMER, REWARDS, which gives
        // three tabs.
        ArrayList<MainFragmentDetails> fragmentsDetails = new ArrayList<>(Arrays.asList(MainFragmentDetails.values()));

        if (!showBasicInfoTab) {
            fragmentsDetails.remove(MainFragmentDetails.PROGRAM_BASIC_INFO);
        }

        if (!showProductsTab) {
            fragmentsDetails.remove(MainFragmentDetails.ITEMS);
        }

        if (!showDiscountsTab) {
            fragmentsDetails.remove(MainFragmentDetails.DISCOUNTS);
        }

        if (!showRewardsTab) {
            fragmentsDetails.remove(MainFragmentDetails.REWARDS);
        }

        if (!showVouchersTab) {
            fragmentsDetails.remove(MainFragmentDetails.VOUCHERS);
        }

        // setPages refreshes the pager only if the list actually changed. The pager then jumps to
        // position 0, the scan tab.
        adapter.setPages(fragmentsDetails);
        viewPager.setCurrentItem(0);

        ColorStateList tabIconColorStateList = ContextCompat.getColorStateList(getApplicationContext(), R.color.transaction_tab_color_state_list);

        // Tab i is matched to fragmentsDetails.get(i). This relies on the TabLayout having rebuilt
        // its tabs from the adapter, so the tab count equals the list size.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            MainFragmentDetails details = fragmentsDetails.get(i);

            Drawable drawable = Gui.getDrawableVectorCompat(getApplicationContext(), details.getIconResId());
            // The drawable is wrapped so a tint list can be applied on older platform versions.
            // The color state list then recolors the icon when its tab is selected.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(drawable, tabIconColorStateList);

            tabLayout.getTabAt(i).setIcon(drawable);
        }
    }

    @Override
    public void updateTabs(Program program, Business business, boolean isOfflineMode) {
        // Only fragments that have already been created receive the new program, business and
        // mode. The others are skipped by the null check in updateAll.
        adapter.updateAll(program, business, isOfflineMode);
    }

    @Override
    public void navigateTo(Class activityClass, Bundle bundle) {
        new ActivityNavigator(this, activityClass)
                .putExtras(bundle)
                .navigate();
    }

    @Override
    public void startActivityForResult(Class activityClass, int requestCode, Bundle bundle) {
        // Builds an explicit intent for the given class. The result comes back through
        // onActivityResult, which passes it to the presenter.
        Intent intent = new Intent(this, activityClass);
        intent.putExtras(bundle);

        startActivityForResult(intent, requestCode);
    }

    @Override
    public void showAskForReferralDialog(final AskForReferralDialogListener listener) {
        // The dialog cannot be cancelled, so the user must answer. Each button notifies the
        // listener first and then dismisses the dialog.
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.program_event_type_referral)
                .setMessage(R.string.question_referral_code)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onAddReferral();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNoReferral();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void showContinueOldTransactionDialog(final ContinueOldTransactionDialogListener listener) {
        // Not cancellable, so one of the two listener callbacks always runs. AlertDialog closes
        // itself after either builder button is clicked.
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(R.string.continue_transaction_question)
                .setNegativeButton(R.string.transaction_new, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onStartNewTransaction();
                    }
                })
                .setPositiveButton(R.string.transaction_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onContinueOldTransaction();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void showUseBookedVoucherDialog(UseBookedVoucherDialog.OnBookedVoucherDialogDismissedListener listener,
                                           Voucher voucher,
                                           boolean requirePin,
                                           String currency) {

        // A new dialog each call, so the PIN setting, the currency of the program as last loaded
        // and the listener are this call's. If construction fails nothing is shown.
        try {
            useBookedVoucherDialog = new UseBookedVoucherDialog(this, requirePin, currency);
            useBookedVoucherDialog.setDialogDismissedListener(listener);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // Shown only after the listener is attached, so a dismissal during display reaches this
        // call's listener.
        useBookedVoucherDialog.show(voucher);
    }

    @Override
    public void resumeCameraPreview() {
        // get returns null until the scan tab has been instantiated. The cast relies on SCAN_CARD
        // always mapping to a MainScanCardFragment.
        MainFragment fragment = adapter.get(MainFragmentDetails.SCAN_CARD);
        if (fragment != null) {
            ((MainScanCardFragment) fragment).resumeCameraPreview();
        }
    }

    @Override
    public void releaseCamera() {
        // Releasing the camera is done by pausing the scan fragment's preview. resumeCameraPreview
        // restarts it.
        MainFragment fragment = adapter.get(MainFragmentDetails.SCAN_CARD);
        if (fragment != null) {
            ((MainScanCardFragment) fragment).pauseCameraPreview();
        }
    }

    @Override
    public void clearSearch() {
        // Has no effect when the search tab's fragment is not currently in the fragment manager.
        MainFragment fragment = adapter.get(MainFragmentDetails.SEARCH_CUSTOMER);
        if (fragment != null) {
            ((MainSearchCustomerFragment) fragment).clearSearch();
        }
    }

    @Override
    public void showHorizontalLoadingIndicator(boolean loading) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the content below
        // does not shift when loading toggles.
        horizontalProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showContinueWithRegistrationDialog(boolean showAnonymousRegistrationButton) {

        // Returns early when isActive() is false, so no dialog is built.
        if (!isActive()) {
            return;
        }

        // The neutral button either offers anonymous registration or simply cancels, depending on
        // the flag.
        int anonymousButtonText = showAnonymousRegistrationButton ? R.string.register_anonymous : R.string.cancel;

        continueWithRegistrationDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.title_dialog_customer_registration)
                .setMessage(R.string.question_customer_registration_type)
                .setNeutralButton(anonymousButtonText, null)
                .setPositiveButton(R.string.register, (dialog, which) -> presenter.onStandardRegistrationButtonClicked())
                .show();

        // The neutral button's listener is replaced only after show(), because getButton needs the
        // shown dialog. Overriding it this way keeps the dialog open after an anonymous click, and
        // hideContinueWithRegistrationDialog closes it. In the cancel variant the null listener
        // lets the button dismiss the dialog on its own.
        if (showAnonymousRegistrationButton) {
            continueWithRegistrationDialog
                    .getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setOnClickListener(view -> presenter.onAnonymousRegistrationButtonClicked());
        }
    }

    @Override
    public void hideContinueWithRegistrationDialog() {
        if (continueWithRegistrationDialog != null && continueWithRegistrationDialog.isShowing()) {
            continueWithRegistrationDialog.dismiss();
        }
    }

    @Override
    public void showModalProgressDialog(boolean show) {
        if (show) {
            // Indeterminate and not cancellable through this four-argument overload. It stays up
            // until it is dismissed here.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showApplyReferralDialog(String cardId, ApplyReferralDialog.OnApplyReferralDialogListener listener) {
        try {
            // The new instance replaces the field before show, so lifecycle forwarding targets the
            // newest dialog. The listener is attached after show(cardId).
            applyReferralDialog = new ApplyReferralDialog(this);
            applyReferralDialog.show(cardId);
            applyReferralDialog.setListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showEnterAmountDialog(String qrCode, List<String> currencies) {

        // The dialog is built once, so the currency list matters only on the first call. Later
        // calls reuse the spinner and adapter from that first build.
        if (enterAmountDialog == null) {

            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.dialog_enter_amount, null);

            enterAmountDialogCurrencyRatesSpinner = layout.findViewById(R.id.dialog_enter_amount_currency_spinner);

            // With no currencies the spinner gets no adapter. Its selected item is then null, and
            // getEnterAmountDialogCurrency returns null.
            if (!Is.empty(currencies)) {
                // Show the currency view
                enterAmountDialogCurrencyRatesSpinner.setVisibility(View.VISIBLE);

                // Create and set the currency adapter
                currenciesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row, currencies);
                enterAmountDialogCurrencyRatesSpinner.setAdapter(currenciesAdapter);

                // Select the first item
                enterAmountDialogCurrencyRatesSpinner.setSelection(0);
            }

            enterAmountDialogMsgTextView = layout.findViewById(R.id.dialog_enter_amount_msg_text);

            enterAmountDialogAmountInput = layout.findViewById(R.id.dialog_enter_amount_input);
            enterAmountDialogAmountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit clears the error that setEnterAmountError placed on the field.
                    enterAmountDialogAmountInput.setError(null);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Both buttons start with null listeners, and back or outside taps cannot cancel. The
            // positive button is rebound below so the dialog stays open while the presenter
            // validates. The presenter then either sets an error or calls closeEnterAmountDialog.
            enterAmountDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.title_dialog_amount_spent)
                    .setView(layout)
                    .setNeutralButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, null)
                    .setCancelable(false)
                    .show();

            // Runs on every dismissal, whether from the cancel button or from
            // closeEnterAmountDialog, so the presenter hears about both.
            enterAmountDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    presenter.onEnterAmountDialogDismissed();
                }
            });

            enterAmountDialog
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            presenter.onEnterAmountConfirmed();
                        }
                    });
        }

        // Clears any amount from a previous showing before the dialog is displayed again.
        enterAmountDialogAmountInput.setText("");

        String text = getString(R.string.msg_dialog_amount_spent);
        // MessageFormat fills {0} in the resource with the card's code. For example, "card {0}"
        // with "1234" gives "card 1234". Single quotes in the resource act as MessageFormat escapes.
        enterAmountDialogMsgTextView.setText(MessageFormat.format(text, qrCode));

        // The first call is already showing the dialog from builder.show(); later calls reopen the
        // cached dialog here.
        if (!enterAmountDialog.isShowing()) {
            enterAmountDialog.show();
        }
    }

    @Override
    public String getEnterAmountDialogCurrency() {
        // getSelectedItem is null when the spinner has no adapter, and that null is returned
        // as-is.
        Object currency = enterAmountDialogCurrencyRatesSpinner.getSelectedItem();
        return currency != null ? currency.toString() : null;
    }

    @Override
    public Editable getAmountEditable() {
        // Returns the field's live Editable, so the presenter sees the current input at the moment
        // it reads it.
        return enterAmountDialogAmountInput.getText();
    }

    @Override
    public void setEnterAmountError(@StringRes int textResource) {
        enterAmountDialogAmountInput.setError(getString(textResource));
    }

    @Override
    public void closeEnterAmountDialog() {
        if (enterAmountDialog != null && enterAmountDialog.isShowing()) {
            enterAmountDialog.dismiss();
        }
    }

    @Override
    public void showOfflineTransactionsToSendAlert(boolean show) {
        offlineTransactionsToSendAlertDialog.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSwitchToOnlineModeButton() {
        switchToOnlineModeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void enableSwitchToOnlineModeButton(boolean enable) {
        switchToOnlineModeButton.setEnabled(enable);
    }

    @Override
    public void showSwitchToOfflineModeDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.title_dialog_switch_to_offline_mode)
                .setMessage(R.string.question_switch_to_offline_mode_after_scan)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onShowSwitchToOfflineModeButtonClicked();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onSwitchToOfflineModeDialogDismissed();
                    }
                })
                .show();
    }

    @Override
    public void showCustomerHasOfflineTransactionsDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.title_dialog_customer_has_uncommitted_offline_transactions)
                .setMessage(R.string.question_dialog_customer_has_uncommitted_offline_transactions)
                .setCancelable(false)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onOfflineOperationsButtonClicked();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onCustomerHasOfflineTransactionsDialogDismissed();
                    }
                })
                .show();
    }

    // Change password dialog methods

    @Override
    public void showChangeEmployeePasswordDialog(boolean show) {

        // Hiding only dismisses a dialog that is currently showing; it never builds one.
        if (!show) {

            if (changeEmployeePasswordDialog != null && changeEmployeePasswordDialog.isShowing()) {
                changeEmployeePasswordDialog.dismiss();
            }

            return;
        }

        // Built once; later calls reuse the same dialog and widgets.
        if (changeEmployeePasswordDialog == null) {

            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.dialog_change_employee_password, null);

            changeEmployeePasswordLoader = layout.findViewById(R.id.dialog_change_employee_password_loader);

            employeeCurrentPasswordLayout = (TextInputLayout) layout.findViewById(R.id.dialog_change_employee_password_current_layout);
            employeeNewPasswordLayout = (TextInputLayout) layout.findViewById(R.id.dialog_change_employee_password_new_layout);
            employeeReNewPasswordLayout = (TextInputLayout) layout.findViewById(R.id.dialog_change_employee_password_re_new_layout);

            employeeCurrentPassword = ((EditText) layout.findViewById(R.id.dialog_change_employee_password_current));
            employeeCurrentPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    employeeCurrentPasswordLayout.setError(null);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // One watcher is shared by both new-password fields. An edit to either clears the
            // errors on both, since a mismatch error concerns the pair.
            TextWatcher newPasswordRepeatTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    employeeNewPasswordLayout.setError(null);
                    employeeReNewPasswordLayout.setError(null);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            employeeNewPassword = (EditText) layout.findViewById(R.id.dialog_change_employee_password_new);
            employeeNewPassword.addTextChangedListener(newPasswordRepeatTextWatcher);

            employeeReNewPassword = (EditText) layout.findViewById(R.id.dialog_change_employee_password_re_new);
            employeeReNewPassword.addTextChangedListener(newPasswordRepeatTextWatcher);

            changeEmployeePasswordDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.title_dialog_change_employee_password)
                    .setView(layout)
                    .setCancelable(false)
                    .setNeutralButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            // Kept in a field so enableChangeEmployeePasswordConfirmButton can toggle it. Its
            // listener replaces the default, so the dialog does not close on confirm.
            changeEmployeePasswordChangeButton = changeEmployeePasswordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            changeEmployeePasswordChangeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            presenter.onEmployeePasswordChangeButtonClicked();
                        }
                    }
            );
        }

        // Every opening resets the fields, hides the loader and enables the confirm button, so
        // nothing from an earlier attempt carries over.
        employeeCurrentPassword.setText("");
        employeeNewPassword.setText("");
        employeeReNewPassword.setText("");

        showChangeEmployeePasswordLoader(false);
        enableChangeEmployeePasswordConfirmButton(true);

        if (!changeEmployeePasswordDialog.isShowing()) {
            changeEmployeePasswordDialog.show();
        }
    }

    @Override
    public Editable getEmployeeCurrentPasswordEditable() {
        return employeeCurrentPassword.getText();
    }

    @Override
    public Editable getEmployeeNewPasswordEditable() {
        return employeeNewPassword.getText();
    }

    @Override
    public Editable getEmployeeReNewPasswordEditable() {
        return employeeReNewPassword.getText();
    }

    @Override
    public void showChangeEmployeePasswordLoader(boolean visible) {
        // INVISIBLE keeps the loader's space in the dialog layout, so the dialog does not resize
        // when the loader appears.
        changeEmployeePasswordLoader.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setEmployeeCurrentPasswordError(@StringRes int messageResource) {
        employeeCurrentPasswordLayout.setError(getString(messageResource));
    }

    @Override
    public void setEmployeeNewPasswordError(@StringRes int messageResource) {
        employeeNewPasswordLayout.setError(getString(messageResource));
    }

    @Override
    public void setEmployeeNewPasswordError(@StringRes int messageResource, Object... arguments) {
        // Formats the string with MessageFormat. For example, "at least {0} characters" with 8
        // gives "at least 8 characters".
        employeeNewPasswordLayout.setError(MessageFormat.format(getString(messageResource), arguments));
    }

    @Override
    public void setEmployeeNewRePasswordError(@StringRes int messageResource) {
        employeeReNewPasswordLayout.setError(getString(messageResource));
    }

    @Override
    public void enableChangeEmployeePasswordConfirmButton(boolean enable) {
        changeEmployeePasswordChangeButton.setEnabled(enable);
    }

    @Override
    public void setNavigationMenuHeaderLogo(Bitmap bitmapLogo) {
        View view = mainNavigation.getHeaderView(0);
        ImageView logo = (ImageView) view.findViewById(R.id.main_navigation_merchant_logo);
        logo.setImageBitmap(bitmapLogo);
    }

    // Interface QrCodeChecker methods

    @Override
    public void checkQrCode(String qrCode) {
        // The presenter call is posted to the UI thread, or run at once if this is already the UI
        // thread. Callers can therefore report a code from any thread.
        runOnUiThread(() -> presenter.checkQrCode(qrCode));
    }

    // API Methods

    public void onFragmentAttached() {
        // Hides the central loader once a fragment reports that it is attached.
        showMainLoadingIndicator(false);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    /**
     * These getters let other code read the presenter's current state through the activity.
     */
    public boolean isInOfflineMode() {
        return presenter.isInOfflineMode();
    }

    public Program getProgram() {
        return presenter.getProgram();
    }

    public Business getBusiness() {
        return presenter.getBusiness();
    }

    /**
     * Declaration order gives the default tab order. Each id is a fixed item id for the pager, so
     * a tab keeps its fragment identity when other tabs are removed and positions shift.
     */
    private enum MainFragmentDetails {

        SCAN_CARD(1001L, MainScanCardFragment.class, R.string.fragment_title_scan, R.drawable.fragment_icon_scan),
        SEARCH_CUSTOMER(1002L, MainSearchCustomerFragment.class, R.string.fragment_title_search_customer, R.drawable.fragment_icon_search),

        PROGRAM_BASIC_INFO(1003L, MainBasicInfoFragment.class, R.string.fragment_title_program, R.drawable.fragment_icon_program),

        ITEMS(1004L, MainProductItemsFragment.class, R.string.fragment_title_items, R.drawable.fragment_icon_product_items),
        DISCOUNTS(1005L, MainDiscountsFragment.class, R.string.fragment_title_discounts, R.drawable.popup_header_icon_discounts),
        REWARDS(1006L, MainRewardsFragment.class, R.string.fragment_title_rewards, R.drawable.popup_header_icon_rewards),
        VOUCHERS(1007L, MainVoucherTemplatesFragment.class, R.string.fragment_title_vouchers, R.drawable.popup_header_icon_vouchers),
        ;

        private long id;
        private String name;
        private @StringRes int titleResId;
        private @DrawableRes int iconResId;

        MainFragmentDetails(long fragmentId, Class<?> cls, @StringRes int titleResId, @DrawableRes int iconResId) {
            this.id = fragmentId;
            // The canonical class name is what getItem passes to Fragment.instantiate.
            this.name = cls.getCanonicalName();
            this.titleResId = titleResId;
            this.iconResId = iconResId;
        }

        public String getClassName() {
            return name;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public int getIconResId() {
            return iconResId;
        }

        public long getId() {
            return id;
        }

        /**
         * Returns the fragment class name rather than the constant's name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Serves the filtered tab list and records each fragment's manager tag. That record is how
     * get, updateAll and getItemPosition find fragments again.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<MainFragmentDetails> fragmentDetails;
        /**
         * Filled in instantiateItem. Maps each tab to the tag the fragment manager gave its
         * fragment.
         */
        private Map<MainFragmentDetails, String> infoTagsPairs;

        MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentDetails = new ArrayList<>();
            this.infoTagsPairs = new HashMap<>();
        }

        void setPages(ArrayList<MainFragmentDetails> fragmentDetails) {
            // List equality compares elements in order, so an unchanged tab set skips a pager
            // refresh. The caller's list is stored, not copied.
            if (!fragmentDetails.equals(this.fragmentDetails)) {
                this.fragmentDetails = fragmentDetails;
                notifyDataSetChanged();
            }
        }

        MainFragment get(MainFragmentDetails mainFragmentDetails) {
            // Looks up the recorded tag and asks the fragment manager for it. The result is null
            // when no such fragment is present.
            String tag = infoTagsPairs.get(mainFragmentDetails);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            return fragment == null ? null : (MainFragment) fragment;
        }

        void updateAll(Program program, Business business, boolean isOfflineMode) {
            for (MainFragmentDetails d : fragmentDetails) {
                MainFragment fragment = get(d);
                if (fragment != null) {
                    fragment.onDataChanged(program, business, isOfflineMode);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // A fixed id per tab rather than per position. FragmentPagerAdapter uses it to name
            // and reuse fragments.
            return fragmentDetails.get(position).getId();
        }

        @Override
        public int getItemPosition(Object object) {

            // Search for the MainFragmentDetails of the fragment that was sent as a param, by its tag
            String tag = ((MainFragment) object).getTag();
            MainFragmentDetails details = null;
            Iterator<MainFragmentDetails> iterator = infoTagsPairs.keySet().iterator();
            while (iterator.hasNext()) {
                MainFragmentDetails each = iterator.next();
                if (infoTagsPairs.get(each).equals(tag)) {
                    details = each;
                    break;
                }
            }

            // Searches these MainFragmentDetails in the list of fragments and retrieves its position
            int newPosition = fragmentDetails.indexOf(details);
            // A fragment whose tab is no longer listed gets POSITION_NONE, and the pager then
            // removes it. Example: after ITEMS is filtered out, indexOf gives -1, so its fragment
            // is dropped. A tag with no match leaves details null, which also gives -1.
            return newPosition == -1 ? POSITION_NONE : newPosition;
        }

        @Override
        public MainFragment getItem(int position) {
            // The pager calls this only when no fragment for this item id exists yet in the
            // fragment manager.
            MainFragmentDetails details = fragmentDetails.get(position);

            Bundle args = new Bundle();
            // Fragments start with empty arguments. Data reaches them later through onDataChanged
            // and the activity's getters.
            return (MainFragment) Fragment.instantiate(getApplicationContext(), details.getClassName(), args);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns an existing fragment or a new one. The tag is recorded either time, so
            // fragments the manager restores after recreation are reachable again.
            MainFragment mainFragment = (MainFragment) super.instantiateItem(container, position);
            infoTagsPairs.put(fragmentDetails.get(position), mainFragment.getTag());
            return mainFragment;
        }

        @Override
        public int getCount() {
            return fragmentDetails.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles stay empty, so tabs show only the icons set in changeTabs.
            return "";
        }
    }
}
