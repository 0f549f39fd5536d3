/*
 * Stand-in for com.google.android.gms.vision.Detector of Google Play services vision
 * (com.google.android.gms:play-services-vision): finds items in frames and hands each frame's
 * findings to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    /**
     * Detects in the frame on the calling thread and passes the result, possibly empty, to the
     * processor.
     */
    public void receiveFrame(Frame frame) {
        SparseArray<T> detectedItems = detect(frame);
        synchronized (this) {
            if (processor != null) {
                processor.receiveDetections(new Detections<>(detectedItems));
            }
        }
    }

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public synchronized void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public interface Processor<T> {

        void receiveDetections(Detections<T> detections);

        void release();
    }

    /**
     * This holds only the items; the library's Detections also carries the frame metadata and
     * whether the detector is operational.
     */
    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
