package com.obvario.audiojack;

/**
 * This class inherits from the {@link TrackData} class and handles a AES track
 * data.
 */
public class AesTrackData extends TrackData {

    /** Encrypted track data. */
    private byte [] trackData;

    /**
     * Constructs an AesTrackData object.
     */
    public AesTrackData() {

        super();
    }

    /**
     * Constructs an AesTrackData object.
     * 
     * @param trackData track data byte array.
     */
    public AesTrackData(byte [] trackData) {

        super(trackData);
    }

    /**
     * Constructs an AesTrackData object.
     * 
     * @param trackData track data byte array.
     * @param offset the start offset of data.
     * @param length the length of the track data.
     */
    public AesTrackData(byte [] trackData, int offset, int length) {

        super(trackData, offset, length);
    }

    /**
     * Extracts data of the track data byte containing the track property, track
     * length, battery status, and track data from a base track data offset.
     */
    @Override
    public void fromByteArray(byte [] trackData, int offset, int length) {

        // Needs at least 136 bytes: a 4-byte header, 128 encrypted bytes, then battery status at
        // 133 and the track 1 and 2 length bytes at 134 and 135. On shorter or out-of-range input
        // the fields keep their earlier values.
        if (trackData == null || offset < 0 || length < 136 || (length + offset) > trackData.length) {
            return;
        }

        this.trackData = new byte[128];
        System.arraycopy(trackData, offset + 4, this.trackData, 0, this.trackData.length);
        this.mBatteryStatus = trackData[offset + 133] & 0x000000FF;
        // A set high bit means the track read failed. The length then falls back to the fixed
        // track 1 maximum of 79, and the whole byte is kept as the error code.
        if ((trackData[offset + 134] & 0x80) != 0) {
            this.mTrack1Length = 79;
            this.mTrack1ErrorCode = trackData[offset + 134] & 0x000000FF;
        }
        else {
            this.mTrack1Length = trackData[offset + 134] & 0x000000FF;
            this.mTrack1ErrorCode = 0;
        }
        // Track 2 follows the same rule, with 40 as the fallback length.
        if ((trackData[offset + 135] & 0x80) != 0) {
            this.mTrack2Length = 40;
            this.mTrack2ErrorCode = trackData[offset + 135] & 0x000000FF;
        }
        else {
            this.mTrack2Length = trackData[offset + 135] & 0x000000FF;
            this.mTrack2ErrorCode = 0;
        }
    }

    /**
     * Gets the encrypted track data byte array.
     * 
     * @return the encrypted track data byte array.
     */
    public byte [] getTrackData() {

        return this.trackData;
    }

}
