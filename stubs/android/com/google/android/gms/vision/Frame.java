/*
 * Stand-in for com.google.android.gms.vision.Frame of Google Play services vision
 * (com.google.android.gms:play-services-vision): one camera image handed to a detector, with its
 * size and the rotation that turns it upright.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private final Metadata metadata = new Metadata();
    private ByteBuffer imageData;

    private Frame() {
    }

    /**
     * The image's luminance plane: width * height bytes, row by row (the start of NV21 data).
     */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {

        private int width;
        private int height;
        private int rotation;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Quarter turns clockwise (0 to 3) that make the image upright.
         */
        public int getRotation() {
            return rotation;
        }
    }

    public static class Builder {

        private final Frame frame = new Frame();

        /**
         * Only NV21 and YV12 images (ImageFormat), whose first width * height bytes are the
         * luminance plane.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // format is ignored and never checked; the library throws IllegalArgumentException for
            // formats other than NV16, NV21 and YV12.
            frame.imageData = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
