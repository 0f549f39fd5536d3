/*
 * Base for fragments in the main screen: once the hosting activity exists, it notifies the
 * activity and pushes the activity's current program, business and offline flag into the
 * subclass's onDataChanged.
 */
package com.jalmevel.android.terminal.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.terminal.view.activity.MainActivity;

public abstract class MainFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity. onActivityCreated runs after
        // onViewCreated, so subclasses have built their adapters before this first onDataChanged
        // call.
        MainActivity activity = (MainActivity) getActivity();
        activity.onFragmentAttached();

        boolean isOffline = activity.isInOfflineMode();
        onDataChanged(activity.getProgram(), activity.getBusiness(), isOffline);
    }

    public abstract void onDataChanged(Program program, Business business, boolean offline);
}
