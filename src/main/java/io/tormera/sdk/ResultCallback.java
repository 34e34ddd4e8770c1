/*
 * Declares a callback that receives one Result2 when an operation completes.
 */
package io.tormera.sdk;

public interface ResultCallback {
    void onResult(Result2 result);
}
