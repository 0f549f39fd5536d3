/*
 * Shows a spinner of servers and a save button, and passes each presenter callback on to the
 * hosting activity, which must implement ServerChooserListener. The presenter is created in the
 * constructor. onAttach gives it the context and setup gives it the communicator, settings storage
 * and preference, and whichever of the two comes last starts loading. The save button hands the
 * selected spinner item to the presenter, which then drives the fetching of server settings and
 * reports back through the view methods.
 */
package com.jalmevel.android.terminal.serverchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalmevel.android.common.model.OptionalServer;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;

import java.util.List;

public class ServerChooserFragment extends Fragment implements ServerChooserView {

	public interface ServerChooserListener extends ShowMessageView {
		void showProgressIndicator();

		void hideProgressIndicator();

		void enableServerChooser();

		void disableServerChooser();

		void onNoConnection();

		void onSameServerChosen();

		void onServerChangeCompleted();

		void onServerChangeError();

		void signOut();
	}

	private static final String LOG_TAG = ServerChooserFragment.class.getSimpleName();
	private Spinner serversSpinner;
	/**
	 * Null until the presenter delivers a server list; while it is null the save button does
	 * nothing.
	 */
	private ArrayAdapter<OptionalServer> serversSpinnerAdapter;
	private View serverChooserButton;
	private ServerChooserPresenter presenter;
	/**
	 * Taken from the hosting activity in onAttach; the cast throws ClassCastException if the
	 * activity does not implement ServerChooserListener.
	 */
	private ServerChooserListener serverChooserListener;

	public ServerChooserFragment() {
		super();
		// Created here so the presenter exists before onAttach or setup call into it.
		presenter = new ServerChooserPresenterImpl(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_server_chooser, container, true);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		serversSpinner = (Spinner) view.findViewById(R.id.server_chooser_spinner);
		serverChooserButton = view.findViewById(R.id.server_chooser_save_button);

		serverChooserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (serversSpinnerAdapter != null) {
					presenter.onServerChosen(serversSpinnerAdapter.getItem(serversSpinner.getSelectedItemPosition()));
				}
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// setContext may start loading at once if setup already ran; any exception from it prints
		// the trace and closes the activity.
		serverChooserListener = (ServerChooserListener) getActivity();

		try {
			presenter.setContext(context);
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	/**
	 * May come before or after onAttach, since the presenter starts loading once it has both the
	 * context and this setup. The autoLoad argument reaches the presenter's isVisible parameter.
	 */
	public void setup(boolean autoLoad, ServerChooserPreference serverChooserPreference, TerminalApiCommunicator terminalApiCommunicator,
					  BaseSettingsStorage settingsStorage) throws Exception {
		presenter.setup(terminalApiCommunicator, settingsStorage, serverChooserPreference, autoLoad);
	}

	@Override
	public void showProgressIndicator() {
		serverChooserListener.showProgressIndicator();
	}

	@Override
	public void disableServerChooser() {
		serverChooserListener.disableServerChooser();
	}

	@Override
	public void setServerChooser(Context context, List<OptionalServer> servers, OptionalServer defaultServer) {
		setServersSpinnerAdapter(context, servers);
		// The presenter passes a defaultServer taken from servers itself, so getPosition finds its
		// index. The progress indicator is hidden and the chooser made visible only once the list
		// is in place.
		serversSpinner.setSelection(serversSpinnerAdapter.getPosition(defaultServer));
		serverChooserListener.hideProgressIndicator();
		presenter.setVisible(true);
	}

	@Override
	public void onSameServerChosen() {
		serverChooserListener.onSameServerChosen();
	}

	@Override
	public void onServerChangeCompleted() {
		serverChooserListener.onServerChangeCompleted();
	}

	@Override
	public void onServerError() {
		serverChooserListener.onServerChangeError();
	}

	@Override
	public void onNoConnection() {
		serverChooserListener.onNoConnection();
	}

	@Override
	public void retry() throws Exception {
		presenter.retry();
	}

	@Override
	public void enableButton() {
		serverChooserButton.setEnabled(true);
	}

	@Override
	public void disableButton() {
		serverChooserButton.setEnabled(false);
	}

	@Override
	public void showMessage(@StringRes int messageStringId) {
		serverChooserListener.showMessage(messageStringId);
	}

	@Override
	public void setVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;

		// getView is null before the view is created or after it is destroyed, and the call is
		// then ignored.
		if (getView() != null) {
			getView().setVisibility(visibility);
		}
	}

	@Override
	public void showNoServersLayout() {
		disableServerChooser();
	}

	@Override
	public void signOut() {
		serverChooserListener.signOut();
	}

	/**
	 * Builds a fresh adapter on each call, with one row layout for the closed spinner and another
	 * for its dropdown.
	 */
	private void setServersSpinnerAdapter(Context context, @NonNull List<OptionalServer> servers) {
		serversSpinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_servers_row_selected, servers);
		serversSpinnerAdapter.setDropDownViewResource(R.layout.spinner_servers_row_dropdown);
		serversSpinner.setAdapter(serversSpinnerAdapter);
	}
}
