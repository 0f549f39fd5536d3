/*
 * Abstract holder for decoded track data: every constructor that takes bytes hands them to
 * fromByteArray, which a subclass implements to fill the protected fields. Because fromByteArray
 * runs from the superclass constructor, it executes before the subclass's field initializers and
 * constructor body. A subclass field that it sets and that also has an initializer is overwritten
 * by the initializer afterwards.
 */
package com.obvario.audiojack;

/**
 * This class is the base of the track data classes. It holds the battery
 * status and the length and error code of each track, which a subclass
 * extracts from the track data byte array in {@link #fromByteArray}.
 */
public abstract class TrackData {

    /** Battery status. */
    protected int mBatteryStatus;

    /** Track 1 length. */
    protected int mTrack1Length;

    /** Track 1 error code; 0 when the track was read. */
    protected int mTrack1ErrorCode;

    /** Track 2 length. */
    protected int mTrack2Length;

    /** Track 2 error code; 0 when the track was read. */
    protected int mTrack2ErrorCode;

    /**
     * Constructs a TrackData object.
     */
    public TrackData() {

    }

    /**
     * Constructs a TrackData object from a whole byte array.
     * 
     * @param trackData track data byte array.
     */
    public TrackData(byte [] trackData) {

        // The whole array is used, with offset 0 and length trackData.length. A null array throws
        // NullPointerException here.
        fromByteArray(trackData, 0, trackData.length);
    }

    /**
     * Constructs a TrackData object.
     * 
     * @param trackData track data byte array.
     * @param offset the start offset of data.
     * @param length the length of the track data.
     */
    public TrackData(byte [] trackData, int offset, int length) {

        // offset and length are passed through unchecked, so bounds checks are left to
        // fromByteArray.
        fromByteArray(trackData, offset, length);
    }

    /**
     * Extracts the fields from the track data byte array.
     * 
     * @param trackData track data byte array.
     * @param offset the start offset of data.
     * @param length the length of the track data.
     */
    public abstract void fromByteArray(byte [] trackData, int offset, int length);
}
