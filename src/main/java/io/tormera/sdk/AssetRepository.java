package io.tormera.sdk;

import kotlin.coroutines.Continuation;

public interface AssetRepository {
    /**
     * Non-suspending lookup; loadAsset is the suspending counterpart for the same url.
     */
    Asset findAsset(String url);
    
    Object loadAsset(String url, Continuation<? super Asset> continuation);
}
