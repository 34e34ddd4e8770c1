/*
 * Gson TypeToken that keeps the List of Offer generic type available at runtime.
 */
package io.tormera.sdk;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StorableAdListTypeAlt extends TypeToken<List<? extends Offer>> {
}
