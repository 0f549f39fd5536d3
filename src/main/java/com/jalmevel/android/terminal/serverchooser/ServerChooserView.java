package com.jalmevel.android.terminal.serverchooser;

import android.content.Context;

import com.jalmevel.android.common.model.OptionalServer;
import com.jalmevel.android.common.view.ShowMessageView;

import java.util.List;

/**
 * Callbacks the presenter uses to show progress, fill and lock the server spinner, report the
 * outcome of a server change or an error, hide or show the chooser, and sign the user out.
 */
public interface ServerChooserView extends ShowMessageView {
	void showProgressIndicator();

	void disableServerChooser();

	void setServerChooser(Context context, List<OptionalServer> servers, OptionalServer defaultServer);

	void onSameServerChosen();

	void onServerChangeCompleted();

	void onServerError();

	void onNoConnection();

	void retry() throws Exception;

	void enableButton();

	void disableButton();

	void setVisible(boolean isVisible);

	void showNoServersLayout();

	void signOut();
}
