/*
 * Holds a camera's numeric id and whether it faces back; two instances are equal whenever their
 * ids match, regardless of facing, and the hash is the id itself, so it agrees with equals.
 */
package com.jalmevel.android.terminal.model;

public class CameraDetails {

    private int cameraId;
    private boolean isBackFacing;

    public CameraDetails(int cameraId, boolean isBackFacing) {
        this.cameraId = cameraId;
        this.isBackFacing = isBackFacing;
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isBackFacing() {
        return isBackFacing;
    }

    @Override
    public String toString() {
        // For example, id 1 on the back prints "1 - Back Facing".
        return cameraId + " - " + (isBackFacing ? "Back Facing" : "Front Facing");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CameraDetails that = (CameraDetails) o;

        return cameraId == that.cameraId;

    }

    @Override
    public int hashCode() {
        return cameraId;
    }
}
