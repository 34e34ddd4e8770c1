/*
 * Callback for purchase updates from the billing library, written as a suspending function.
 */
package io.tormera.sdk;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PurchasesUpdateListener {
    
    /**
     * The Continuation argument and Object return follow the Kotlin coroutine calling convention,
     * in which the call either returns its result or signals that it has suspended.
     */
    Object onPurchasesUpdated(BillingResult result, List<? extends Purchase> purchases,
            Continuation<? super Unit> continuation);
}
