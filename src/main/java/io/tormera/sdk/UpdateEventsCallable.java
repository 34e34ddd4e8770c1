/*
 * Updates a batch of stored events by id inside one transaction and returns how many rows changed;
 * for three events where only two ids are stored, the result is 2, and if any update throws,
 * nothing is committed.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

import java.util.concurrent.Callable;

public class UpdateEventsCallable implements Callable<Integer> {
    public final AnalyticEventDaoImpl dao;
    public final StorableAnalyticEvent[] events;

    public UpdateEventsCallable(AnalyticEventDaoImpl dao, StorableAnalyticEvent[] events) {
        this.dao = dao;
        this.events = events;
    }

    @Override
    public Integer call() throws Exception {
        dao.database.beginTransaction();
        try {
            final int _total = dao.updateAdapter.handleMultiple(events);
            dao.database.setTransactionSuccessful();
            return _total;
        } finally {
            dao.database.endTransaction();
        }
    }
}
