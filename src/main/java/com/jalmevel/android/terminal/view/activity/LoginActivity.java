/*
 * Runs the login screen as a passive view that LoginPresenterImpl drives. onCreate binds every
 * view and forwards clicks, keyboard "done" actions and text edits to the presenter. The presenter
 * calls back through the view methods to show or hide the employee and merchant sign-in forms,
 * loading indicators, a retry error row, an offline-mode switch and a device-name dialog. Server
 * selection is handled by an embedded ServerChooserFragment, whose listener callbacks at the end
 * of the class lead back into the presenter. If building the presenter fails, the activity
 * finishes.
 */
package com.jalmevel.android.terminal.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevel.android.common.ActivityNavigator;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.util.Views;
import com.jalmevel.android.terminal.JalmevelTerminalApplication;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.presenter.LoginPresenter;
import com.jalmevel.android.terminal.presenter.LoginPresenterImpl;
import com.jalmevel.android.terminal.serverchooser.ServerChooserFragment;
import com.jalmevel.android.terminal.serverchooser.ServerChooserPreference;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.LoginView;

public class LoginActivity extends BaseAppCompatActivity implements LoginView, ServerChooserFragment.ServerChooserListener
{
	private final static String LOG_TAG = "LoginActivity";

	private LoginPresenter presenter;

	/**
	 * Taken from the layout rather than created here; it reports back through the
	 * ServerChooserListener methods this activity implements.
	 */
	private ServerChooserFragment serverChooserFragment;
	private TextView errorMessageTextView;
	private View retryButton;

	// GUI, Main
	private View mainProgressBar;

	// GUI, Employee
	private View employeePasswordLayout;
	private View employeeLoginLoadingIndicator;
	private TextInputLayout employeeIdEditTextLayout;
	private TextInputEditText employeeIdEditText;
	private TextInputEditText employeePasswordEditText;
	private View employeeSignInButton;

	// GUI, Merchant
	private View merchantLoginLoadingIndicator;
	private TextInputLayout merchantUsernameEditTextLayout;
	private TextInputLayout merchantPasswordEditTextLayout;
	private TextInputEditText merchantUsernameEditText;
	private TextInputEditText merchantPasswordEditText;
	private View merchantSignInButton;

	// GUI, Offline mode switch
	private View modesSwitchLayout;
	private SwitchCompat offlineModeSwitch;

