/*
 * Writes a batch of analytics events through the DAO's insert adapter inside one transaction, so
 * if any insert throws, none of the batch is committed; it returns Unit to the coroutine that
 * waits on it.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

import java.util.concurrent.Callable;

import kotlin.Unit;

public class InsertEventsCallable implements Callable<Unit> {
    public final AnalyticEventDaoImpl dao;
    public final StorableAnalyticEvent[] events;

    public InsertEventsCallable(AnalyticEventDaoImpl dao, StorableAnalyticEvent[] events) {
        this.dao = dao;
        this.events = events;
    }

    @Override
    public Unit call() throws Exception {
        dao.database.beginTransaction();
        try {
            dao.insertAdapter.insert(events);
            dao.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            dao.database.endTransaction();
        }
    }
}
