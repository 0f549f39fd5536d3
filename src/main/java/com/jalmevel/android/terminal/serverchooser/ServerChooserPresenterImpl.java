/*
 * Runs the server change as a small state machine: fetch the server list when needed, store the
 * chosen server's URLs, fetch that server's settings, then report completion. setup and setContext
 * each record their part, and startTasks runs once both are present. Each asynchronous step sets
 * state before its request, so retry repeats the step that failed and continueWithNextTask moves
 * on from the step that succeeded. Request failures reach the view through a GenericFailListener
 * subclass that also calls onServerError or onNoConnection.
 */
package com.jalmevel.android.terminal.serverchooser;

import android.content.Context;
import android.util.Log;

import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.http.HttpAsyncTaskFailListener;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.common.model.OptionalServer;
import com.jalmevel.android.common.model.dto.JalmevelSettings;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class ServerChooserPresenterImpl implements ServerChooserPresenter {

	private static final String LOG_TAG = ServerChooserPresenterImpl.class.getSimpleName();

	/**
	 * ReadingServers marks both the list fetch and the moment a server has been chosen, so
	 * continueWithNextTask from it fetches settings. ReadingOtherSettings passes straight on to
	 * Completed.
	 */
	private enum State {
		None, ReadingServers, ReadingSettings, ReadingOtherSettings, Completed
	}

	private ServerChooserView view;
	private State state = State.None;
	private TerminalApiCommunicator apiCommunicator;
	private HttpAsyncTaskFailListener failListener;
	private BaseSettingsStorage settingsStorage;
	private boolean isSetupCompleted;
	private boolean isNoServerSelected;
	private Context context;
	private boolean isVisible;
	/**
	 * External form of the stored base URL at setup, used to detect that the same server was
	 * chosen again.
	 */
	private String initialBaseServerUrl;
	private boolean existsRegistryEndpoint;
	private ServerChooserPreference loadingPreference;

	public ServerChooserPresenterImpl(ServerChooserView view) {
		this.view = view;
	}

	@Override
	public void setContext(Context context) throws Exception {
		this.context = context;
		if (isSetupCompleted) {
			startTasks();
		}
	}

	@Override
	public void setup(TerminalApiCommunicator apiCommunicator, BaseSettingsStorage settingsStorage, ServerChooserPreference loadingPreference, boolean isVisible) throws Exception {
		this.isVisible = isVisible;
		this.settingsStorage = settingsStorage;
		this.apiCommunicator = apiCommunicator;
		this.loadingPreference = loadingPreference;

		failListener = new GenericFailListener(LOG_TAG, view) {
			@Override
			public void onJalmevelException(JalmevelException jalmevelException, URL requestUrl) {
				super.onJalmevelException(jalmevelException, requestUrl);
				ServerChooserPresenterImpl.this.view.onServerError();
			}

			@Override
			public void onNoConnection() {
				super.onNoConnection();
				ServerChooserPresenterImpl.this.view.onNoConnection();
			}
		};

		// A null stored URL stays null, and isNoServerSelected then becomes true.
		initialBaseServerUrl = settingsStorage.getCurrentBaseServerUrl() == null ? null
				: settingsStorage.getCurrentBaseServerUrl().toExternalForm();
		isNoServerSelected = Is.empty(initialBaseServerUrl);
		existsRegistryEndpoint = !Is.empty(settingsStorage.getRegistryServersUrl());

		// Without a registry the stored URLs are replaced by the defaults from file.
		// isNoServerSelected was computed before this, so it still reflects the earlier stored
		// value.
		if (!existsRegistryEndpoint) {
			settingsStorage.setCurrentBaseServerUrl(settingsStorage.getDefaultBaseServerUrl());
			settingsStorage.setMediaResourceUrl(settingsStorage.getDefaultMediaUrlFromFile());
			settingsStorage.setWebPortalUrl(settingsStorage.getDefaultWebPortalUrlFromFile());
		} else if (isNoServerSelected) {
			// servers from the registry are fetched in startTasks()
		}

		// Hidden until getOptionalServers delivers a list to choose from, which shows it again.
		if (isVisible && loadingPreference == ServerChooserPreference.AUTO_LOAD) {
			view.setVisible(false);
		}

		if (context != null) {
			startTasks();
		}

		// Set last, so a setContext call arriving after this point starts the tasks itself.
		isSetupCompleted = true;
	}

	/**
	 * MANUAL_CHOICE lists the registry servers, or shows no list without a registry. AUTO_LOAD
	 * fetches the list only when a registry exists and nothing is stored. A stored server goes
	 * through onServerChosen with its own URL, which matches initialBaseServerUrl, so settings
	 * reload without a sign-out. With neither a registry nor a stored server, the default URL
	 * differs from the empty initial one and takes the sign-out path.
	 */
	private void startTasks() throws Exception {
		if (loadingPreference == ServerChooserPreference.MANUAL_CHOICE) {
			if (existsRegistryEndpoint) {
				// get servers list on start of activity
				getOptionalServers();
			} else {
				view.showNoServersLayout();
			}
		} else {
			if (existsRegistryEndpoint && isNoServerSelected) {
				getOptionalServers();
			} else if (!isNoServerSelected) {
				state = State.ReadingServers;
				onServerChosen(settingsStorage.getCurrentBaseServerUrl(), settingsStorage.getMediaResourceUrl());
			} else {
				state = State.ReadingServers;
				onServerChosen(settingsStorage.getDefaultBaseServerUrl(), settingsStorage.getDefaultMediaUrlFromFile());
			}
		}
	}

	@Override
	public void onServerChosen(OptionalServer server) {
		onServerChosen(server.getEndpoint(), server.getMediaContext());
	}

	/**
	 * A manual pick arrives while state is ReadingServers, set by getOptionalServers, so
	 * continueWithNextTask fetches settings next.
	 */
	private void onServerChosen(URL baseServerUrl, URL mediaResourceUrl) {
		// The same server chosen under MANUAL_CHOICE ends the process without reloading anything.
		// Under AUTO_LOAD it skips the sign-out and storage writes and fetches settings.
		if (baseServerUrl.toExternalForm().equals(initialBaseServerUrl)) {
			switch (loadingPreference) {
				case MANUAL_CHOICE:
					view.onSameServerChosen();
					state = State.Completed;
					return;
				case AUTO_LOAD:
					view.disableServerChooser();
					view.showProgressIndicator();
					try {
						continueWithNextTask();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Jalmevel settings obtaining error: " + e.getMessage());
						view.onServerError();
					}
					return;
			}
		}

		view.disableServerChooser();
		view.showProgressIndicator();
		// A failing sign-out is only printed, so the switch still goes ahead.
		try {
			view.signOut();
		} catch (Exception e) {
			e.printStackTrace();
		}
		settingsStorage.setCurrentBaseServerUrl(baseServerUrl);
		settingsStorage.setMediaResourceUrl(mediaResourceUrl);
		// The web portal URL is the base URL's text with the storage's context path appended.
		settingsStorage.setWebPortalUrl(baseServerUrl.toExternalForm() + settingsStorage.getWebPortalContextPath());
		try {
			continueWithNextTask();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Jalmevel settings obtaining error: " + e.getMessage());
			view.onServerError();
		}
	}

	@Override
	public void continueWithNextTask() throws Exception {
		switch (state) {
			case ReadingServers:
				getJalmevelSettings();
				break;
			case ReadingSettings:
				getOtherSettings();
				break;
			case None:
			case ReadingOtherSettings:
			case Completed:
				break;
		}
	}

	@Override
	public void retry() throws Exception {
		switch (state) {
			case ReadingServers:
				getOptionalServers();
				break;
			case ReadingSettings:
				getJalmevelSettings();
				break;
			case ReadingOtherSettings:
				getOtherSettings();
				break;
			case Completed:
				state = State.None;
				startTasks();
				break;
			default:
				break;
		}
	}

	@Override
	public void setVisible(boolean visible) {
		view.setVisible(visible);
	}

	private void getOptionalServers() throws Exception {
		state = State.ReadingServers;

		apiCommunicator.fetchOptionalServers(new HttpAsyncTaskSuccessListener<List<OptionalServer>>() {
			@Override
			public void onSuccess(List<OptionalServer> result) {
				// A single server with nothing stored is applied directly, without showing the
				// list and without going through onServerChosen, so there is no sign-out and no
				// same-server check.
				if (result.size() == 1 && isNoServerSelected) {
					view.disableServerChooser();
					view.showProgressIndicator();
					URL baseServerUrl = result.get(0).getEndpoint();
					settingsStorage.setCurrentBaseServerUrl(baseServerUrl);
					settingsStorage.setMediaResourceUrl(result.get(0).getMediaContext());
					settingsStorage.setWebPortalUrl(baseServerUrl.toExternalForm() + settingsStorage.getWebPortalContextPath());
					try {
						continueWithNextTask();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Jalmevel settings obtaining error: " + e.getMessage());
						view.onServerError();
					}
					return;
				}

				OptionalServer defaultServer = findDefaultServer(result);
				// Without a context the list is not shown, but the chooser may still be made
				// visible below.
				if (context != null) {
					view.setServerChooser(context, result, defaultServer);
				}
				if (isVisible && loadingPreference == ServerChooserPreference.AUTO_LOAD) {
					view.setVisible(true);
				}
			}
		}, failListener, null);
	}

	/**
	 * Looks for the server whose endpoint equals the stored base URL, or the default URL when none
	 * is stored. If nothing matches, the first server in the list is used.
	 */
	private OptionalServer findDefaultServer(List<OptionalServer> allServers) {
		OptionalServer foundServer = null;
		URL baseServerUrl = null;

		try {
			baseServerUrl = settingsStorage.getCurrentBaseServerUrl();
			if (baseServerUrl == null) {
				baseServerUrl = settingsStorage.getDefaultBaseServerUrl();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (baseServerUrl != null) {
			for (OptionalServer server : allServers) {
				if (baseServerUrl.equals(server.getEndpoint())) {
					foundServer = server;
					break;
				}
			}
		} else {
			foundServer = allServers.get(0);
		}

		if (foundServer == null) {
			foundServer = allServers.get(0);
		}

		return foundServer;
	}

	private void getJalmevelSettings() throws Exception {
		state = State.ReadingSettings;

		apiCommunicator.fetchJalmevelSettings(new HttpAsyncTaskSuccessListener<JalmevelSettings>() {
			@Override
			public void onSuccess(JalmevelSettings result) {
				// A language is chosen only when none is stored yet. The device language is used
				// if the storage supports it, otherwise the storage's default locale.
				settingsStorage.setServerSettings(result);
				if (settingsStorage.getCurrentLanguage() == null) {
					String userLang = Locale.getDefault().getLanguage();
					SupportedLanguage userSupportedLanguage = settingsStorage.getLanguage(userLang);
					if (userSupportedLanguage == null) {
						String defaultComputedLocale = settingsStorage.getDefaultLocale();
						userSupportedLanguage = settingsStorage.getLanguage(defaultComputedLocale);
					}
					settingsStorage.setCurrentLanguage(userSupportedLanguage);
				}
				// state is ReadingSettings here, so this leads on to getOtherSettings and
				// completion.
				try {
					continueWithNextTask();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Cannot read other settings.", e);
					view.onServerError();
				}
			}
		}, failListener, null);
	}

	/**
	 * Makes no request of its own and goes straight to completion.
	 */
	private void getOtherSettings() throws Exception {
		state = State.ReadingOtherSettings;
		completeServerChange();
	}

	private void completeServerChange() {
		// Completed lets retry start the whole sequence again.
		state = State.Completed;
		view.onServerChangeCompleted();
	}
}
