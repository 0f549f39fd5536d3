package com.obvario.audiojack;

import java.io.UnsupportedEncodingException;

/**
 * This class inherits from the {@link TrackData} class and handles a DUKPT
 * track data.
 */
public class DukptTrackData extends TrackData {

    /** Track 1 encrypted data. */
    private byte [] track1Data;

    /** Track 1 MAC of encrypted data. */
    private byte [] track1Mac;

    /** Track 2 encrypted data. */
    private byte [] track2Data;

    /** Track 2 MAC of encrypted data. */
    private byte [] track2Mac;

    /** Track 1 masked data in US ASCII character. */
    private String track1MaskedData;

    /** Track 2 masked data in US ASCII character. */
    private String track2MaskedData;

    /** Key serial number. */
    private byte [] keySerialNumber;

    /**
     * Constructs a DukptTrackData object.
     */
    public DukptTrackData() {

        super();
    }

    /**
     * Constructs a DukptTrackData object.
     * 
     * @param trackData track data byte array.
     */
    public DukptTrackData(byte [] trackData) {

        super(trackData);
    }

    /**
     * Constructs a DukptTrackData object.
     * 
     * @param trackData track data byte array.
     * @param offset the start offset of data.
     * @param length the length of the track data.
     */
    public DukptTrackData(byte [] trackData, int offset, int length) {

        super(trackData, offset, length);
    }

    /**
     * Extracts data of the track data byte containing the track property, track
     * length, battery status, DUKPT track data, DUKPT track MAC, DUKPT track 1
     * masked data, DUKPT track 2 masked data, and key serial number from a base
     * track data offset.
     */
    @Override
    public void fromByteArray(byte [] trackData, int offset, int length) {

        int index = 0;

        // Invalid bounds return before the reset below, so the previous results stay in place.
        if (trackData == null || offset < 0 || length < 0 || (offset + length) > trackData.length) {
            return;
        }

        // Every field is reset first, so a short packet leaves defaults (null arrays, empty masked
        // strings, battery -1) rather than values from an earlier call.
        this.track1Data = null;
        this.track1Mac = null;
        this.track2Data = null;
        this.track2Mac = null;
        this.mBatteryStatus = -1;
        this.mTrack1Length = 0;
        this.mTrack1ErrorCode = 0;
        this.track1MaskedData = "";
        this.mTrack2Length = 0;
        this.mTrack2ErrorCode = 0;
        this.track2MaskedData = "";
        this.keySerialNumber = null;

        // Parsing starts after a 4-byte header. Each later block is read only if it fits, and a
        // block that does not fit keeps its default.
        // The checks compare absolute positions, so length becomes the end position.
        length += offset;
        index = offset + 4;
        if (index >= length) {
            return;
        }

        // Bits 0 to 3 of this flag byte say which blocks are present: track 1 data, track 2 data,
        // track 1 masked, and track 2 masked.
        int tcFlag = trackData[index++] & 0xFF;
        // Track 1 holds 80 encrypted bytes plus a 4-byte MAC, 84 in all, and is taken only when
        // all 84 fit.
        if ((tcFlag & 0x01) != 0 && (index + 84) <= length) {
            this.track1Data = new byte[80];
            System.arraycopy(trackData, index, this.track1Data, 0, this.track1Data.length);
            index += this.track1Data.length;

            this.track1Mac = new byte[4];
            System.arraycopy(trackData, index, this.track1Mac, 0, this.track1Mac.length);
            index += this.track1Mac.length;
        }

        // Track 2 holds 48 encrypted bytes plus a 4-byte MAC, 52 in all.
        if ((tcFlag & 0x02) != 0 && (index + 52) <= length) {
            this.track2Data = new byte[48];
            System.arraycopy(trackData, index, this.track2Data, 0, this.track2Data.length);
            index += this.track2Data.length;

            this.track2Mac = new byte[4];
            System.arraycopy(trackData, index, this.track2Mac, 0, this.track2Mac.length);
            index += this.track2Mac.length;
        }

        // Skip one byte before the battery status.
        index++;

        if ((index + 1) <= length) {
            this.mBatteryStatus = trackData[index++] & 0x000000FF;
        }

        // A set high bit marks a read error, and the length then falls back to 79.
        if ((index + 1) <= length) {
            if ((trackData[index] & 0x80) != 0) {
                this.mTrack1Length = 79;
                this.mTrack1ErrorCode = trackData[index++] & 0x000000FF;
            }
            else {
                this.mTrack1Length = trackData[index++] & 0x000000FF;
                this.mTrack1ErrorCode = 0;
            }
        }

        // The masked track 1 field has a fixed width of 79 bytes. Only the first mTrack1Length
        // bytes are decoded, but index always moves past all 79.
        if ((tcFlag & 0x04) != 0 && (index + 79) <= length) {
            try {
                this.track1MaskedData = new String(trackData, index, mTrack1Length, "US-ASCII");
            }
            catch (UnsupportedEncodingException e) {
                // US-ASCII is a charset every Java platform must support, so this fallback is not
                // expected to run.
                this.track1MaskedData = "";
            }

            index += 79;
        }

        // Track 2 follows the same rule as track 1, with 40 as the fallback length.
        if ((index + 1) <= length) {
            if ((trackData[index] & 0x80) != 0) {
                this.mTrack2Length = 40;
                this.mTrack2ErrorCode = trackData[index++] & 0x000000FF;
            }
            else {
                this.mTrack2Length = trackData[index++] & 0x000000FF;
                this.mTrack2ErrorCode = 0;
            }
        }

        // The masked track 2 field has a fixed width of 40 bytes, and it is decoded up to
        // mTrack2Length.
        if ((tcFlag & 0x08) != 0 && (index + 40) <= length) {
            try {
                this.track2MaskedData = new String(trackData, index, mTrack2Length, "US-ASCII");
            }
            catch (UnsupportedEncodingException e) {
                this.track2MaskedData = "";
            }

            index += 40;
        }

        // The 10-byte key serial number is the last block; if it does not fit, the field stays
        // null.
        if ((index + 10) <= length) {
            this.keySerialNumber = new byte[10];
            System.arraycopy(trackData, index, this.keySerialNumber, 0, this.keySerialNumber.length);
        }
    }

