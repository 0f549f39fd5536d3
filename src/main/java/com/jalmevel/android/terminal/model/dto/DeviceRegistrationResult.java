/*
 * Immutable result of registering a device: an activation flag, a device token, whether offline
 * mode is permitted, and a set of Triple values typed Long, String, String. Everything is fixed in
 * the constructor and read through getters.
 */
package com.jalmevel.android.terminal.model.dto;

import com.jalmevel.android.common.model.Triple;

import java.util.Set;

public class DeviceRegistrationResult {
    private boolean activated;
    private String deviceToken;
    private boolean offlineModeAllowed;
    private Set<Triple<Long, String, String>> employeeIdNameSecretTriples;

    /**
     * The token comes first in the parameter list, ahead of activated, unlike the field order.
     */
    public DeviceRegistrationResult(String deviceToken, boolean activated,
                                    boolean offlineModeAllowed,
                                    Set<Triple<Long, String, String>> employeeIdNameSecretTriples) {
        this.activated = activated;
        this.deviceToken = deviceToken;
        this.offlineModeAllowed = offlineModeAllowed;
        this.employeeIdNameSecretTriples = employeeIdNameSecretTriples;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public boolean isOfflineModeAllowed() {
        return offlineModeAllowed;
    }

    public Set<Triple<Long, String, String>> getEmployeeIdNameSecretTriples() {
        return employeeIdNameSecretTriples;
    }

    @Override
    public String toString() {
        // activated is not part of this text, only the token, the offline flag and the triples.
        return "DeviceRegistrationResult{" +
                "deviceToken='" + deviceToken + '\'' +
                ", offlineModeAllowed=" + offlineModeAllowed +
                ", employeeIdNameSecretTriples=" + employeeIdNameSecretTriples +
                '}';
    }

    public boolean isActivated() {
        return activated;
    }
}
