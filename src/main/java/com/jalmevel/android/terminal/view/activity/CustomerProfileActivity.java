/*
 * Customer profile form screen that acts as the view for a CustomerProfilePresenter. onCreate
 * binds every widget, tags the error-capable fields with a ProfileWidgetType, and wires the save,
 * register and birthdate buttons to presenter callbacks. The presenter then drives the screen
 * through the view methods: it prefills text, shows optional rows and spinners, appends custom
 * drop-down rows, and reports field errors. extractProfileData reads the form back into a
 * CustomerDetails, including custom drop-downs found by their string tags. If the presenter cannot
 * be built, the activity finishes.
 */
package com.jalmevel.android.terminal.view.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevel.android.common.ActivityNavigator;
import com.jalmevel.android.common.model.Gender;
import com.jalmevel.android.common.model.ProfileWidgetType;
import com.jalmevel.android.common.model.dto.AnnualIncomeInterval;
import com.jalmevel.android.common.model.dto.CustomProfileDropDown;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.ShoppingFrequency;
import com.jalmevel.android.common.model.dto.Tier;
import com.jalmevel.android.common.util.App;
import com.jalmevel.android.common.util.Gui;
import com.jalmevel.android.common.util.Views;
import com.jalmevel.android.common.view.custom.IdentifiableItemsAdapterWithPlaceholder;
import com.jalmevel.android.common.view.fragment.DatePickerFragment;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.presenter.CustomerProfilePresenter;
import com.jalmevel.android.terminal.presenter.CustomerProfilePresenterImpl;
import com.jalmevel.android.terminal.view.CustomerProfileView;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementing OnDateSetListener lets showBirthdatePicker hand this activity to the
 * DatePickerFragment, so a picked date comes back through onDateSet.
 */
