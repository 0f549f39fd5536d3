/*
 * Declares what a main terminal screen hands to its presenter: activity results, a scanned QR code
 * string, button clicks, dialog dismissals, amount entry, instance-state saving and restoring, and
 * resume and pause. It also exposes the current business, program and offline flag. Implementers
 * must also handle the callbacks of the referral and old-transaction dialog listener types this
 * interface extends.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Intent;
import android.os.Bundle;

import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.terminal.AskForReferralDialogListener;
import com.jalmevel.android.terminal.ContinueOldTransactionDialogListener;

/**
 * Because it extends both dialog listener types, one presenter object can be passed as the
 * listener for those dialogs.
 */
public interface MainPresenter extends AskForReferralDialogListener, ContinueOldTransactionDialogListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void checkQrCode(String qrCode);

    void onAnonymousRegistrationButtonClicked();

    void onOpenOfflineTransactionsButton();

    void onCustomerHasOfflineTransactionsDialogDismissed();

    void onChangeEmployeePasswordButtonClicked();

    void onEmployeePasswordChangeButtonClicked();

    void onSwitchToOfflineModeDialogDismissed();

    void onOfflineOperationsButtonClicked();

    void onSettingsButtonClicked();

    void onLogoutButtonClicked();

    void onSwitchToOnlineModeButtonClicked();

    void onShowSwitchToOfflineModeButtonClicked();

    void onStandardRegistrationButtonClicked();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onResume();

    void onPause();

    Business getBusiness();

    void onEnterAmountConfirmed();

    void onEnterAmountDialogDismissed();

    Program getProgram();

    boolean isInOfflineMode();

}
