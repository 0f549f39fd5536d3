/*
 * Drives a screen that either registers a new customer for a scanned card or updates an existing
 * customer's profile. The constructor picks the mode from the extras; a parcelled customer
 * prefills the form and switches the buttons to update. Register and update read the form from the
 * view and validate it against settings-driven rules, stopping at the first failure. They then
 * call the API with the loading indicator on and buttons off; success shows a message and finishes
 * with the returned customer, and failure restores the buttons. The birthdate exists only as
 * formatted text in the view and is parsed back whenever it is needed.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.os.Bundle;

import com.jalmevel.android.common.exception.ErrorCode;
import com.jalmevel.android.common.exception.ParameterError;
import com.jalmevel.android.common.http.HttpAsyncTaskFailListener;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.RetryOperation;
import com.jalmevel.android.common.localization.TimeUtil;
import com.jalmevel.android.common.model.ProfileWidgetType;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.common.util.Validator;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.CustomerProfileView;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class CustomerProfilePresenterImpl implements CustomerProfilePresenter {

    private static final String LOG_TAG = CustomerProfilePresenterImpl.class.getSimpleName();

    /**
     * Bundle key under which the displayed birthdate is saved as epoch milliseconds.
     */
    private static final String TAG_SAVED_STATE_BIRTHDATE = "TAG_SAVED_STATE_BIRTHDATE";

    private CustomerProfileView view;
    private Context context;
    private TerminalApiCommunicator apiCommunicator;
    private SettingsStorage settingsStorage;
    private EmployeeStorage employeeStorage;
    /**
     * Registration failures only hide the loading state; unlike updates, they get no retry and no
     * per-field error mapping.
     */
    private HttpAsyncTaskFailListener registerCustomerDetailsFailListener;
    /**
     * Returns the customer from the server under "EXTRA_TAG_CUSTOMER", the same key the
     * constructor reads in update mode.
     */
    private HttpAsyncTaskSuccessListener<CustomerDetails> registerCustomerSuccessListener = new HttpAsyncTaskSuccessListener<CustomerDetails>() {
        @Override
        public void onSuccess(CustomerDetails result) {
            view.showMessage(R.string.info_completion_success);
            Bundle extras = new Bundle();
            extras.putParcelable("EXTRA_TAG_CUSTOMER", result);
            view.finishWithResult(extras);
        }
    };
    private HttpAsyncTaskSuccessListener<CustomerDetails> updateCustomerSuccessListener = new HttpAsyncTaskSuccessListener<CustomerDetails>() {
        @Override
        public void onSuccess(CustomerDetails result) {
            view.showMessage(R.string.info_update_success);
            Bundle extras = new Bundle();
            extras.putParcelable("EXTRA_TAG_CUSTOMER", result);
            view.finishWithResult(extras);
        }
    };
    private HttpAsyncTaskFailListener updateCustomerDetailsFailListener;
    /**
     * Passed to extractProfileData every time the form is read, including on retry.
     */
    private Set<String> customDropDownTags = new HashSet<>();
    private String cardId;
    /**
     * Stays null in registration mode; in update mode it supplies the fallback birthdate for the
     * picker and the custom field values.
     */
    private CustomerDetails customer;

    /**
     * Placeholder text the birthday widget shows until a date is set; extractBirthdate treats text
     * equal to it as no date.
     */
    private String birthdateLabel;

    /**
     * Precondition: extras must hold either "EXTRA_TAG_CARD_ID" or a customer under
     * "EXTRA_TAG_CUSTOMER" that has at least one scan card.
     */
    public CustomerProfilePresenterImpl(CustomerProfileView view, final Context context, Bundle extras) throws Exception {
        this.view = view;
        this.context = context;
        this.apiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(context);
        this.settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        this.employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(context);

        // Read before prefilling, because onBirthdatePicked below replaces the widget text with a
        // formatted date.
        this.birthdateLabel = view.getBirthdayWidgetLabel();

        // Shared by both fail listeners so any failed request turns the spinner off and re-enables
        // the buttons.
        final Runnable hideLoadingCallback = new Runnable() {
            @Override
            public void run() {
                view.showLoadingIndicator(false);
                view.enableButtons(true);
            }
        };

        registerCustomerDetailsFailListener = new GenericFailListener(LOG_TAG, view, hideLoadingCallback);

        // On retry the form is read again rather than reusing the failed data, and validation is
        // skipped.
        RetryOperation retryOperation = new RetryOperation() {
            @Override
            public void retry() {
                CustomerDetails customer = view.extractProfileData(customDropDownTags);
                updateCustomerDetails(customer);
            }

            @Override
            public Context getContext() {
                return context;
            }
        };

        // An InvalidBirthday error from the server shows the same age message as local validation.
        // Any other parameter error is marked on the widget whose type matches the error's
        // parameter name.
        updateCustomerDetailsFailListener = new GenericFailListener(LOG_TAG, view)
                .setCallback(hideLoadingCallback)
                .setRetryOperation(retryOperation)
                .setParameterErrorListener(new GenericFailListener.ParameterErrorListener() {
                    @Override
                    public void onParameterError(ParameterError error, int localizedMsgId) {
                        if (error.getErrorCode() == ErrorCode.InvalidBirthday) {
                            showInvalidAge();
                        } else {
                            view.setWidgetError(ProfileWidgetType.getByString(error.getParameter()), localizedMsgId);
                        }
                    }
                });

        // Email is marked unless empty email is allowed; country and city share one setting, so
        // both are marked or neither.
        view.setAsterisks(!settingsStorage.isAllowEmptyEmail(),
                settingsStorage.isRequireCustomerCountryAndCity(),
                settingsStorage.isRequireCustomerCountryAndCity(),
                settingsStorage.isRequireCustomerPhone(),
                settingsStorage.isRequireCustomerAddress(),
                settingsStorage.isRequireCustomerGender(),
                settingsStorage.isRequireCustomerBirthdate());

        // A card id means registration mode; otherwise the screen edits the given customer.
        if (extras.containsKey("EXTRA_TAG_CARD_ID")) {
            cardId = extras.getString("EXTRA_TAG_CARD_ID");
        } else {
            customer = extras.getParcelable("EXTRA_TAG_CUSTOMER");
            // In update mode the card id is the customer's first scan card.
            cardId = customer.getScanCards()[0];
            view.prefillData(customer.getEmail(), customer.getName(), customer.getCountry(),
                    customer.getCity(), customer.getState(), customer.getAddress(),
                    customer.getZip(), customer.getPhone(), customer.getGender());
            if (customer.getBirthdate() != null) {
                onBirthdatePicked(customer.getBirthdate());
            }
            // The tier is shown only when the system uses tiers.
            if (settingsStorage.hasSystemTiers()) {
                view.setTier(customer.getTier());
            }

            view.hideRegisterButtons();
            view.showUpdateProfileButtons();
        }

        view.showCardId(cardId);

        // Runs after the mode is settled so custom fields could be filled from customer; both
        // hooks are currently empty.
        showCustomFields();
        if (customer != null) {
            setCustomFields(customer.getFamilySize(), customer.getAnnualIncomeIntervalId(), customer.getShoppingFrequencyId());
        }
    }

    private void showCustomFields() {
        // Custom fields are not shown yet
    }

    private void setCustomFields(int familySize, int annualIncomeIntervalId, int shoppingFrequencyId) {
        // Custom fields are not shown yet
    }

    /**
     * Invalid data never reaches the server: validation marks the error and the method returns.
     */
    @Override
    public void onUpdateAccount() {
        CustomerDetails customerDetails = view.extractProfileData(customDropDownTags);
        if (validateProfileData(customerDetails)) {
            updateCustomerDetails(customerDetails);
        }
    }

    @Override
    public void onRegisterButtonClicked() {
        CustomerDetails customerDetails = view.extractProfileData(customDropDownTags);
        if (validateProfileData(customerDetails)) {
            onCreateAccount(customerDetails, cardId);
        }
    }

    /**
     * Seeds the picker with the date shown in the widget, falling back to the customer's stored
     * birthdate. With neither, no "dateTime" entry is added and the picker chooses its own start.
     */
    @Override
    public void onBirthdateButtonClicked() {
        Bundle params = new Bundle();
        Date birthdate = extractBirthdate();
        if (birthdate == null && customer != null) {
            birthdate = customer.getBirthdate();
        }
        if (birthdate != null) {
            params.putLong("dateTime", birthdate.getTime());
        }
        view.showBirthdatePicker(params);
    }

    /**
     * monthOfYear is zero-based as Calendar.set expects, so (1990, 0, 15) gives 15 January 1990.
     * The time of day comes from getInstance(), but only the date is formatted.
     */
    @Override
    public void onBirthdatePicked(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        onBirthdatePicked(calendar.getTime());
    }

    /**
     * Nothing is saved when the widget still shows its label or its text cannot be parsed.
     */
    public void onSaveInstanceState(Bundle outState) {
        Date birthdate = extractBirthdate();
        if (birthdate != null) {
            outState.putLong(TAG_SAVED_STATE_BIRTHDATE, birthdate.getTime());
        }
    }

    /**
     * Restores the birthdate by reformatting it into the widget, the only place the date lives.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(TAG_SAVED_STATE_BIRTHDATE)) {
            long time = savedInstanceState.getLong(TAG_SAVED_STATE_BIRTHDATE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            onBirthdatePicked(calendar.getTime());
        }
    }

    /**
     * Returns null in three cases: the view has no text, the text equals the placeholder label, or
     * parsing fails (the stack trace is printed).
     */
    public Date extractBirthdate() {
        CharSequence birthdayText = view.getBirthday();
        // birthday may be missing
        if (birthdayText == null) {
            return null;
        }

        String birthday = birthdayText.toString();
        Date date = null;
        // the widget shows its label while no date is picked
        if (!birthday.equals(birthdateLabel)) {
            try {
                date = TimeUtil.parseDate(context, birthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Uses the card id fixed in the constructor. Exceptions thrown while starting the call go to
     * the same fail listener, so the loading state is undone there too.
     */
    private void updateCustomerDetails(CustomerDetails customerDetails) {
        view.showLoadingIndicator(true);
        view.enableButtons(false);
        try {
            apiCommunicator.updateCustomerDetails(updateCustomerSuccessListener, updateCustomerDetailsFailListener,
                    null, cardId,
                    customerDetails.getEmail(), customerDetails.getName(), customerDetails.getGender(),
                    customerDetails.getBirthdate(), customerDetails.getCountry(), customerDetails.getCity(),
                    customerDetails.getState(), customerDetails.getAddress(), customerDetails.getZip(),
                    customerDetails.getPhone(), employeeStorage.getAccessToken());
        } catch (Exception e) {
            updateCustomerDetailsFailListener.onUnknownException(e);
        }
    }

    /**
     * The card id links the scanned card to the new customer.
     */
    private void onCreateAccount(CustomerDetails customerDetails, String cardId) {
        view.showLoadingIndicator(true);
        view.enableButtons(false);
        try {
            apiCommunicator.registerCustomer(registerCustomerSuccessListener, registerCustomerDetailsFailListener,
                    null, customerDetails.getEmail(), customerDetails.getName(), customerDetails.getGender(),
                    customerDetails.getBirthdate(), customerDetails.getCountry(), customerDetails.getCity(),
                    customerDetails.getState(), customerDetails.getAddress(), customerDetails.getZip(),
                    customerDetails.getPhone(), cardId, employeeStorage.getAccessToken());
        } catch (Exception e) {
            registerCustomerDetailsFailListener.onUnknownException(e);
        }
    }

    /**
     * Clears old marks, then checks the fields in a fixed order and stops at the first failure, so
     * one error shows per attempt. For example, a bad email together with an empty name reports
     * only the email.
     */
    private boolean validateProfileData(CustomerDetails profileData) {
        view.clearErrors();
        boolean isValid = false;
        if (!Validator.isValidEmail(profileData.getEmail())) {
            view.setWidgetError(ProfileWidgetType.EMAIL, R.string.err_invalid_email);
        } else if (Is.empty(profileData.getName())) {
            view.setWidgetError(ProfileWidgetType.NAME, R.string.err_required_name);
        } else if (settingsStorage.isRequireCustomerCountryAndCity() && Is.empty(profileData.getCountry())) {
            view.setWidgetError(ProfileWidgetType.COUNTRY, R.string.err_required_country);
        } else if (settingsStorage.isRequireCustomerCountryAndCity() && Is.empty(profileData.getCity())) {
            view.setWidgetError(ProfileWidgetType.CITY, R.string.err_required_city);
        } else if (settingsStorage.isRequireCustomerAddress() && Is.empty(profileData.getAddress())) {
            view.setWidgetError(ProfileWidgetType.ADDRESS, R.string.err_required_address);
        } else if (settingsStorage.isRequireEmptyOrCorrectAddress() &&
                !profileData.isEmptyAddress() &&
                !isAddressCorrect(profileData.getCountry(),
                        profileData.getCity(),
                        profileData.getDistrict(),
                        profileData.getState(),
                        profileData.getAddress(),
                        profileData.getZip())) {
            view.showMessage(R.string.err_invalid_address);
        } else if (settingsStorage.isRequireCustomerGender() && profileData.getGender() == null) {
            view.setWidgetError(ProfileWidgetType.GENDER, R.string.err_required_gender);
        } else if (settingsStorage.isRequireCustomerPhone() && Is.empty(profileData.getPhone())) {
            view.setWidgetError(ProfileWidgetType.PHONE, R.string.err_required_phone);
        } else if (settingsStorage.isRequireCustomerBirthdate() && profileData.getBirthdate() == null) {
            view.setWidgetError(ProfileWidgetType.BIRTHDATE, R.string.err_required_birthdate);
        } else if (profileData.getBirthdate() != null &&
                !isValidBirthday(profileData.getBirthdate(), settingsStorage.getMinAge(), settingsStorage.getMaxAge())) {
            showInvalidAge();
        } else {
            isValid = true;
        }

        return isValid;
    }

    private boolean isAddressCorrect(String country, String city, String district, String state, String address, String zip) {
        // address elements are not checked, every address is accepted
        return true;
    }

    private void showInvalidAge() {
        // The localized template is formatted with the configured minimum and maximum ages as its
        // two arguments.
        view.showMessage(MessageFormat.format(context.getString(R.string.err_invalid_age),
                settingsStorage.getMinAge(), settingsStorage.getMaxAge()));
    }

    /**
     * A null birthday counts as valid.
     */
    private boolean isValidBirthday(Date birthday, int minAge, int maxAge) {
        if (birthday != null) {
            GregorianCalendar ageCalendar = new GregorianCalendar();
            ageCalendar.setTime(birthday);
            Date dateNow = new Date();
            GregorianCalendar nowCalendar = new GregorianCalendar();
            nowCalendar.setTime(dateNow);

            // Age is the difference in calendar years plus one, ignoring month and day: born in
            // year Y and checked in year Y+24 gives 25, whatever the day.
            int customerAge = nowCalendar.get(GregorianCalendar.YEAR) - ageCalendar.get(GregorianCalendar.YEAR) + 1;
            return isValueInRange(customerAge, minAge, maxAge);
        }
        return true;
    }

    private boolean isValueInRange(int value, int min, int max) {
        // Both bounds are inclusive: with min 18 and max 99, ages 18 and 99 pass while 17 and 100
        // fail.
        return (min <= value) && (value <= max);
    }

    /**
     * The only writer of the birthday text; the constructor, the picker callback and state restore
     * all pass through here.
     */
    private void onBirthdatePicked(Date birthdate) {
        view.setBirthdayText(TimeUtil.formatDate(context, birthdate));
    }
}