    /**
     * Gets the DUKPT Track 1 data byte array.
     * 
     * @return the DUKPT Track 1 data byte array.
     */
    public byte [] getTrack1Data() {

        return this.track1Data;
    }

    /**
     * Gets the DUKPT Track 1 MAC byte array.
     * 
     * @return the DUKPT Track 1 MAC byte array.
     */
    public byte [] getTrack1Mac() {

        return this.track1Mac;
    }

    /**
     * Gets the DUKPT Track 2 data byte array.
     * 
     * @return the DUKPT Track 2 data byte array.
     */
    public byte [] getTrack2Data() {

        return this.track2Data;
    }

    /**
     * Gets the DUKPT Track 2 MAC byte array.
     * 
     * @return the DUKPT Track 2 MAC byte array.
     */
    public byte [] getTrack2Mac() {

        return this.track2Mac;
    }

    /**
     * Gets the DUKPT Track 1 masked data.
     * 
     * @return the DUKPT Track 1 masked data.
     */
    public String getTrack1MaskedData() {

        return this.track1MaskedData;
    }

    /**
     * Gets the DUKPT Track 2 masked data.
     * 
     * @return the DUKPT Track 2 masked data.
     */
    public String getTrack2MaskedData() {

        return this.track2MaskedData;
    }

    /**
     * Gets the key serial number byte array.
     * 
     * @return the key serial number byte array.
     */
    public byte [] getKeySerialNumber() {

        return this.keySerialNumber;
    }

}
