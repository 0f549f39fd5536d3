/*
 * Hosts the camera barcode scanner and hands its work to a ScanCardPresenter. Lifecycle,
 * permission and activity-result events are passed on to the presenter. As the ScanCardView, the
 * fragment lets the presenter show toasts, reveal the camera switch button, start activities and
 * send scanned QR codes to the host activity. The presenter is built in onViewCreated; if that
 * throws, the exception goes to Crashlytics and the activity is finished.
 */
package com.jalmevel.android.terminal.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalmevel.android.barcodereader.BarcodeScannerView;
import com.jalmevel.android.common.ActivityNavigator;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.presenter.ScanCardPresenter;
import com.jalmevel.android.terminal.presenter.ScanCardPresenterImpl;
import com.jalmevel.android.terminal.view.QrCodeChecker;
import com.jalmevel.android.terminal.view.ScanCardView;

public class MainScanCardFragment extends MainFragment implements ScanCardView {

    /**
     * Null until onViewCreated builds it; the lifecycle hooks check for null, but the permission,
     * result and preview methods assume it exists.
     */
    private ScanCardPresenter presenter;

    public MainScanCardFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_scan_card, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            BarcodeScannerView scannerView = (BarcodeScannerView) getView().findViewById(R.id.scan_card_scanner);
            // savedInstanceState lets the presenter restore whatever it wrote in
            // onSaveInstanceState.
            presenter = new ScanCardPresenterImpl(this, getContext(), scannerView, savedInstanceState);
        } catch (Exception e) {
            Crashlytics.logException(e);
            // The fragment may already be detached, and then there is no activity to finish.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            presenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is torn down before the fragment's own onDestroy runs.
        if (presenter != null) {
            presenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Calls the presenter without a null check, so it requires onViewCreated to have
        // succeeded.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        presenter.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onDataChanged(Program program, Business business, boolean offline) {}

    @Override
    public void showMessage(@StringRes int msg) {
        // With no context (detached fragment) the message is dropped.
        if (getContext() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showSwitchCamerasButton() {
        // Looked up from the current view on each call, so this needs the view to exist; every
        // call also sets a fresh listener.
        View switchCamerasButton = getView().findViewById(R.id.scan_card_camera_switch_button);

        switchCamerasButton.setVisibility(View.VISIBLE);
        switchCamerasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onCameraSwitchButtonClicked();
            }
        });
    }

    @Override
    public void navigateTo(Class activityClass, Bundle bundle) {
        new ActivityNavigator(getActivity(), activityClass)
                .putExtras(bundle)
                .navigate();
    }

    /**
     * The host activity must implement QrCodeChecker, or the cast below throws ClassCastException.
     */
    @Override
    public void checkQrCode(String qrCode) {
        ((QrCodeChecker) getActivity()).checkQrCode(qrCode);
    }

    /**
     * Entry points for the host to control the preview; like the permission callbacks, they call
     * the presenter without a null check.
     */
    public void resumeCameraPreview() {
        presenter.resumeCameraPreview();
    }

    public void pauseCameraPreview() {
        presenter.pauseCameraPreview();
    }

}
