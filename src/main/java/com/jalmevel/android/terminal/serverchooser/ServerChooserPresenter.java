/*
 * Drives the server choice for a view: setContext and setup may arrive in either order,
 * onServerChosen takes the user's pick, and continueWithNextTask and retry advance or repeat the
 * current loading step.
 */
package com.jalmevel.android.terminal.serverchooser;

import android.content.Context;

import com.jalmevel.android.common.model.OptionalServer;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;

public interface ServerChooserPresenter {
	void setContext(Context context) throws Exception;
	void setup(TerminalApiCommunicator apiCommunicator, BaseSettingsStorage settingsStorage, ServerChooserPreference serverChooserPreference, boolean autoLoad) throws Exception;
	void onServerChosen(OptionalServer server);
	void continueWithNextTask() throws Exception;
	void retry() throws Exception;
	void setVisible(boolean visible);
}
