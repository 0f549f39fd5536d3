/*
 * Customer profile screen operations for the code that drives it: marking required fields, showing
 * errors per field, prefilling the form and reading it back, adding custom dropdowns, and showing
 * busy and result states. Data goes in through calls such as prefillData, addDropDown and setTier.
 * It comes back out through extractProfileData, or leaves the screen through finishWithResult or
 * navigateTo.
 */
package com.jalmevel.android.terminal.view;

import android.os.Bundle;
import android.support.annotation.StringRes;

import com.jalmevel.android.common.model.Gender;
import com.jalmevel.android.common.model.ProfileWidgetType;
import com.jalmevel.android.common.model.dto.AnnualIncomeInterval;
import com.jalmevel.android.common.model.dto.CustomProfileDropDown;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.ShoppingFrequency;
import com.jalmevel.android.common.model.dto.Tier;
import com.jalmevel.android.common.view.ShowMessageView;

import java.util.List;
import java.util.Set;

public interface CustomerProfileView extends ShowMessageView {
    /**
     * EXTRA_TAG_PROGRAM and EXTRA_TAG_CUSTOMER hold the same strings as TransactionView's
     * EXTRA_TAG_PROGRAM and EXTRA_TAG_CUSTOMER_WRAPPER, so a value stored under one constant is
     * found under the other.
     */
    String EXTRA_TAG_PROGRAM = "EXTRA_TAG_PROGRAM";
    String EXTRA_TAG_CUSTOMER = "EXTRA_TAG_CUSTOMER";
    String EXTRA_TAG_CARD_ID = "EXTRA_TAG_CARD_ID";

    /**
     * Same signature as Android Activity's runOnUiThread and finish, so an Activity that
     * implements this interface already satisfies both.
     */
    void runOnUiThread(Runnable runnable);

    void finishWithResult(Bundle data);

    void finish();

    /**
     * The seven booleans are positional and of one type, so swapping two still compiles; keep the
     * order email, country, city, phone, address, gender, birthday. Name, state and zip have no
     * flag here.
     */
    void setAsterisks(boolean emailRequired,
                      boolean countryRequired,
                      boolean cityRequired,
                      boolean phoneRequired,
                      boolean addressRequired,
                      boolean genderRequired,
                      boolean birthdayRequired);

    void setWidgetError(ProfileWidgetType widgetType,
                        @StringRes int stringId,
                        Object... args);

    /**
     * selectedChoiceId is the id of a choice, not its position in choices.
     */
    void addDropDown(String tag,
                     String title,
                     List<CustomProfileDropDown.Choice> choices,
                     int selectedChoiceId,
                     boolean isRequired);

    /**
     * Eight String parameters in a row, so the compiler cannot catch a swapped pair such as city
     * and state.
     */
    void prefillData(String email,
                     String name,
                     String country,
                     String city,
                     String state,
                     String address,
                     String zip,
                     String phone,
                     Gender gender);


    void clearErrors();

    void disableEmailWidget();

    void showBirthdatePicker(Bundle bundle);

    void setBirthdayText(String birthday);

    void showCardId(String cardId);

    void showShoppingFrequencies(List<ShoppingFrequency> shoppingFrequencies);

    void showAnnualIncome(List<AnnualIncomeInterval> annualIncomeIntervals);

    String getBirthdayWidgetLabel();

    CharSequence getBirthday();

    void showFamilySize();

    void enableButtons(boolean enabled);

    void showUpdateProfileButtons();

    void hideRegisterButtons();

    void showLoadingIndicator(boolean show);

    /**
     * customDropDownFieldTags is a Set, so each tag appears in it at most once.
     */
    CustomerDetails extractProfileData(Set<String> customDropDownFieldTags);

    void showMessage(@StringRes int messageId, Object... args);

    void showMessage(String message);

    void setTier(Tier tier);

    void navigateTo(Class destinationClass, Bundle data);
}
