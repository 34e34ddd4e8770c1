/*
 * Stores analytics events in a SQLite table through Room, one row per event keyed by id, and reads
 * them back oldest first. The constructor builds an insert adapter, an update adapter and a shared
 * delete statement once. The coroutine methods hand Callables to CoroutinesRoom.execute, which
 * runs them off the caller's thread and resumes the continuation with the result. Each write
 * commits only if setTransactionSuccessful runs before endTransaction, so a throwing statement
 * rolls the batch back. Priority is stored as its constant name, converted by priorityToString on
 * write and by priorityFromString on read.
 */
package io.tormera.sdk;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class AnalyticEventDaoImpl extends AnalyticEventDao {
    /**
     * Read directly by InsertEventsCallable and UpdateEventsCallable, which open their own
     * transactions on it.
     */
    public final RoomDatabase database;

    /**
     * Because of OR REPLACE, inserting an event whose id is already stored replaces that row
     * instead of failing.
     */
    public final EntityInsertionAdapter<StorableAnalyticEvent> insertAdapter;

    /**
     * Matches rows by id, so an event whose id is not in the table changes nothing and adds
     * nothing to the update count.
     */
    public final EntityDeletionOrUpdateAdapter<StorableAnalyticEvent> updateAdapter;

    /**
     * Keeps one compiled DELETE for reuse; each acquire must be paired with a release, as
     * deleteAll does in its finally block.
     */
    public final SharedSQLiteStatement deleteAllStatement;

    public AnalyticEventDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<StorableAnalyticEvent>(database) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indexes 1 to 7 used in bind below.
                return "INSERT OR REPLACE INTO `StorableAnalyticEvent` (`id`,`name`,`timestamp`,`sessionId`,`cookieId`,`payload`,`priority`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, StorableAnalyticEvent value) {
                // Each nullable text column binds SQL NULL when its field is null; timestamp is a
                // primitive long and is always bound.
                if (value.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.id);
                }
                if (value.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.name);
                }
                statement.bindLong(3, value.timestamp);
                if (value.sessionId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.sessionId);
                }
                if (value.cookieId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.cookieId);
                }
                if (value.payload == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.payload);
                }
                if (value.priority == null) {
                    statement.bindNull(7);
                } else {
                    // Stores the constant's name, so MEDIUM becomes the text "MEDIUM"; the null
                    // check above already handles a missing priority.
                    statement.bindString(7, priorityToString(AnalyticEventDaoImpl.this, value.priority));
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<StorableAnalyticEvent>(database) {
            @Override
            public String createQuery() {
                // Parameters 1 to 7 carry the new values and parameter 8 is the id used in the
                // WHERE clause.
                return "UPDATE OR ABORT `StorableAnalyticEvent` SET `id` = ?,`name` = ?,`timestamp` = ?,`sessionId` = ?,`cookieId` = ?,`payload` = ?,`priority` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, StorableAnalyticEvent value) {
                if (value.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.id);
                }
                if (value.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.name);
                }
                statement.bindLong(3, value.timestamp);
                if (value.sessionId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.sessionId);
                }
                if (value.cookieId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.cookieId);
                }
                if (value.payload == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.payload);
                }
                if (value.priority == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, priorityToString(AnalyticEventDaoImpl.this, value.priority));
                }
                // Binds the id a second time, this time for the WHERE clause rather than the SET
                // list.
                if (value.id == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.id);
                }
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM StorableAnalyticEvent";
            }
        };
    }

    /**
     * Inverse of priorityToString; the dao argument is not read. Null gives null. Text that is not
     * exactly one of the four names, including another case such as "medium", throws
     * IllegalArgumentException and so fails the whole getAll call.
     */
    public static Priority priorityFromString(AnalyticEventDaoImpl dao, String value) {
        if (value == null) {
            return null;
        }

        switch (value) {
            case "IGNORE": return Priority.IGNORE;
            case "LOWEST": return Priority.LOWEST;
            case "MEDIUM": return Priority.MEDIUM;
            case "HIGHEST": return Priority.HIGHEST;
        }
        throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
    }

    /**
     * Writes the constant's name; the throw at the end runs only for a Priority constant that has
     * no case here.
     */
    public static String priorityToString(AnalyticEventDaoImpl dao, Priority enumValue) {
        if (enumValue == null) {
            return null;
        }
        switch (enumValue) {
            case IGNORE: return "IGNORE";
            case LOWEST: return "LOWEST";
            case MEDIUM: return "MEDIUM";
            case HIGHEST: return "HIGHEST";
        }
        throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + enumValue);
    }

    @Override
    public Object insert(Object[] items, Continuation continuation) {
        // Casts the erased array back; passing anything but a StorableAnalyticEvent array fails
        // here with ClassCastException, before any database work.
        final StorableAnalyticEvent[] events = (StorableAnalyticEvent[]) items;
        // Passing true routes the callable to Room's transaction dispatcher; InsertEventsCallable
        // then opens its own transaction on top.
        return CoroutinesRoom.execute(database, true, new InsertEventsCallable(AnalyticEventDaoImpl.this, events),
            continuation);
    }

    @Override
    public Object update(Object[] items, Continuation continuation) {
        final StorableAnalyticEvent[] events = (StorableAnalyticEvent[]) items;
        // The result the continuation receives is the Integer row count from UpdateEventsCallable.
        return CoroutinesRoom.execute(database, true, new UpdateEventsCallable(AnalyticEventDaoImpl.this, events),
            continuation);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired before the transaction starts and released in finally,
                // even when the delete throws.
                final SupportSQLiteStatement statement = deleteAllStatement.acquire();
                database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    deleteAllStatement.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteByIds(final List<String> ids,
            Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Builds one placeholder per id; for ids [a, b, c] the SQL ends "IN (?,?,?)" and
                // a, b, c are bound at indexes 1, 2 and 3 in list order. The statement is compiled
                // on every call because the placeholder count changes with the list size.
                final StringBuilder stringBuilder = StringUtil.newStringBuilder();
                stringBuilder.append("DELETE FROM StorableAnalyticEvent WHERE id IN (");
                StringUtil.appendPlaceholders(stringBuilder, ids.size());
                stringBuilder.append(")");
                final String sql = stringBuilder.toString();
                final SupportSQLiteStatement statement = database.compileStatement(sql);
                int index = 1;
                for (String id : ids) {
                    // A null entry binds NULL, and under SQL comparison rules NULL in an IN list
                    // matches no row, so it deletes nothing.
                    if (id == null) {
                        statement.bindNull(index);
                    } else {
                        statement.bindString(index, id);
                    }
                    index++;
                }
                // Only the execution runs inside the transaction; compiling and binding happen
                // before it.
                database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getAll(Continuation<? super List<StorableAnalyticEvent>> continuation) {
        // Only the 1000 rows with the smallest timestamps are returned; any further rows stay in
        // the table.
        final String _sql = "SELECT * FROM StorableAnalyticEvent ORDER BY timestamp ASC LIMIT 1000";
        // Acquired with zero bind arguments because the query has no placeholders; it is released
        // in the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Passing false reads outside a transaction, and the cancellation signal lets a cancelled
        // coroutine stop the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<StorableAnalyticEvent>>() {
            @Override
            public List<StorableAnalyticEvent> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                final List<StorableAnalyticEvent> eventsList;
                try {
                    // Columns are looked up by name, so the mapping does not depend on the column
                    // order of SELECT *; a missing column throws.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
                    final int _cursorIndexOfCookieId = CursorUtil.getColumnIndexOrThrow(_cursor, "cookieId");
                    final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
                    // Presized to the cursor's row count, which is at most 1000 because of the
                    // LIMIT.
                    final List<StorableAnalyticEvent> _result = new ArrayList<StorableAnalyticEvent>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final StorableAnalyticEvent _item;
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        final String _tmpSessionId;
                        if (_cursor.isNull(_cursorIndexOfSessionId)) {
                            _tmpSessionId = null;
                        } else {
                            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
                        }
                        final String _tmpCookieId;
                        if (_cursor.isNull(_cursorIndexOfCookieId)) {
                            _tmpCookieId = null;
                        } else {
                            _tmpCookieId = _cursor.getString(_cursorIndexOfCookieId);
                        }
                        final String _tmpPayload;
                        if (_cursor.isNull(_cursorIndexOfPayload)) {
                            _tmpPayload = null;
                        } else {
                            _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
                        }
                        final Priority _tmpPriority;
                        final String _tmp;
                        // Read without the isNull check the other columns get; the text is passed
                        // to priorityFromString, which maps null to a null Priority.
                        _tmp = _cursor.getString(_cursorIndexOfPriority);
                        _tmpPriority = AnalyticEventDaoImpl.priorityFromString(AnalyticEventDaoImpl.this, _tmp);
                        _item = new StorableAnalyticEvent(_tmpId,_tmpName,_tmpTimestamp,_tmpSessionId,_tmpCookieId,_tmpPayload,_tmpPriority);
                        _result.add(_item);
                    }
                    eventsList = _result;
                } finally {
                    // Closing the cursor and releasing the query in finally frees both even when
                    // building an event throws.
                    _cursor.close();
                    _statement.release();
                }
                return eventsList;
            }
        }, continuation);
    }
}
