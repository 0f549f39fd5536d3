/*
 * Card scanning screen: it checks scanned codes, can offer a camera switch, and moves on to other
 * screens.
 */
package com.jalmevel.android.terminal.view;

import android.os.Bundle;

import com.jalmevel.android.common.view.ShowMessageView;

public interface ScanCardView extends ShowMessageView {
    void checkQrCode(String qrCode);

    void showSwitchCamerasButton();

    void navigateTo(Class destinationClass, Bundle data);
}
