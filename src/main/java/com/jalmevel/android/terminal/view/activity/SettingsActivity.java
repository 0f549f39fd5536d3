/*
 * Runs the settings screen, where the presenter fills four spinners for language, default camera,
 * maximum transaction value and screen wait time through the SettingsView callbacks, and each
 * selection goes back to the presenter. The camera, transaction value and wait time spinners are
 * locked by the enable flag. Touching one while locked opens an employee password dialog and
 * swallows the touch. The dialog's OK button calls the presenter, which can read the typed text
 * through getPasswordEditable, report errors through setPasswordError and unlock the spinners
 * through enableButtons.
 */
package com.jalmevel.android.terminal.view.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.model.CameraDetails;
import com.jalmevel.android.terminal.presenter.SettingsPresenter;
import com.jalmevel.android.terminal.presenter.SettingsPresenterImpl;
import com.jalmevel.android.terminal.view.SettingsView;

import java.util.List;

/**
 * Activity responsible for displaying and updating application settings
 */
public class SettingsActivity extends BaseAppCompatActivity implements SettingsView {
    private static final String LOG_TAG = "SettingsActivity";
    private SettingsPresenter presenter;
    private Spinner languageSpinner;
    private Spinner maxTransactionValueSpinner;
    private Spinner screenWaitTimeSpinner;
    private Spinner changeCameraSpinner;
    private View editButton;
    private AlertDialog enterEmployeePasswordDialog;
    private TextInputEditText passwordEditText;
    /**
     * Read by the three touch listeners below; it starts false, so those spinners stay locked
     * until enableButtons(true). The language spinner has no such listener and is never locked.
     */
    private boolean enable = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbar(R.id.settings_toolbar, true);
        languageSpinner = (Spinner) findViewById(R.id.settings_change_language_spinner);
        languageSpinner.setEnabled(true);
        maxTransactionValueSpinner = (Spinner) findViewById(R.id.settings_max_transaction_value_spinner);
        maxTransactionValueSpinner.setEnabled(true);
        // Returning true consumes the touch so the dropdown does not open; once unlocked it
        // returns false and the spinner handles the touch itself. Each touch event while locked,
        // both down and up, reaches the dialog method, which clears the password field but shows
        // the dialog only if it is not already showing.
        maxTransactionValueSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!enable) {
                    showEnterEmployeePasswordDialog(true);
                }
                return !enable;
            }
        });

        screenWaitTimeSpinner = (Spinner) findViewById(R.id.settings_screen_wait_time_spinner);
        screenWaitTimeSpinner.setEnabled(true);
        screenWaitTimeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!enable) {
                    showEnterEmployeePasswordDialog(true);
                }
                return !enable;
            }
        });

        changeCameraSpinner = (Spinner) findViewById(R.id.settings_change_default_camera_spinner);
        changeCameraSpinner.setEnabled(true);
        changeCameraSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!enable) {
                    showEnterEmployeePasswordDialog(true);
                }
                return !enable;
            }
        });

        editButton = findViewById(R.id.settings_edit_fab);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                presenter.onEditButtonClicked();
            }
        });
        // The presenter is created after every view field is assigned, so any view callbacks it
        // makes find them set. It receives savedInstanceState so it can restore what
        // onSaveInstanceState wrote. If construction throws, the activity finishes.
        try {
            presenter = new SettingsPresenterImpl(this, this, savedInstanceState);
        } catch (final Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its state into the same bundle it gets back in onCreate when the
        // activity is re-created.
        presenter.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog first avoids leaking its window when the activity is destroyed
        // while the dialog is open.
        if (enterEmployeePasswordDialog != null) {
            enterEmployeePasswordDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void enableButtons(boolean enable) {
        // Only stores the flag. The spinners stay setEnabled(true) throughout, and locking happens
        // solely in the touch listeners.
        this.enable = enable;
    }

    @Override
    public void setLanguageChooser(final List<SupportedLanguage> languages, final SupportedLanguage currentLanguage) {
        // The language row and its divider are made visible when the presenter supplies a language
        // list.
        findViewById(R.id.settings_change_language_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.settings_change_language_layout_divider).setVisibility(View.VISIBLE);
        final ArrayAdapter<SupportedLanguage> supportedLanguagesAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, languages);
        supportedLanguagesAdapter.setDropDownViewResource(R.layout.spinner_servers_row_dropdown);
        languageSpinner.setAdapter(supportedLanguagesAdapter);
        // ArrayAdapter.getPosition finds the item by equals and returns -1 if currentLanguage is
        // not in the list.
        final int position = supportedLanguagesAdapter.getPosition(currentLanguage);
        languageSpinner.setSelection(position);
        // The listener is attached after setSelection. A Spinner can still report its initial
        // selection on first layout, so the presenter may receive the current language once
        // without user action.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, long id) {
                presenter.onLanguageChosen(supportedLanguagesAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void setCameraChooser(final List<CameraDetails> cameras, final CameraDetails selectedCamera) {
        findViewById(R.id.settings_change_default_camera_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.settings_change_camera_layout_divider).setVisibility(View.VISIBLE);
        final ArrayAdapter<CameraDetails> changeCameraAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, cameras);
        changeCameraAdapter.setDropDownViewResource(R.layout.spinner_servers_row_dropdown);
        changeCameraSpinner.setAdapter(changeCameraAdapter);
        // The same equals-based lookup as for languages; the listener below may also fire once for
        // the initial camera.
        final int position = changeCameraAdapter.getPosition(selectedCamera);
        changeCameraSpinner.setSelection(position);
        changeCameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, long id) {
                presenter.onCameraChanged(changeCameraAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void setMaximumTransactionValues(final List<String> maximumTransactionValues, final int position) {
        // The presenter gets back only the selected index, so its list and this adapter must keep
        // the same order. For example, choosing the third string reports position 2.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row, maximumTransactionValues);
        adapter.setDropDownViewResource(R.layout.spinner_servers_row_dropdown);
        maxTransactionValueSpinner.setAdapter(adapter);
        maxTransactionValueSpinner.setSelection(position);
        maxTransactionValueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, long id) {
                presenter.onMaxTransactionValueChanged(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void setTransactionScreenWaitTimes(final List<String> waitTimes, final int position) {
        // As with transaction values, only the index reaches the presenter.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row, waitTimes);
        adapter.setDropDownViewResource(R.layout.spinner_servers_row_dropdown);
        screenWaitTimeSpinner.setAdapter(adapter);
        screenWaitTimeSpinner.setSelection(position);
        screenWaitTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, long id) {
                presenter.onTransactionScreenWaitTimeChanged(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void showEnterEmployeePasswordDialog(final boolean show) {
        // A hide request dismisses the dialog only when it exists and is showing, and never
        // creates it.
        if (!show) {
            if (enterEmployeePasswordDialog != null && enterEmployeePasswordDialog.isShowing()) {
                enterEmployeePasswordDialog.dismiss();
            }
            return;
        }
        // The dialog is built once and reused. passwordEditText is assigned only here, so
        // getPasswordEditable and setPasswordError need at least one earlier show request.
        if (enterEmployeePasswordDialog == null) {
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_enter_password, null);
            passwordEditText = (TextInputEditText) view.findViewById(R.id.dialog_enter_password_input);
            passwordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    // Clears a shown error as soon as the user edits the text.
                    passwordEditText.setError(null);
                }

                @Override
                public void afterTextChanged(final Editable s) {
                }
            });
            // The positive button gets a null listener and is rewired after show(). getButton
            // returns null until the dialog is shown, and the builder's default handling would
            // close the dialog on click. The replacement keeps the dialog open so a wrong password
            // can show an error.
            enterEmployeePasswordDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.enter_pos_secret)
                    .setView(view)
                    .setPositiveButton(R.string.ok, null)
                    .setNeutralButton(R.string.cancel, null)
                    .show();

            enterEmployeePasswordDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            presenter.onPasswordConfirmed();
                        }
                    });
        }
        // Every show request starts with an empty field, including repeat touches on a locked
        // spinner.
        passwordEditText.setText("");
        // Calling show() on a dialog that is already showing is skipped, so repeated touches do
        // not restack it.
        if (!enterEmployeePasswordDialog.isShowing()) {
            enterEmployeePasswordDialog.show();
        }
    }

    @Override
    public Editable getPasswordEditable() {
        return passwordEditText.getText();
    }

    @Override
    public void setPasswordError(final int errorMsgId) {
        // Turns the string resource id into text; the error stays until the user types or the next
        // check clears it.
        passwordEditText.setError(getString(errorMsgId));
    }

    @Override
    public void hideEditButton() {
        // GONE also removes the button's space from the layout, and nothing here shows it again.
        editButton.setVisibility(View.GONE);
    }
}
