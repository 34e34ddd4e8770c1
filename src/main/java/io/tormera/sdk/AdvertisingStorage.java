/*
 * Declares an abstract list loader specialised for StorableAdvertising records; it adds no members
 * of its own.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

public abstract class AdvertisingStorage extends ListLoaderBase<StorableAdvertising> {
}
