/*
 * A Provider of ad lists that also returns the ads matching a predicate.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.jvm.functions.Function1;

public interface AdvertisingFilter extends Provider<List<? extends Ad>> {
    List<Ad> filter(Function1<Ad, Boolean> predicate);
}