public class CustomerProfileActivity extends BaseAppCompatActivity implements CustomerProfileView,
        DatePickerDialog.OnDateSetListener {

    private static final String LOG_TAG = "CustomerProfileActivity";

    /**
     * Each clickable layout gets the click listener, while its inner text view is kept separately
     * so enableButtons can switch both together.
     */
    private View saveButtonLayout;
    private View registerButtonLayout;
    private View saveButtonText;
    private View registerButtonText;

    private TextView scannedCardText;
    private TextView familySizeWidget;
    private View birthdateButton;
    private TextView birthdayTextWidget;
    private TextView tierWidget;

    private EditText emailWidget;
    private EditText nameWidget;
    private EditText countryWidget;
    private EditText cityWidget;
    private EditText stateWidget;
    private EditText addressWidget;
    private EditText zipWidget;
    private EditText phoneWidget;

    private TextInputLayout emailWidgetInputLayout;
    private TextInputLayout nameWidgetInputLayout;
    private TextInputLayout countryWidgetInputLayout;
    private TextInputLayout cityWidgetInputLayout;
    private TextInputLayout addressWidgetInputLayout;
    private TextInputLayout phoneWidgetInputLayout;

    /**
     * The asterisks start with the visibility set in the layout, and setAsterisks can only hide
     * them.
     */
    private View asteriskEmail;
    private View asteriskCountry;
    private View asteriskCity;
    private View asteriskAddress;
    private View asteriskPhone;

    /**
     * Captured before any error is shown, because setWidgetError paints the gender group red and
     * clearErrors needs this to restore the original look.
     */
    private Drawable genderDefaultBackground;

    private EditText invisibleFocusHolder;

    private TableLayout fieldsTable;
    private RadioGroup genderRadioGroup;
    private RadioButton maleRadioButton;
    private RadioButton femaleRadioButton;

    /**
     * These stay null unless the presenter calls showShoppingFrequencies or showAnnualIncome,
     * which is why extractProfileData checks them before reading a selection.
     */
    private Spinner shoppingFrequencySpinner;
    private Spinner annualIncomeSpinner;

    private IdentifiableItemsAdapterWithPlaceholder<ShoppingFrequency> shoppingFrequencyAdapter;
    private IdentifiableItemsAdapterWithPlaceholder<AnnualIncomeInterval> annualIncomeAdapter;

    private View progressBar;

    private LayoutInflater layoutInflater;

    private CustomerProfilePresenter presenter;

    /**
     * Shared by every placeholder adapter, including the custom drop-downs, so the unselected
     * entry looks the same in all spinners.
     */
    private String notSelectedText;
    private ColorStateList defaultHintColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_profile);
        setToolbar(R.id.profile_main_toolbar, true);

        asteriskEmail = findViewById(R.id.profile_email_asterisk);
        asteriskCountry = findViewById(R.id.profile_address_country_asterisk);
        asteriskCity = findViewById(R.id.profile_address_city_asterisk);
        asteriskAddress = findViewById(R.id.profile_address_address_asterisk);
        asteriskPhone = findViewById(R.id.profile_phone_asterisk);
        invisibleFocusHolder = (EditText) findViewById(R.id.profile_invisible_focus_holder);
        progressBar = findViewById(R.id.profile_progress_bar);
        tierWidget = (TextView) findViewById(R.id.profile_tier_text_view);


        fieldsTable = (TableLayout) findViewById(R.id.profile_fields_table);

        emailWidget = (EditText) findViewById(R.id.profile_email);
        emailWidgetInputLayout = (TextInputLayout) findViewById(R.id.profile_email_input_layout);
        // setWidgetError finds a field by searching the content view for this tag, so only tagged
        // fields can show a field error; state and zip are never tagged.
        emailWidgetInputLayout.setTag(ProfileWidgetType.EMAIL);
        // Each tagged input layout clears its own error as soon as its text changes.
        addRemoveErrorOnTextChangedListener(emailWidgetInputLayout);
        nameWidget = (EditText) findViewById(R.id.profile_name);
        nameWidgetInputLayout = (TextInputLayout) findViewById(R.id.profile_name_input_layout);
        nameWidgetInputLayout.setTag(ProfileWidgetType.NAME);
        addRemoveErrorOnTextChangedListener(nameWidgetInputLayout);
        countryWidget = (EditText) findViewById(R.id.profile_address_country);
        countryWidgetInputLayout =
                (TextInputLayout) findViewById(R.id.profile_address_country_input_layout);
        countryWidgetInputLayout.setTag(ProfileWidgetType.COUNTRY);
        addRemoveErrorOnTextChangedListener(countryWidgetInputLayout);
        cityWidget = (EditText) findViewById(R.id.profile_address_city);
        cityWidgetInputLayout =
                (TextInputLayout) findViewById(R.id.profile_address_city_input_layout);
        cityWidgetInputLayout.setTag(ProfileWidgetType.CITY);
        addRemoveErrorOnTextChangedListener(cityWidgetInputLayout);
        addressWidget = (EditText) findViewById(R.id.profile_address_address);
        addressWidgetInputLayout =
                (TextInputLayout) findViewById(R.id.profile_address_address_input_layout);
        addressWidgetInputLayout.setTag(ProfileWidgetType.ADDRESS);
        addRemoveErrorOnTextChangedListener(addressWidgetInputLayout);
        stateWidget = (EditText) findViewById(R.id.profile_address_state);
        zipWidget = (EditText) findViewById(R.id.profile_address_zip);
        phoneWidget = (EditText) findViewById(R.id.profile_phone);
        phoneWidgetInputLayout = (TextInputLayout) findViewById(R.id.profile_phone_input_layout);
        phoneWidgetInputLayout.setTag(ProfileWidgetType.PHONE);
        addRemoveErrorOnTextChangedListener(phoneWidgetInputLayout);
        birthdateButton = findViewById(R.id.profile_birthdate_button);
        birthdayTextWidget = (TextView) findViewById(R.id.profile_birthdate_text);
        // The birthday is a plain TextView, so setWidgetError shows its error through
        // TextView.setError instead of a TextInputLayout.
        birthdayTextWidget.setTag(ProfileWidgetType.BIRTHDATE);

        genderRadioGroup = (RadioGroup) findViewById(R.id.profile_gender_radio_group);
        // Read right after lookup, before anything can change the background.
        genderDefaultBackground = genderRadioGroup.getBackground();
        maleRadioButton = (RadioButton) findViewById(R.id.profile_male_radio_button);
        femaleRadioButton = (RadioButton) findViewById(R.id.profile_female_radio_button);

        saveButtonLayout = findViewById(R.id.profile_button_save_layout);
        saveButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onUpdateAccount();
            }
        });
        saveButtonText = saveButtonLayout.findViewById(R.id.profile_button_save);
        registerButtonLayout = findViewById(R.id.profile_button_register_layout);
        registerButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onRegisterButtonClicked();
            }
        });
        registerButtonText = registerButtonLayout.findViewById(R.id.profile_button_register);

        scannedCardText = (TextView) findViewById(R.id.profile_scanned_card_text);
        familySizeWidget = (TextView) findViewById(R.id.profile_family_size);
        birthdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onBirthdateButtonClicked();
            }
        });

        layoutInflater = LayoutInflater.from(this);

        // The address field's hint colours are reused so spinner placeholders match the hint style
        // of the text inputs.
        defaultHintColors = addressWidget.getHintTextColors();
        notSelectedText = getString(R.string.not_selected);

        // The presenter is created only after every widget field is assigned, so any view method
        // it calls during construction finds them set.
        try {
            presenter = new CustomerProfilePresenterImpl(
                    this, getApplicationContext(), getIntent().getExtras());
        } catch (Exception e) {
            e.printStackTrace();
            // If construction fails, the stack trace is printed and the screen closes instead of
            // running without a presenter.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the keyboard is closed even when returning from another screen
        // or the date picker.
        Views.closeTheKeyboard(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its own state into the same bundle, and onRestoreInstanceState
        // passes the bundle back to it.
        presenter.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        presenter.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based, and the values go to the presenter unchanged.
        presenter.onBirthdatePicked(year, monthOfYear, dayOfMonth);
    }


    @Override
    public void prefillData(
            String email, String name, String country, String city, String state, String address,
            String zip, String phone, Gender gender) {

        emailWidget.setText(email);
        nameWidget.setText(name);
        countryWidget.setText(country);
        cityWidget.setText(city);
        stateWidget.setText(state);
        addressWidget.setText(address);
        zipWidget.setText(zip);
        phoneWidget.setText(phone);

        // A null or unrecognised gender leaves both radio buttons as they were; an earlier check
        // is not cleared.
        if (gender == Gender.MALE) {
            maleRadioButton.setChecked(true);
        } else if (gender == Gender.FEMALE) {
            femaleRadioButton.setChecked(true);
        }
    }

    @Override
    public void showCardId(String cardId) {
        scannedCardText.setText(cardId);
    }


    @Override
    public void setAsterisks(
            boolean emailRequired, boolean countryRequired, boolean cityRequired,
            boolean phoneRequired, boolean addressRequired, boolean genderRequired,
            boolean birthdayRequired) {

        // Each flag only hides its asterisk when false; passing true leaves the current
        // visibility, so a hidden asterisk is never shown again here.
        if (!emailRequired) {
            asteriskEmail.setVisibility(View.INVISIBLE);
        }
        if (!countryRequired) {
            asteriskCountry.setVisibility(View.INVISIBLE);
        }
        if (!cityRequired) {
            asteriskCity.setVisibility(View.INVISIBLE);
        }
        if (!phoneRequired) {
            asteriskPhone.setVisibility(View.INVISIBLE);
        }
        if (!addressRequired) {
            asteriskAddress.setVisibility(View.INVISIBLE);
        }
        if (!genderRequired) {
            findViewById(R.id.profile_gender_asterisk).setVisibility(View.INVISIBLE);
        }
        if (!birthdayRequired) {
            findViewById(R.id.profile_birthdate_asterisk).setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void showFamilySize() {
        // The family size row stays hidden unless this is called, but extractProfileData reads the
        // field either way.
        findViewById(R.id.profile_family_size_row).setVisibility(View.VISIBLE);
    }


    @Override
    public void showShoppingFrequencies(List<ShoppingFrequency> shoppingFrequencies) {
        // The spinner is looked up here, not in onCreate, so its field stays null while the row is
        // hidden.
        findViewById(R.id.profile_shopping_frequency_row).setVisibility(View.VISIBLE);
        shoppingFrequencySpinner = (Spinner) findViewById(R.id.profile_shopping_frequency_spinner);
        shoppingFrequencyAdapter =
                new IdentifiableItemsAdapterWithPlaceholder<>(
                        this, shoppingFrequencies, getString(R.string.shopping_frequencies),
                        defaultHintColors, notSelectedText);
        shoppingFrequencySpinner.setAdapter(shoppingFrequencyAdapter);
    }


    @Override
    public void showAnnualIncome(List<AnnualIncomeInterval> annualIncomeIntervals) {
        findViewById(R.id.profile_annual_income_row).setVisibility(View.VISIBLE);
        annualIncomeSpinner = (Spinner) findViewById(R.id.profile_annual_income_spinner);
        annualIncomeAdapter = new IdentifiableItemsAdapterWithPlaceholder<>(
                this, annualIncomeIntervals, getString(R.string.annual_income),
                defaultHintColors, notSelectedText);
        annualIncomeSpinner.setAdapter(annualIncomeAdapter);
    }


    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(@StringRes int messageResourceId) {
        // Passing null as the argument array makes the formatting overload skip MessageFormat, so
        // the resource text is shown exactly as written.
        showMessage(messageResourceId, null);
    }

    @Override
    public void clearErrors() {
        // Disabling the error on each layout hides its message; the birthday error and the gender
        // background are reset separately because they are not input layouts.
        emailWidgetInputLayout.setErrorEnabled(false);
        nameWidgetInputLayout.setErrorEnabled(false);
        phoneWidgetInputLayout.setErrorEnabled(false);
        countryWidgetInputLayout.setErrorEnabled(false);
        cityWidgetInputLayout.setErrorEnabled(false);
        addressWidgetInputLayout.setErrorEnabled(false);
        birthdayTextWidget.setError(null);
        Gui.setBackground(genderRadioGroup, genderDefaultBackground);
    }

    @Override
    public void setWidgetError(ProfileWidgetType widgetType, @StringRes int messageResourceId,
                               Object... messageArgs) {
        String error = getString(messageResourceId);
        // Formatting runs only when an argument array exists, for example "Too short, min {0}"
        // with 3 becomes "Too short, min 3". A call with no varargs still passes an empty array
        // and is formatted, so quote characters follow MessageFormat rules.
        if (messageArgs != null) {
            error = MessageFormat.format(error, messageArgs);
        }

        switch (widgetType) {
            // Gender has no tagged view, so its error is a red background, focus and a toast.
            case GENDER:
                genderRadioGroup.setBackgroundColor(Color.RED);
                genderRadioGroup.requestFocus();
                showMessage(error);
                break;
            default:
                // The lookup starts at the content root and matches on the enum tag set in
                // onCreate, then branches on whether the match is an input layout or a plain text
                // view.
                View view = findViewById(android.R.id.content).findViewWithTag(widgetType);

                if (view instanceof TextInputLayout) {
                    TextInputLayout inputLayout = (TextInputLayout) view;
                    inputLayout.setErrorEnabled(true);
                    inputLayout.setError(error);
                } else {
                    TextView textView = (TextView) view;
                    textView.setError(error);
                }
                // Focus moves to the failing field so it scrolls into view.
                view.requestFocus();
                break;
        }
    }


    @Override
    public void finishWithResult(Bundle extras) {
        // The launching intent is reused as the result, so its existing extras are returned along
        // with the new ones.
        Intent data = getIntent();
        data.putExtras(extras);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void navigateTo(Class activityClass, Bundle extras) {
        // The target screen gets the extras with the CLEAR_ALL flag, and setFinish(true) is also
        // passed.
        new ActivityNavigator(this, activityClass)
                .putExtras(extras)
                .setFlag(ActivityNavigator.Flag.CLEAR_ALL)
                .setFinish(true)
                .navigate();
    }

    /**
     * Used by the single-argument overload with a null array, which skips formatting.
     */
    @Override
    public void showMessage(@StringRes int messageResourceId, Object... messageArgs) {
        String textMessage = getString(messageResourceId);
        if (messageArgs != null) {
            textMessage = MessageFormat.format(textMessage, messageArgs);
        }
        showMessage(textMessage);
    }

    @Override
    public void showLoadingIndicator(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
        // while loading.
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void hideRegisterButtons() {
        // GONE removes the register layout's space entirely, unlike the loading indicator.
        registerButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public void showUpdateProfileButtons() {
        saveButtonLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void addDropDown(String tag, String title, List<CustomProfileDropDown.Choice> choices,
                            int selectedChoiceId, boolean isRequired) {

        // Inflating with fieldsTable as parent but not attaching resolves the row's layout params;
        // each call appends one more row after the existing ones.
        TableRow row = (TableRow) layoutInflater.inflate(R.layout.table_row_custom_profile_drop_down,
                fieldsTable, false);
        row.setLayoutParams(
                new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        // The string tag is how extractCustomDropDownFields finds this row later, and it is parsed
        // there as an integer field id, so it must be numeric.
        row.setTag(tag);
        if (isRequired) {
            row.findViewById(R.id.profile_custom_drop_down_asterisk).setVisibility(View.VISIBLE);
        }

        IdentifiableItemsAdapterWithPlaceholder<CustomProfileDropDown.Choice> adapter =
                new IdentifiableItemsAdapterWithPlaceholder<>(
                        this, choices, title, defaultHintColors, notSelectedText
                );
        Spinner spinner = (Spinner) row.findViewById(R.id.profile_custom_drop_down_spinner);
        spinner.setAdapter(adapter);
        // The selection comes from the adapter's position for the given choice id, so the
        // placeholder's handling of an unknown id decides what shows when nothing matches.
        spinner.setSelection(adapter.getPositionById(selectedChoiceId), true);

        fieldsTable.addView(row);
    }

    @Override
    public void showBirthdatePicker(Bundle extras) {
        DatePickerFragment fragment = new DatePickerFragment();
        // Registering this activity routes the chosen date to onDateSet and then to the presenter;
        // the extras are given to the fragment as its arguments.
        fragment.setOnDateSetListener(this);
        fragment.setArguments(extras);
        fragment.show(getSupportFragmentManager(), "BirthdatePicker");
    }

    @Override
    public void enableButtons(boolean isEnabled) {
        // The inner text views are toggled along with their layouts so they also show the disabled
        // state.
        saveButtonLayout.setEnabled(isEnabled);
        saveButtonText.setEnabled(isEnabled);

        registerButtonLayout.setEnabled(isEnabled);
        registerButtonText.setEnabled(isEnabled);

        birthdateButton.setEnabled(isEnabled);
    }

    @Override
    public void disableEmailWidget() {
        emailWidget.setEnabled(false);
    }

    /**
     * Returns the widget's live text, while getBirthdayWidgetLabel returns a String copy of the
     * same text.
     */
    @Override
    public CharSequence getBirthday() {
        return birthdayTextWidget.getText();
    }

    @Override
    public String getBirthdayWidgetLabel() {
        return birthdayTextWidget.getText().toString();
    }

    @Override
    public void setBirthdayText(String birthdayText) {
        birthdayTextWidget.setText(birthdayText);
    }


    @Override
    public void setTier(Tier tier) {
        tierWidget.setVisibility(View.VISIBLE);
        tierWidget.setText(tier.getName());
        // The icon resource goes on the start side: left for left-to-right layouts, right
        // otherwise.
        if (App.isLeftToRightDirection(this)) {
            tierWidget.setCompoundDrawablesWithIntrinsicBounds(tier.getIcon(), 0, 0, 0);
        } else {
            tierWidget.setCompoundDrawablesWithIntrinsicBounds(0, 0, tier.getIcon(), 0);
        }
    }


    @Override
    public CustomerDetails extractProfileData(Set<String> customDropDownFieldTags) {
        String email = Gui.getText(emailWidget);
        String name = Gui.getText(nameWidget);
        String country = Gui.getText(countryWidget);
        String city = Gui.getText(cityWidget);
        String state = Gui.getText(stateWidget);
        String address = Gui.getText(addressWidget);
        String zip = Gui.getText(zipWidget);
        String phone = Gui.getText(phoneWidget);
        // Family size defaults to 0. "4" parses to 4, while empty or non-numeric text throws
        // NumberFormatException and keeps 0; "-2" is not rejected here.
        int familySize = 0;

        try {
            familySize = Integer.parseInt(Gui.getText(familySizeWidget));
        } catch (NumberFormatException e) {
            // Family size stays 0 when the field is not a number
        }

        // -1 means the spinner was never shown; the long item id is narrowed to int.
        int annualIncomeId = -1;
        if (annualIncomeSpinner != null) {
            annualIncomeId = (int) annualIncomeSpinner.getSelectedItemId();
        }

        int shoppingFrequencyId = -1;
        if (shoppingFrequencySpinner != null) {
            shoppingFrequencyId = (int)shoppingFrequencySpinner.getSelectedItemId();
        }

        // Gender stays null when neither button is checked, since the group then reports no
        // checked id.
        Gender gender = null;
        if (genderRadioGroup.getCheckedRadioButtonId() == maleRadioButton.getId()) {
            gender = Gender.MALE;
        } else if (genderRadioGroup.getCheckedRadioButtonId() == femaleRadioButton.getId()) {
            gender = Gender.FEMALE;
        }

        // The birthdate comes from the presenter, not from the text widget.
        Date birthdate = presenter.extractBirthdate();
        Map<Integer, Integer> customDropDownFields =
                extractCustomDropDownFields(customDropDownFieldTags);

        return new CustomerDetails(name, gender, country, city, state,
                address, zip, email, phone, birthdate, familySize, annualIncomeId,
                shoppingFrequencyId, customDropDownFields);
    }

    /**
     * Attached to the EditText inside the layout, so any edit, even one that leaves the text
     * invalid, removes the current error until the next validation.
     */
    private void addRemoveErrorOnTextChangedListener(final TextInputLayout textInputLayout) {
        textInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                textInputLayout.setErrorEnabled(false);
                textInputLayout.setError(null);
            }
        });
    }


    /**
     * Builds a map of field id to chosen id, for example a row tagged "12" with choice 5 selected
     * becomes {12=5}. Tags with no matching row are skipped, and choices with id 0 or less are
     * left out, so unselected drop-downs do not appear.
     */
    private Map<Integer, Integer> extractCustomDropDownFields(Set<String> dropDownFieldsTags) {
        Map<Integer, Integer> dropDownFields = new HashMap<>();
        for (String dropDownTag : dropDownFieldsTags) {
            View dropDownField = findViewById(android.R.id.content).findViewWithTag(dropDownTag);
            if (dropDownField != null) {
                Spinner spinner = (Spinner) dropDownField.findViewById(
                        R.id.profile_custom_drop_down_spinner);
                int choiceId = (int) spinner.getSelectedItemId();
                if (choiceId > 0) {
                    // The map key is the tag parsed as an integer, so a non-numeric tag throws
                    // NumberFormatException here.
                    dropDownFields.put(Integer.parseInt(dropDownTag), choiceId);
                }
            }
        }
        return dropDownFields;
    }

}
