/*
 * Contract for a view that can display a message given as a string resource.
 */
package com.jalmevel.android.common.view;

import android.support.annotation.StringRes;

public interface ShowMessageView {

    void showMessage(@StringRes int resId);

}
