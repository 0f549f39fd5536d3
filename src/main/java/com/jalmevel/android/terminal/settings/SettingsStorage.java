/*
 * Declares the full terminal settings contract by joining the config-file getters of
 * ConfigFileHelper with BaseSettingsStorage. It adds mutable state such as the camera id,
 * transaction wait time, date format, login flag and maximum transaction value. The base server
 * URL and media URL methods are redeclared here; the two URL getters may throw
 * MalformedURLException.
 */
package com.jalmevel.android.terminal.settings;

import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.settings.BaseSettingsStorage;

import java.net.MalformedURLException;
import java.net.URL;

public interface SettingsStorage extends ConfigFileHelper, BaseSettingsStorage {

    @Override
    URL getCurrentBaseServerUrl() throws MalformedURLException;

    @Override
    void setCurrentBaseServerUrl(URL url);

    @Override
    URL getMediaResourceUrl() throws MalformedURLException;

    @Override
    void setMediaResourceUrl(URL url);
    
    void setProgram(Program program);
    
    void setBusiness(Business business);

    int getCurrentCameraId();

    void setCurrentCameraId(int cameraId);

    int getCurrentTransactionScreenWaitTimeInt();

    void setCurrentTransactionScreenWaitTimeInt(int transactionWaitScreenTimeInt);

    String getDefaultDateFormat();

    void setDefaultDateFormat(String dateFormat);

    boolean isEmployeeLoggedIn();

    void setEmployeeLoggedIn(boolean employeeLoggedIn);

    boolean allowEmployeeToGiveCashback();

    int getCurrentMaximumTransactionValueInt();

    void setCurrentMaximumTransactionValueInt(int currentMaximumTransactionValueInt);

    int getMaxUsers();

    int getUsersCount();
}
