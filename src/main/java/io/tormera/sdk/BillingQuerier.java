/*
 * Declares a billing query contract in the form Kotlin gives suspend functions when seen from
 * Java: each method takes a Continuation and returns an Object.
 */
package io.tormera.sdk;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface BillingQuerier {
    /**
     * The Object result is either the BillingResponse itself or the coroutine suspension marker;
     * when suspended, the response arrives through the continuation instead.
     */
    Object queryPurchaseHistory(ProductCategory productType, Continuation<? super BillingResponse<PurchaseHistoryRecord>> continuation) throws BillingException;

    /**
     * Products are passed as a list together with prebuilt QueryProductDetailsParams; failures may
     * surface as BillingException.
     */
    Object queryProductDetails(List<? extends AdReference> products, QueryProductDetailsParams queryProductDetailsParams, Continuation<? super BillingResponse<ProductDetails>> continuation) throws BillingException;
}
