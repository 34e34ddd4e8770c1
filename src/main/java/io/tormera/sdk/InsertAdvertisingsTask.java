/*
 * Runs the batch insert as a Callable returning Unit: call opens a transaction on the dao's
 * database, hands the whole array to its insertion adapter, then marks the transaction successful
 * and closes it.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Inserts all ads in one transaction; if any insert throws, nothing from the batch is kept.
 */
public class InsertAdvertisingsTask implements Callable<Unit> {
    public final StorableAdvertisingDaoImpl dao;
    public final StorableAdvertising[] ads;

    public InsertAdvertisingsTask(StorableAdvertisingDaoImpl dao, StorableAdvertising[] ads) {
        this.dao = dao;
        this.ads = ads;
    }

    @Override
    public Unit call() throws Exception {
        dao.__db.beginTransaction();
        try {
            dao.__insertionAdapterOfStorableAdvertising.insert(ads);
            dao.__db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            // Runs whether or not the insert threw, so the transaction is always closed; it
            // commits only when setTransactionSuccessful was reached.
            dao.__db.endTransaction();
        }
    }
}
