/*
 * Tells the presenter which program and business should now be displayed.
 */
package com.jalmevel.android.terminal.presenter;

import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Program;

public interface MainBasicInfoPresenter {
    void onDataChanged(Program program, Business business);
}
