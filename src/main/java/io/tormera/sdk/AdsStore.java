package io.tormera.sdk;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface AdsStore {
    boolean isEnabled();

    void removeIds(List<String> ids);

    void updateAdvertising(Advertising2 ad, ProductCategory type);

    /**
     * Object-returning methods with a Continuation are Kotlin suspend signatures: they return the
     * result or a suspension marker.
     */
    Object storeAdvertising(Advertising2 advertising, Continuation<? super Unit> continuation);

    Object clearAdvertising(Advertising2 advertising, Continuation<? super Unit> continuation);

    Object deleteAdvertising(Advertising2 advertising, Continuation<? super Unit> continuation);

    void addIds(List<String> ids);

    Object getStoredIds(Continuation<? super Set<String>> continuation);
}
