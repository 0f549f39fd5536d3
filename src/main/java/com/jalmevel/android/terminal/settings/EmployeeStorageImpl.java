/*
 * Persists the logged-in employee's access token, id, name and password through a
 * SharedPreferencesHelper, each under its own SharedPreferencesTag. Every getter and setter goes
 * straight to the helper, so this object caches nothing.
 */
package com.jalmevel.android.terminal.settings;

import android.content.Context;

import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesHelper;
import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesTag;
import com.jalmevel.android.terminal.model.dto.EmployeeLoginResult;

class EmployeeStorageImpl implements EmployeeStorage {

    private final static String LOG_TAG = "EmployeeStorageImpl";

    /**
     * Each tag pairs a key with a value type, and the getters cast what the helper returns to that
     * type.
     */
    private static final SharedPreferencesTag EMPLOYEE_ACCESS_TOKEN = new SharedPreferencesTag("EMPLOYEE_ACCESS_TOKEN", String.class);
    private static final SharedPreferencesTag EMPLOYEE_ID = new SharedPreferencesTag("EMPLOYEE_ID", Long.class);
    private static final SharedPreferencesTag EMPLOYEE_NAME = new SharedPreferencesTag("EMPLOYEE_NAME", String.class);
    private static final SharedPreferencesTag EMPLOYEE_PASSWORD = new SharedPreferencesTag("EMPLOYEE_PASSWORD", String.class);

    private SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * The context is accepted but neither stored nor used.
     */
    public EmployeeStorageImpl(SharedPreferencesHelper sph, Context context) {
        this.sharedPreferencesHelper = sph;
    }

    @Override
    public void setEmployee(EmployeeLoginResult employeeLoginResult) {
        // Only the token and name are written; the stored id and password keep their earlier
        // values.
        setAccessToken(employeeLoginResult.getAccessToken());
        setName(employeeLoginResult.getEmployeeName());
    }

    @Override
    public void clearEmployee() {
        // The id is reset to 0 and the token and name to null, but the password is left stored.
        setAccessToken(null);
        setId(0);
        setName(null);
    }

    @Override
    public String getAccessToken() {
        return (String) sharedPreferencesHelper.get(EMPLOYEE_ACCESS_TOKEN);
    }

    @Override
    public void setAccessToken(String accessToken) {
        sharedPreferencesHelper.put(EMPLOYEE_ACCESS_TOKEN, accessToken);
    }

    @Override
    public long getId() {
        // The stored Long is cast and then unboxed to a primitive long.
        return (Long) sharedPreferencesHelper.get(EMPLOYEE_ID);
    }

    @Override
    public void setId(long id) {
        sharedPreferencesHelper.put(EMPLOYEE_ID, id);
    }

    @Override
    public String getName() {
        return (String) sharedPreferencesHelper.get(EMPLOYEE_NAME);
    }

    @Override
    public void setName(String name) {
        sharedPreferencesHelper.put(EMPLOYEE_NAME, name);
    }

    @Override
    public String getPassword() {
        return (String) sharedPreferencesHelper.get(EMPLOYEE_PASSWORD);
    }

    @Override
    public void setPassword(String password) {
        sharedPreferencesHelper.put(EMPLOYEE_PASSWORD, password);
    }
}
