package io.tormera.sdk;

/**
 * A part of the SDK that keeps data in sync while started: start, stop, and release for good.
 */
public interface DataSynchronizer {
    
    void start();
    
    void stop();
    
    void release();
}
