/*
 * Main screen contract: tabs and a navigation menu built from a Program and a Business, the camera
 * preview, employee password change, amount entry, offline mode switching, and several dialogs
 * whose outcome comes back through listener objects. Data enters through setters and dialog calls.
 * User input is read back through the Editable getters and getEnterAmountDialogCurrency. Other
 * screens open with navigateTo, or with startActivityForResult when a result is expected back.
 */
package com.jalmevel.android.terminal.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Editable;

import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.ApplyReferralDialog;
import com.jalmevel.android.terminal.AskForReferralDialogListener;
import com.jalmevel.android.terminal.ContinueOldTransactionDialogListener;
import com.jalmevel.android.terminal.UseBookedVoucherDialog;

import java.util.List;

public interface MainView extends ShowMessageView {
    /**
     * The key values are short strings such as PROGRAM, which differ from the EXTRA_TAG_PROGRAM
     * string that CustomerProfileView and TransactionView use.
     */
    String EXTRA_TAG_PROGRAM = "PROGRAM";
    String EXTRA_TAG_BUSINESS = "BUSINESS";
    String EXTRA_TAG_QR_CODE = "QR_CODE";
    String EXTRA_TAG_IS_OFFLINE_MODE = "OFFLINE_MODE";
    String EXTRA_TAG_VENUE_NAME = "VENUE_NAME";
    String EXTRA_TAG_INCOMPLETE_TRANSACTION_ID = "INCOMPLETE_TRANSACTION_ID";

    /**
     * Request codes 15 and 16 differ from each other and from TransactionView's 14, so a returned
     * result can be told apart by its code.
     */
    int REQUEST_CODE_REGISTER_PROFILE = 15;
    int REQUEST_CODE_CUSTOMER_TRANSACTION = 16;

    void recreate();

    void setEmployeeName(String name);

    /**
     * Java picks the overload by static type: an int argument reaches this string resource
     * version, and a String reaches the plain-text one.
     */
    void setEmployeeName(@StringRes int stringId);

    void setEmployeeCurrentPasswordError(@StringRes int errorId);

    void setEmployeeNewPasswordError(@StringRes int errorId);

    /**
     * A call with only an error id resolves to the single-argument overload, because Java prefers
     * a match that needs no varargs.
     */
    void setEmployeeNewPasswordError(@StringRes int errorId, Object... args);

    void setEmployeeNewRePasswordError(@StringRes int errorId);

    /**
     * setTabs takes the tab flags and the data together, while changeTabs takes only the five
     * flags and updateTabs only the program, business and offline flag.
     */
    void setTabs(boolean showBasicInfoTab, boolean showProductsTab,
                 boolean showDiscountsTab, boolean showRewardsTab,
                 boolean showVouchersTab, Program program, Business business,
                 boolean isOfflineMode);

    void updateTabs(Program program, Business business,
                    boolean isOfflineMode);

    void setNavigationMenu(boolean isOfflineMode);

    void setNavigationMenuHeader(String businessName,
                                 String venueName);

    void setNavigationMenuHeaderLogo(Bitmap bitmapImage);

    void changeTabs(boolean showBasicInfoTab, boolean showProductsTab,
                    boolean showDiscountsTab, boolean showRewardsTab,
                    boolean showVouchersTab);

    void clearSearch();

    /**
     * The final modifier on an interface parameter has no effect on implementers.
     */
    void showContinueOldTransactionDialog(
            final ContinueOldTransactionDialogListener continueOldTransactionDialogListener);

    void showAskForReferralDialog(AskForReferralDialogListener askForReferralDialogListener);

    void showApplyReferralDialog(String cardId,
                                 ApplyReferralDialog.OnApplyReferralDialogListener onApplyReferralDialogListener);

    void showUseBookedVoucherDialog(
            UseBookedVoucherDialog.OnBookedVoucherDialogDismissedListener onDialogDismissedListener,
            Voucher voucher, boolean requirePin, String businessCurrencyCode);

    void showModalProgressDialog(boolean show);

    void showSwitchToOnlineModeButton();

    void enableSwitchToOnlineModeButton(boolean enabled);

    void releaseCamera();

    void resumeCameraPreview();

    void showSwitchToOfflineModeDialog();

    void showHorizontalLoadingIndicator(boolean show);

    void navigateTo(Class destinationClass, Bundle data);

    void showEnterAmountDialog(String qrCode,
                               List<String> supportedCurrencies);

    void closeEnterAmountDialog();

    void showChangeEmployeePasswordDialog(boolean show);

    void showChangeEmployeePasswordLoader(boolean show);

    void enableChangeEmployeePasswordConfirmButton(boolean enabled);

    void startActivityForResult(Class destinationClass, int requestCode, Bundle data);

    void showContinueWithRegistrationDialog(boolean showAnonymousRegistrationButton);

    void hideContinueWithRegistrationDialog();

    void showCustomerHasOfflineTransactionsDialog();

    void showOfflineTransactionsToSendAlert(boolean isVisible);

    void setEnterAmountError(int errorId);

    void showMainLoadingIndicator(boolean show);

    Editable getEmployeeReNewPasswordEditable();

    Editable getEmployeeNewPasswordEditable();

    Editable getEmployeeCurrentPasswordEditable();

    String getEnterAmountDialogCurrency();

    Editable getAmountEditable();
}
