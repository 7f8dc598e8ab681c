package com.lorlanor.analytics;

/**
 * Receives the result of an asynchronous advertising ID lookup.
 */
public interface PeakAdvertisingIdCallback {
    /**
     * May run on the caller's thread or a worker thread; never receives null.
     */
    void onResult(String advertisingId);
}