	// GUI, Device name dialog
	private AlertDialog dialog;
	private TextInputEditText deviceNameEditText;
	private TextInputLayout deviceNameEditTextLayout;
	private ProgressBar deviceNameLoadingIndicator;
	private Button saveDeviceNameButton;
	/**
	 * Non-null once the device-name dialog has been built, and used as the "already built" check
	 * so the dialog, its views and saveDeviceNameButton are created only once; the dialog getters
	 * and setters below dereference these fields, so they need the dialog to have been shown
	 * first.
	 */
	private View dialogLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		serverChooserFragment = (ServerChooserFragment) getSupportFragmentManager().findFragmentById(R.id.login_server_chooser_fragment);
		errorMessageTextView = findViewById(R.id.login_error_message);
		retryButton = findViewById(R.id.login_retry_button);
		// The lambda reads presenter when clicked, not when registered, so assigning presenter at
		// the end of onCreate is enough.
		retryButton.setOnClickListener(view -> presenter.onRetryButtonClicked());
		mainProgressBar = findViewById(R.id.login_main_progress_bar);
		employeeLoginLoadingIndicator = findViewById(R.id.login_employee_loading_indicator);
		employeeIdEditText = findViewById(R.id.login_employee_id);
		employeeIdEditTextLayout = findViewById(R.id.login_employee_id_layout);
		employeePasswordEditText = findViewById(R.id.login_employee_password);
		// The keyboard "done" action on the password field submits exactly as the sign-in button
		// does.
		employeePasswordEditText.setOnEditorActionListener((view, actionId, keyEvent) ->
		{
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				presenter.onSignInEmployeeButtonClicked();
				return true;
			}
			return false;
		});
		// One watcher serves both employee fields; any edit in either clears the error, which
		// showEmployeeCredentialsError always puts on the ID layout.
		TextWatcher employeeCredentialsTextWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				clearInvalidEmployeeCredentialsError();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
		employeeIdEditText.addTextChangedListener(employeeCredentialsTextWatcher);
		employeePasswordEditText.addTextChangedListener(employeeCredentialsTextWatcher);
		employeePasswordLayout = findViewById(R.id.login_employee_password_layout);
		employeeSignInButton = findViewById(R.id.login_employee_sign_in_button);
		employeeSignInButton.setOnClickListener(view -> presenter.onSignInEmployeeButtonClicked());

		merchantLoginLoadingIndicator = findViewById(R.id.login_merchant_loading_indicator);
		merchantUsernameEditText = findViewById(R.id.login_merchant_username);
		merchantUsernameEditTextLayout = findViewById(R.id.login_merchant_username_layout);
		merchantPasswordEditTextLayout = findViewById(R.id.login_merchant_password_layout);
		merchantPasswordEditText = findViewById(R.id.login_merchant_password);
		merchantPasswordEditText.setOnEditorActionListener((view, actionId, keyEvent) ->
		{
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				presenter.onSignInMerchantButtonClicked();
				return true;
			}
			return false;
		});
		// Same pattern as the employee watcher: typing in either merchant field clears the error
		// shown on the username layout.
		TextWatcher merchantCredentialsTextWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				clearInvalidMerchantCredentialsError();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
		merchantUsernameEditText.addTextChangedListener(merchantCredentialsTextWatcher);
		merchantPasswordEditText.addTextChangedListener(merchantCredentialsTextWatcher);
		merchantSignInButton = findViewById(R.id.login_merchant_sign_in_button);
		merchantSignInButton.setOnClickListener(view -> presenter.onSignInMerchantButtonClicked());
		modesSwitchLayout = findViewById(R.id.login_merchant_mode_switch_layout);
		// Looked up inside its container layout; the switch gets no change listener until
		// showOfflineModeSwitch runs.
		offlineModeSwitch = modesSwitchLayout.findViewById(R.id.login_merchant_mode_switch);
		try
		{
			// Created after every view reference is bound. If it throws, presenter stays null and
			// the activity finishes rather than staying open with listeners that call the
			// presenter.
			presenter = new LoginPresenterImpl(this, this.getApplicationContext(), getIntent().getExtras());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing the dialog before destruction stops its window from outliving the activity.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void showServerChooser(boolean show)
	{
		serverChooserFragment.setVisible(show);
	}

	@Override
	public void setupServerChooser(TerminalApiCommunicator communicator, BaseSettingsStorage settingsStorage, boolean showChooseServer, ServerChooserPreference serverChooserPreference) throws Exception
	{
		serverChooserFragment.setup(showChooseServer, serverChooserPreference, communicator, settingsStorage);
	}

	@Override
	public void showMainLoadingIndicator(boolean show)
	{
		mainProgressBar.setVisibility((show) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showMessage(@StringRes int resId)
	{
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	@Override
	public void navigateTo(Class activityClass, Bundle extras)
	{
		// Passes the extras, the CLEAR_TOP flag and the finish setting to ActivityNavigator in one
		// chain, then navigates.
		new ActivityNavigator(this, activityClass)
				.putExtra(extras)
				.setFlag(ActivityNavigator.Flag.CLEAR_TOP)
				.setFinish(true)
				.navigate();
	}

	@Override
	public void enableEmployeeSignInButton(boolean value)
	{
		employeeSignInButton.setEnabled(value);
	}

	@Override
	public Editable getEmployeeId()
	{
		return employeeIdEditText.getText();
	}

	@Override
	public Editable getEmployeePassword()
	{
		return employeePasswordEditText.getText();
	}

	@Override
	public void showMerchantCredentialsError(@StringRes int errorMessage)
	{
		// The merchant error goes on the username layout only, whichever credential was wrong;
		// clearInvalidMerchantCredentialsError clears the same layout.
		merchantUsernameEditTextLayout.setError(getString(errorMessage));
	}

	@Override
	public void enableMerchantSignInButton(boolean enabled)
	{
		merchantSignInButton.setEnabled(enabled);
	}

	@Override
	public Editable getMerchantUsername()
	{
		return merchantUsernameEditText.getText();
	}

	@Override
	public Editable getMerchantPassword()
	{
		return merchantPasswordEditText.getText();
	}

	@Override
	public void showDeviceNameModalDialog(boolean show)
	{
		// Hiding only dismisses an existing, showing dialog and never builds one.
		if (!show)
		{
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			return;
		}
		// Showing is skipped entirely when the base class's isActive() returns false; the dialog
		// is then neither built nor opened.
		if (!isActive())
			return;
		if (dialogLayout == null)
		{
			// Inflated with no parent because it becomes the dialog's content view.
			dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_device_name, null);
			deviceNameLoadingIndicator = dialogLayout.findViewById(R.id.device_name_loading_indicator);
			deviceNameEditTextLayout = dialogLayout.findViewById(R.id.device_name_input_layout);
			deviceNameEditText = dialogLayout.findViewById(R.id.device_name_input);
			deviceNameEditText.setOnEditorActionListener((v, actionId, event) ->
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					presenter.onSaveDeviceNameButtonClicked();
					return true;
				}
				else
					return false;
			});
			// show() here both creates and displays the dialog on first use; setCancelable(false)
			// means back or an outside tap cannot close it.
			dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
					.setTitle(R.string.title_dialog_device_name)
					.setView(dialogLayout)
					.setPositiveButton(R.string.save, null)
					.setCancelable(false)
					.show();
			// AlertDialog only creates its buttons once shown, so this lookup must follow show().
			saveDeviceNameButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		}
		// Replacing the button's own click listener stops the default dismiss-on-click, so the
		// dialog stays open until the presenter calls showDeviceNameModalDialog(false).
		saveDeviceNameButton.setOnClickListener(view -> presenter.onSaveDeviceNameButtonClicked());
		// On the first build show() has already run, so this only reopens a dialog dismissed
		// earlier.
		if (!dialog.isShowing())
			dialog.show();
	}

	@Override
	public Editable getDeviceName()
	{
		return deviceNameEditText.getText();
	}

	@Override
	public void showDeviceNameInputError(@StringRes int resId)
	{
		deviceNameEditTextLayout.setError(getString(resId));
	}

	@Override
	public void enableSaveDeviceNameButton(boolean enabled)
	{
		saveDeviceNameButton.setEnabled(enabled);
	}

	@Override
	public void showSaveDeviceNameLoadingIndicator(boolean show)
	{
		// INVISIBLE rather than GONE keeps the indicator's space, so the dialog layout does not
		// shift.
		deviceNameLoadingIndicator.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void closeTheKeyboard()
	{
		// The dialog has its own window, so a keyboard opened by the device-name field must be
		// closed through it as well as through the activity.
		if (dialog != null)
			Views.closeTheKeyboard(dialog.getWindow());
		Views.closeTheKeyboard(this);
	}

	@Override
	public void showRetryLayout(@StringRes int errorMessage)
	{
		retryButton.setVisibility(View.VISIBLE);
		errorMessageTextView.setText(errorMessage);
		errorMessageTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideRetryLayout()
	{
		retryButton.setVisibility(View.GONE);
		errorMessageTextView.setVisibility(View.GONE);
	}

	@Override
	public void retryServerChooserOperations()
	{
		// Exceptions from the fragment's retry are printed and swallowed; the presenter is not
		// told.
		try
		{
			serverChooserFragment.retry();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void showOfflineModeSwitch()
	{
		modesSwitchLayout.setVisibility(View.VISIBLE);
		TextView modesSwitchLabel = modesSwitchLayout.findViewById(R.id.login_merchant_mode_switch_label);
		// The listener is attached only once the switch is shown, and each call replaces it.
		// Toggling updates the label text and colour, then notifies the presenter. isOfflineModeOn
		// reads the switch even while it is hidden.
		offlineModeSwitch.setOnCheckedChangeListener((compoundButton, isChecked) ->
		{
			modesSwitchLabel.setText(isChecked ? R.string.offline_mode : R.string.online_mode);
			modesSwitchLabel.setTextColor(ContextCompat.getColor(this, isChecked ? R.color.primary_light : R.color.gray));
			if (isChecked)
				presenter.onOfflineModeActivated();
			else
				presenter.onOfflineModeDeactivated();
		});
	}

	@Override
	public boolean isOfflineModeOn()
	{
		return offlineModeSwitch.isChecked();
	}

	@Override
	public void showPoweredBy()
	{
		// Clicking opens the URL from the string resource with an ACTION_VIEW intent.
		View poweredBy = findViewById(R.id.login_powered_by);
		poweredBy.setVisibility(View.VISIBLE);
		poweredBy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri = Uri.parse(getString(R.string.jalmevel_web_site_url));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	@Override
	public void showEmployeeLoginLayout(boolean show)
	{
		// Covers only the ID, password and button; the employee loading indicator is toggled
		// separately.
		int visibility = (show) ? View.VISIBLE : View.GONE;
		employeeIdEditTextLayout.setVisibility(visibility);
		employeePasswordLayout.setVisibility(visibility);
		employeeSignInButton.setVisibility(visibility);
	}

	@Override
	public void showEmployeeLoginLoadingIndicator(boolean show)
	{
		employeeLoginLoadingIndicator.setVisibility((show) ? View.VISIBLE : View.GONE);

	}

	@Override
	public void showEmployeeCredentialsError(int errorMessage)
	{
		employeeIdEditTextLayout.setError(getString(errorMessage));
	}

	private void clearInvalidEmployeeCredentialsError()
	{
		// setErrorEnabled(false) after clearing also removes the space TextInputLayout keeps for
		// error text.
		employeeIdEditTextLayout.setError(null);
		employeeIdEditTextLayout.setErrorEnabled(false);
	}

	private void clearInvalidMerchantCredentialsError()
	{
		merchantUsernameEditTextLayout.setError(null);
		merchantUsernameEditTextLayout.setErrorEnabled(false);
	}

	@Override
	public void showMerchantLoginLayout(boolean show)
	{
		int visibility = (show) ? View.VISIBLE : View.GONE;
		merchantUsernameEditTextLayout.setVisibility(visibility);
		merchantPasswordEditTextLayout.setVisibility(visibility);
		merchantSignInButton.setVisibility(visibility);
	}

	@Override
	public void showMerchantLoginLoadingIndicator(boolean show)
	{
		merchantLoginLoadingIndicator.setVisibility((show) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void hideProgressIndicator()
	{
		showMainLoadingIndicator(false);
	}

	@Override
	public void showProgressIndicator()
	{
		showMainLoadingIndicator(true);
	}

	@Override
	public void disableServerChooser()
	{
		serverChooserFragment.disableButton();
	}

	@Override
	public void enableServerChooser()
	{
		serverChooserFragment.enableButton();
	}

	@Override
	public void onSameServerChosen()
	{
		// Both a same-server choice and a completed change lead to the same presenter step.
		presenter.onSettingsInitializationDone();
	}

	@Override
	public void onServerChangeCompleted()
	{
		presenter.onSettingsInitializationDone();
	}

	@Override
	public void onServerChangeError()
	{
		// On a failed server change the chooser is re-enabled and the main progress hidden without
		// notifying the presenter.
		enableServerChooser();
		hideProgressIndicator();
	}

	@Override
	public void onNoConnection()
	{
		presenter.onNoConnection();
	}

	@Override
	public void signOut()
	{
		try {
			// Builds new settings storage, communicator and employee storage from their factories
			// for this call; any exception is printed and swallowed.
			JalmevelTerminalApplication.signOut(this, new SettingsStorageFactory(this).getSettingsStorage(),
					new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(this),
					new EmployeeStorageFactory().getEmployeeStorage(this), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
