/*
 * Callbacks a customer profile screen sends to its presenter: register and update clicks,
 * birthdate picking, saving and restoring state, and reading the entered birthdate.
 */
package com.jalmevel.android.terminal.presenter;

import android.os.Bundle;

import java.util.Date;

public interface CustomerProfilePresenter {

    void onUpdateAccount();

    void onRegisterButtonClicked();

    void onBirthdateButtonClicked();

    void onBirthdatePicked(int year, int monthOfYear, int dayOfMonth);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    Date extractBirthdate();
}
