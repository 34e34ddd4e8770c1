/*
 * Stores advertising records in one SQLite table through Room. Each record's nested source,
 * config, auction, in-app purchase, asset and HTML overlay objects are flattened into prefixed
 * columns on write and rebuilt from those columns on read. The constructor prepares two statements
 * against the given database: an INSERT OR REPLACE adapter that binds all forty columns by
 * position, and a shared DELETE-all statement. insertAsync, notifyTables, load and flush are
 * suspend-style entry points that hand a Callable to CoroutinesRoom.execute; the three writes pass
 * true for the transaction flag, and the read passes false. Enum fields are stored as their
 * constant names through private switch helpers, and the offers list is stored as a Gson JSON
 * string.
 */
package io.tormera.sdk;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room-backed implementation of AdvertisingStorage; all four entry points share the single
 * RoomDatabase passed to the constructor.
 */
public final class StorableAdvertisingDaoImpl extends AdvertisingStorage {
    /**
     * Database every statement and query is compiled against; it is also what
     * CoroutinesRoom.execute uses to pick the executor and open transactions.
     */
    public final RoomDatabase __db;
    
    /**
     * Insert adapter whose bind method maps one StorableAdvertising onto the forty placeholders of
     * its createQuery text; column position N in the query must stay in step with bind index N.
     */
    public final EntityInsertionAdapter<StorableAdvertising> __insertionAdapterOfStorableAdvertising;
    
    public final StorableAdvertisingConverters __converters = new StorableAdvertisingConverters();
    
    /**
     * Pooled DELETE-all statement used by flush; callers must acquire it and release it again so
     * the next caller can reuse it.
     */
    public final SharedSQLiteStatement __preparedStmtOfFlush;
    
    /**
     * Only stores the database and builds the two statement holders; nothing is read from or
     * written to the database here.
     */
    public StorableAdvertisingDaoImpl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfStorableAdvertising = new EntityInsertionAdapter<StorableAdvertising>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Forty columns and forty placeholders, in the same order that bind uses for
                // indexes 1 to 40. OR REPLACE means a constraint conflict deletes the existing row
                // and inserts the new one instead of failing, so re-inserting an advertising
                // record overwrites it.
                return "INSERT OR REPLACE INTO `StorableAdvertising` (`id`,`type`,`contentType`,`duration`,`campaignId`,`isOutdated`,`shouldSurface`,`htmlOverlayUrl`,`sourcehigh`,`sourcemid`,`sourcelow`,`configcpi`,`configaudioMuted`,`configskipcountdown`,`configskipdelay`,`configpromptplayback`,`configpromptdismiss`,`auctionbidCpi`,`auctionbidCpm`,`auctionplatform`,`inAppPurchaseproductId`,`inAppPurchasetype`,`inAppPurchaseiconUrl`,`inAppPurchasestate`,`inAppPurchasename`,`inAppPurchasedescription`,`inAppPurchaseoffers`,`inAppPurchaseerrorCode`,`inAppPurchaseerrorMessage`,`inAppPurchasewebShopUrl`,`inAppPurchasegameProductId`,`inAppPurchaseexternalId`,`inAppPurchaseproductName`,`inAppPurchaseproductDescription`,`assetisMissing`,`assetcontentPath`,`assetassetPath`,`htmlOverlayisMissing`,`htmlOverlaycontentPath`,`htmlOverlayassetPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt, final StorableAdvertising value) {
                // The id string goes into column 1; a null id is bound as SQL NULL, not skipped,
                // so indexes never shift.
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
        
                if (value.type == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.type);
                }
        
                if (value.contentType == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.contentType);
                }
        
                // duration is a primitive int, so it is always bound as a long and never NULL.
                stmt.bindLong(4, value.duration);
                if (value.campaignId == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.campaignId);
                }
        
                // Booleans are stored as integers 1 or 0; load turns any non-zero value back into
                // true.
                final int _tmp = value.isOutdated ? 1 : 0;
                stmt.bindLong(6, _tmp);
                final int _tmp_1 = value.shouldSurface ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                if (value.htmlOverlayUrl == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.htmlOverlayUrl);
                }
        
                // Columns 9 to 11 hold the source's high, med and low strings; note that field med
                // is written to column sourcemid.
                final StorableAdSource _tmpSource = value.source;
                if (_tmpSource != null) {
                    if (_tmpSource.high == null) {
                        stmt.bindNull(9);
                    } else {
                        stmt.bindString(9, _tmpSource.high);
                    }
        
                    if (_tmpSource.med == null) {
                        stmt.bindNull(10);
                    } else {
                        stmt.bindString(10, _tmpSource.med);
                    }
        
                    if (_tmpSource.low == null) {
                        stmt.bindNull(11);
                    } else {
                        stmt.bindString(11, _tmpSource.low);
                    }
        
                } else {
                    // A null source writes three NULLs. Load then returns a null source. A source
                    // whose three strings are all null also reads back as null, because the two
                    // cases look the same in the row.
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                    stmt.bindNull(11);
                }

                // Columns 12 to 17 hold the config: cpi as a double and audioMuted as 1/0, then
                // the optional skip pair and the optional prompt pair.
                final StorableAdConfig _tmpConfig = value.config;
                if (_tmpConfig != null) {
                    stmt.bindDouble(12, _tmpConfig.cpi);
                    final int _tmp2 = _tmpConfig.audioMuted ? 1 : 0;
                    stmt.bindLong(13, _tmp2);
        
                    // A null skip leaves columns 14 and 15 NULL, while a present skip always
                    // writes both ints, even zeros.
                    final AdSkip _tmpSkip = _tmpConfig.skip;
                    if (_tmpSkip != null) {
                        stmt.bindLong(14, _tmpSkip.countdown);
                        stmt.bindLong(15, _tmpSkip.delay);
                    } else {
                        stmt.bindNull(14);
                        stmt.bindNull(15);
                    }
        
                    // The prompt's two booleans fill columns 16 and 17 as 1/0, or both are NULL
                    // when there is no prompt.
                    final AdPrompt _tmpPrompt = _tmpConfig.prompt;
                    if (_tmpPrompt != null) {
                        final int _tmp_2 = _tmpPrompt.playback ? 1 : 0;
                        stmt.bindLong(16, _tmp_2);
                        final int _tmp_3 = _tmpPrompt.dismiss ? 1 : 0;
                        stmt.bindLong(17, _tmp_3);
                    } else {
                        stmt.bindNull(16);
                        stmt.bindNull(17);
                    }
        
                } else {
                    // With no config all six config columns become NULL, which is the only pattern
                    // load treats as a missing config.
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                    stmt.bindNull(14);
                    stmt.bindNull(15);
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                }

                // Columns 18 to 20 hold the auction: cpi as a double, cpm as a long and platform
                // as nullable text.
                final Auction _tmpAuction = value.auction;
                if (_tmpAuction != null) {
                    stmt.bindDouble(18, _tmpAuction.cpi);
                    stmt.bindLong(19, _tmpAuction.cpm);
                    if (_tmpAuction.platform == null) {
                        stmt.bindNull(20);
                    } else {
                        stmt.bindString(20, _tmpAuction.platform);
                    }
        
                } else {
                    stmt.bindNull(18);
                    stmt.bindNull(19);
                    stmt.bindNull(20);
                }

                // Columns 21 to 34 hold the fourteen in-app purchase fields in the order the query
                // lists them, each nullable one bound as NULL when absent.
                final StorableInAppPurchase _tmpInAppPurchase = value.inAppPurchase;
                if (_tmpInAppPurchase != null) {
                    if (_tmpInAppPurchase.productId == null) {
                        stmt.bindNull(21);
                    } else {
                        stmt.bindString(21, _tmpInAppPurchase.productId);
                    }
        
                    final ProductType _tmpProductType = _tmpInAppPurchase.type;
                    if (_tmpProductType == null) {
                        stmt.bindNull(22);
                    } else {
                        // The enum is stored as its constant name through the switch helper, which
                        // throws IllegalArgumentException for a constant it does not list.
                        stmt.bindString(22, __ProductType_enumToString(_tmpProductType));
                    }
        
                    if (_tmpInAppPurchase.iconUrl == null) {
                        stmt.bindNull(23);
                    } else {
                        stmt.bindString(23, _tmpInAppPurchase.iconUrl);
                    }
        
                    final ProductDetailsState _tmpState = _tmpInAppPurchase.state;
                    if (_tmpState == null) {
                        stmt.bindNull(24);
                    } else {
                        // The state is stored by name in the same way, so a stored value can only
                        // be one of the six strings the helper returns.
                        stmt.bindString(24, __ProductDetailsState_enumToString(_tmpState));
                    }
        
                    if (_tmpInAppPurchase.name == null) {
                        stmt.bindNull(25);
                    } else {
                        stmt.bindString(25, _tmpInAppPurchase.name);
                    }
        
                    if (_tmpInAppPurchase.description == null) {
                        stmt.bindNull(26);
                    } else {
                        stmt.bindString(26, _tmpInAppPurchase.description);
                    }
        
                    // Offers are stored as a JSON array
                    final String _tmp_4;
                    if (_tmpInAppPurchase.offers == null) {
                        _tmp_4 = null;
                    } else {
                        // Gson needs the generic list type, which the anonymous StorableAdListType
                        // subclass supplies through getType, to serialise the offers list.
                        _tmp_4 = ComponentProvider.gson.toJson(_tmpInAppPurchase.offers, new StorableAdListType().getType());
                    }
                    if (_tmp_4 == null) {
                        stmt.bindNull(27);
                    } else {
                        stmt.bindString(27, _tmp_4);
                    }
        
                    if (_tmpInAppPurchase.errorCode == null) {
                        stmt.bindNull(28);
                    } else {
                        // errorCode is a boxed Integer, so null is checked first; the value is
                        // then unboxed and bound as a long.
                        stmt.bindLong(28, _tmpInAppPurchase.errorCode);
                    }
        
                    if (_tmpInAppPurchase.errorMessage == null) {
                        stmt.bindNull(29);
                    } else {
                        stmt.bindString(29, _tmpInAppPurchase.errorMessage);
                    }
        
                    if (_tmpInAppPurchase.webShopUrl == null) {
                        stmt.bindNull(30);
                    } else {
                        stmt.bindString(30, _tmpInAppPurchase.webShopUrl);
                    }
        
                    if (_tmpInAppPurchase.gameProductId == null) {
                        stmt.bindNull(31);
                    } else {
                        stmt.bindString(31, _tmpInAppPurchase.gameProductId);
                    }
        
                    if (_tmpInAppPurchase.externalId == null) {
                        stmt.bindNull(32);
                    } else {
                        stmt.bindString(32, _tmpInAppPurchase.externalId);
                    }
        
                    if (_tmpInAppPurchase.productName == null) {
                        stmt.bindNull(33);
                    } else {
                        stmt.bindString(33, _tmpInAppPurchase.productName);
                    }
        
                    if (_tmpInAppPurchase.productDescription == null) {
                        stmt.bindNull(34);
                    } else {
                        stmt.bindString(34, _tmpInAppPurchase.productDescription);
                    }
        
                } else {
                    // A null purchase writes NULL into all fourteen columns 21 to 34, so load
                    // rebuilds it as null.
                    stmt.bindNull(21);
                    stmt.bindNull(22);
                    stmt.bindNull(23);
                    stmt.bindNull(24);
                    stmt.bindNull(25);
                    stmt.bindNull(26);
                    stmt.bindNull(27);
                    stmt.bindNull(28);
                    stmt.bindNull(29);
                    stmt.bindNull(30);
                    stmt.bindNull(31);
                    stmt.bindNull(32);
                    stmt.bindNull(33);
                    stmt.bindNull(34);
                }

                // Columns 35 to 37 hold the asset: isMissing as 1/0, then two nullable path
                // strings.
                final StorableAsset _tmpAsset = value.asset;
                if (_tmpAsset != null) {
                    final int _tmp_5 = _tmpAsset.isMissing ? 1 : 0;
                    stmt.bindLong(35, _tmp_5);
                    if (_tmpAsset.contentPath == null) {
                        stmt.bindNull(36);
                    } else {
                        stmt.bindString(36, _tmpAsset.contentPath);
                    }
        
                    if (_tmpAsset.assetPath == null) {
                        stmt.bindNull(37);
                    } else {
                        stmt.bindString(37, _tmpAsset.assetPath);
                    }
        
                } else {
                    // A missing asset leaves all three of its columns NULL.
                    stmt.bindNull(35);
                    stmt.bindNull(36);
                    stmt.bindNull(37);
                }

                // Columns 38 to 40 hold the HTML overlay with the same layout as the asset but
                // under the htmlOverlay prefix; it is separate from the plain htmlOverlayUrl
                // string in column 8.
                final StorableAsset _tmpHtmlOverlay = value.htmlOverlay;
                if (_tmpHtmlOverlay != null) {
                    final int _tmp_6 = _tmpHtmlOverlay.isMissing ? 1 : 0;
                    stmt.bindLong(38, _tmp_6);
                    if (_tmpHtmlOverlay.contentPath == null) {
                        stmt.bindNull(39);
                    } else {
                        stmt.bindString(39, _tmpHtmlOverlay.contentPath);
                    }
        
                    if (_tmpHtmlOverlay.assetPath == null) {
                        stmt.bindNull(40);
                    } else {
                        stmt.bindString(40, _tmpHtmlOverlay.assetPath);
                    }
        
                } else {
                    stmt.bindNull(38);
                    stmt.bindNull(39);
                    stmt.bindNull(40);
                }
            }
        };
        // Shared statement that deletes every row of the table; its text has no arguments, so one
        // compiled instance can be reused across flush calls.
        this.__preparedStmtOfFlush = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM StorableAdvertising";
                return _query;
            }
        };
    }

    @Override
    public Object insertAsync(final StorableAdvertising[] value,
            final Continuation<? super Unit> continuation) {
        // Runs the InsertAdvertisingsTask built from this DAO and the given array through
        // CoroutinesRoom.execute, with the transaction flag set to true.
        return CoroutinesRoom.execute(__db, true, new InsertAdvertisingsTask(this, value), continuation);
    }

    @Override
    public Object notifyTables(final List<String> action,
            final Continuation<? super Unit> continuation) {
        // Deletes the rows whose id is in the given list. It runs in a transaction, and the result
        // is Unit.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The SQL is built at call time because the number of placeholders depends on the
                // list size. For example, three ids produce "DELETE FROM StorableAdvertising WHERE
                // id IN (?,?,?)".
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("DELETE FROM StorableAdvertising WHERE id IN (");
                final int _inputSize = action.size();
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                final String _sql = _stringBuilder.toString();
                // A fresh statement is compiled for each call, since its placeholder count changes
                // with the list and so cannot be one pooled statement.
                final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
                // Placeholders are 1-based and follow list order; a null entry binds NULL, and in
                // SQL that never equals any id.
                int _argIndex = 1;
                for (String _item : action) {
                    if (_item == null) {
                        _stmt.bindNull(_argIndex);
                    } else {
                        _stmt.bindString(_argIndex, _item);
                    }
                    _argIndex++;
                }
                // The delete is wrapped in an explicit transaction. endTransaction in the finally
                // block commits only if setTransactionSuccessful was reached; otherwise, for
                // example when executeUpdateDelete throws, the delete is rolled back.
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Reads every row and rebuilds each StorableAdvertising, including its nested objects. The
     * list is returned in cursor order, and it is empty when the table is empty.
     */
    @Override
    public Object load(final Continuation<? super List<StorableAdvertising>> continuation) {
        final String _sql = "SELECT * FROM StorableAdvertising";
        // Acquires a pooled query with zero bind arguments, since the SELECT has no placeholders;
        // it must be released once the cursor is done.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The cancellation signal is given to CoroutinesRoom.execute so that cancelling the
        // calling coroutine can cancel the read. The transaction flag is false, so the query runs
        // outside a transaction.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StorableAdvertising>>() {
            @Override
            public List<StorableAdvertising> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name once, before the loop. This makes the
                    // read independent of column order; getColumnIndexOrThrow throws if a named
                    // column is missing from the result.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
                    final int _cursorIndexOfIsOutdated = CursorUtil.getColumnIndexOrThrow(_cursor, "isOutdated");
                    final int _cursorIndexOfShouldSurface = CursorUtil.getColumnIndexOrThrow(_cursor, "shouldSurface");
                    final int _cursorIndexOfHtmlOverlayUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlayUrl");
                    final int _cursorIndexOfSourcehigh = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcehigh");
                    final int _cursorIndexOfSourcemid = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcemid");
                    final int _cursorIndexOfSourcelow = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcelow");
                    final int _cursorIndexOfConfigcpi = CursorUtil.getColumnIndexOrThrow(_cursor, "configcpi");
                    final int _cursorIndexOfConfigaudioMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "configaudioMuted");
                    final int _cursorIndexOfConfigSkipcountdown = CursorUtil.getColumnIndexOrThrow(_cursor, "configskipcountdown");
                    final int _cursorIndexOfConfigSkipdelay = CursorUtil.getColumnIndexOrThrow(_cursor, "configskipdelay");
                    final int _cursorIndexOfConfigPromptplayback = CursorUtil.getColumnIndexOrThrow(_cursor, "configpromptplayback");
                    final int _cursorIndexOfConfigPromptdismiss = CursorUtil.getColumnIndexOrThrow(_cursor, "configpromptdismiss");
                    final int _cursorIndexOfAuctionbidCpi = CursorUtil.getColumnIndexOrThrow(_cursor, "auctionbidCpi");
                    final int _cursorIndexOfAuctionbidCpm = CursorUtil.getColumnIndexOrThrow(_cursor, "auctionbidCpm");
                    final int _cursorIndexOfAuctionplatform = CursorUtil.getColumnIndexOrThrow(_cursor, "auctionplatform");
                    final int _cursorIndexOfInAppPurchaseproductId = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseproductId");
                    final int _cursorIndexOfInAppPurchasetype = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasetype");
                    final int _cursorIndexOfInAppPurchaseiconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseiconUrl");
                    final int _cursorIndexOfInAppPurchasestate = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasestate");
                    final int _cursorIndexOfInAppPurchasename = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasename");
                    final int _cursorIndexOfInAppPurchasedescription = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasedescription");
                    final int _cursorIndexOfInAppPurchaseoffers = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseoffers");
                    final int _cursorIndexOfInAppPurchaseerrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseerrorCode");
                    final int _cursorIndexOfInAppPurchaseerrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseerrorMessage");
                    final int _cursorIndexOfInAppPurchasewebShopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasewebShopUrl");
                    final int _cursorIndexOfInAppPurchasegameProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasegameProductId");
                    final int _cursorIndexOfInAppPurchaseexternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseexternalId");
                    final int _cursorIndexOfInAppPurchaseproductName = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseproductName");
                    final int _cursorIndexOfInAppPurchaseproductDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseproductDescription");
                    final int _cursorIndexOfAssetisMissing = CursorUtil.getColumnIndexOrThrow(_cursor, "assetisMissing");
                    final int _cursorIndexOfAssetContentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "assetcontentPath");
                    final int _cursorIndexOfAssetAssetPath = CursorUtil.getColumnIndexOrThrow(_cursor, "assetassetPath");
                    final int _cursorIndexOfHtmlOverlayisMissing = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlayisMissing");
                    final int _cursorIndexOfHtmlOverlayContentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlaycontentPath");
                    final int _cursorIndexOfHtmlOverlayAssetPath = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlayassetPath");
                    // The list is presized with the row count so that adding each row does not
                    // regrow it.
                    final List<StorableAdvertising> _result = new ArrayList<StorableAdvertising>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final StorableAdvertising _item;
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final String _tmpType;
                        if (_cursor.isNull(_cursorIndexOfType)) {
                            _tmpType = null;
                        } else {
                            _tmpType = _cursor.getString(_cursorIndexOfType);
                        }
                        final String _tmpContentType;
                        if (_cursor.isNull(_cursorIndexOfContentType)) {
                            _tmpContentType = null;
                        } else {
                            _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
                        }
                        final int _tmpDuration;
                        // duration is read with getInt and no NULL check, matching the write side,
                        // which never stores NULL there.
                        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                        final String _tmpCampaignId;
                        if (_cursor.isNull(_cursorIndexOfCampaignId)) {
                            _tmpCampaignId = null;
                        } else {
                            _tmpCampaignId = _cursor.getString(_cursorIndexOfCampaignId);
                        }
                        final boolean _tmpIsOutdated;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsOutdated);
                        // A stored 0 becomes false and any other integer becomes true;
                        // shouldSurface below follows the same rule.
                        _tmpIsOutdated = _tmp != 0;
                        final boolean _tmpShouldSurface;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfShouldSurface);
                        _tmpShouldSurface = _tmp_1 != 0;
                        final String _tmpHtmlOverlayUrl;
                        if (_cursor.isNull(_cursorIndexOfHtmlOverlayUrl)) {
                            _tmpHtmlOverlayUrl = null;
                        } else {
                            _tmpHtmlOverlayUrl = _cursor.getString(_cursorIndexOfHtmlOverlayUrl);
                        }
                        final StorableAdSource _tmpSource;
                        // A source object is rebuilt only when at least one of its three columns
                        // is non-NULL. For example, high = NULL, mid = "m" and low = NULL give
                        // StorableAdSource(null, "m", null), while three NULLs give a null source.
                        if (!(_cursor.isNull(_cursorIndexOfSourcehigh) && _cursor.isNull(_cursorIndexOfSourcemid) && _cursor.isNull(_cursorIndexOfSourcelow))) {
                            final String _tmpHigh;
                            if (_cursor.isNull(_cursorIndexOfSourcehigh)) {
                                _tmpHigh = null;
                            } else {
                                _tmpHigh = _cursor.getString(_cursorIndexOfSourcehigh);
                            }
                            final String _tmpMid;
                            if (_cursor.isNull(_cursorIndexOfSourcemid)) {
                                _tmpMid = null;
                            } else {
                                _tmpMid = _cursor.getString(_cursorIndexOfSourcemid);
                            }
                            final String _tmpLow;
                            if (_cursor.isNull(_cursorIndexOfSourcelow)) {
                                _tmpLow = null;
                            } else {
                                _tmpLow = _cursor.getString(_cursorIndexOfSourcelow);
                            }
                            _tmpSource = new StorableAdSource(_tmpHigh,_tmpMid,_tmpLow);
                        } else {
                            _tmpSource = null;
                        }
                        final StorableAdConfig _tmpConfig;
                        // The config is rebuilt when any of its six columns is non-NULL. Its cpi
                        // and audioMuted are then read directly, while skip and prompt are each
                        // rebuilt only if one of their own two columns holds a value.
                        if (!(_cursor.isNull(_cursorIndexOfConfigcpi) && _cursor.isNull(_cursorIndexOfConfigaudioMuted) && _cursor.isNull(_cursorIndexOfConfigSkipcountdown) && _cursor.isNull(_cursorIndexOfConfigSkipdelay) && _cursor.isNull(_cursorIndexOfConfigPromptplayback) && _cursor.isNull(_cursorIndexOfConfigPromptdismiss))) {
                            final double _tmpCpi;
                            _tmpCpi = _cursor.getDouble(_cursorIndexOfConfigcpi);
                            final boolean _tmpAudioMuted;
                            final int _tmp_2;
                            _tmp_2 = _cursor.getInt(_cursorIndexOfConfigaudioMuted);
                            _tmpAudioMuted = _tmp_2 != 0;
                            final AdSkip _tmpSkip;
                            // Skip is rebuilt when either countdown or delay is non-NULL. The
                            // write side always sets both together, so normally both or neither
                            // are present.
                            if (!(_cursor.isNull(_cursorIndexOfConfigSkipcountdown) && _cursor.isNull(_cursorIndexOfConfigSkipdelay))) {
                                final int _tmpCountdown;
                                _tmpCountdown = _cursor.getInt(_cursorIndexOfConfigSkipcountdown);
                                final int _tmpDelay;
                                _tmpDelay = _cursor.getInt(_cursorIndexOfConfigSkipdelay);
                                _tmpSkip = new AdSkip(_tmpCountdown,_tmpDelay);
                            } else {
                                _tmpSkip = null;
                            }
                            final AdPrompt _tmpPrompt;
                            // The prompt pair follows the same rule: a value in either column
                            // produces an AdPrompt with both booleans read as non-zero checks.
                            if (!(_cursor.isNull(_cursorIndexOfConfigPromptplayback) && _cursor.isNull(_cursorIndexOfConfigPromptdismiss))) {
                                final boolean _tmpPlayback;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfConfigPromptplayback);
                                _tmpPlayback = _tmp_3 != 0;
                                final boolean _tmpDismiss;
                                final int _tmp_4;
                                _tmp_4 = _cursor.getInt(_cursorIndexOfConfigPromptdismiss);
                                _tmpDismiss = _tmp_4 != 0;
                                _tmpPrompt = new AdPrompt(_tmpPlayback,_tmpDismiss);
                            } else {
                                _tmpPrompt = null;
                            }
                            // The constructor takes cpi, skip, prompt and audioMuted in that
                            // order, which differs from the column order configcpi, audioMuted,
                            // skip, prompt.
                            _tmpConfig = new StorableAdConfig(_tmpCpi,_tmpSkip,_tmpPrompt,_tmpAudioMuted);
                        } else {
                            _tmpConfig = null;
                        }
                        final Auction _tmpAuction;
                        // The auction is rebuilt when any of its three columns has a value; bid
                        // cpi is read as a double, cpm as an int and platform as nullable text.
                        if (!(_cursor.isNull(_cursorIndexOfAuctionbidCpi) && _cursor.isNull(_cursorIndexOfAuctionbidCpm) && _cursor.isNull(_cursorIndexOfAuctionplatform))) {
                            final double _tmpBidCpi;
                            _tmpBidCpi = _cursor.getDouble(_cursorIndexOfAuctionbidCpi);
                            final int _tmpBidCpm;
                            _tmpBidCpm = _cursor.getInt(_cursorIndexOfAuctionbidCpm);
                            final String _tmpPlatform;
                            if (_cursor.isNull(_cursorIndexOfAuctionplatform)) {
                                _tmpPlatform = null;
                            } else {
                                _tmpPlatform = _cursor.getString(_cursorIndexOfAuctionplatform);
                            }
                            _tmpAuction = new Auction(_tmpBidCpi,_tmpBidCpm,_tmpPlatform);
                        } else {
                            _tmpAuction = null;
                        }
                        final StorableInAppPurchase _tmpInAppPurchase;
                        // The in-app purchase is rebuilt when at least one of its fourteen columns
                        // is non-NULL, mirroring bind, which fills all fourteen with NULL for a
                        // null purchase.
                        if (!(_cursor.isNull(_cursorIndexOfInAppPurchaseproductId) && _cursor.isNull(_cursorIndexOfInAppPurchasetype) && _cursor.isNull(_cursorIndexOfInAppPurchaseiconUrl) && _cursor.isNull(_cursorIndexOfInAppPurchasestate) && _cursor.isNull(_cursorIndexOfInAppPurchasename) && _cursor.isNull(_cursorIndexOfInAppPurchasedescription) && _cursor.isNull(_cursorIndexOfInAppPurchaseoffers) && _cursor.isNull(_cursorIndexOfInAppPurchaseerrorCode) && _cursor.isNull(_cursorIndexOfInAppPurchaseerrorMessage) && _cursor.isNull(_cursorIndexOfInAppPurchasewebShopUrl) && _cursor.isNull(_cursorIndexOfInAppPurchasegameProductId) && _cursor.isNull(_cursorIndexOfInAppPurchaseexternalId) && _cursor.isNull(_cursorIndexOfInAppPurchaseproductName) && _cursor.isNull(_cursorIndexOfInAppPurchaseproductDescription))) {
                            final String _tmpProductId;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseproductId)) {
                                _tmpProductId = null;
                            } else {
                                _tmpProductId = _cursor.getString(_cursorIndexOfInAppPurchaseproductId);
                            }
                            final ProductType _tmpProductType;
                            // No isNull check is made here; the helper itself returns null for a
                            // null string and throws IllegalArgumentException for text that is not
                            // a known constant name.
                            _tmpProductType = __ProductType_stringToEnum(_cursor.getString(_cursorIndexOfInAppPurchasetype));
                            final String _tmpIconUrl;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseiconUrl)) {
                                _tmpIconUrl = null;
                            } else {
                                _tmpIconUrl = _cursor.getString(_cursorIndexOfInAppPurchaseiconUrl);
                            }
                            final ProductDetailsState _tmpState;
                            // A stored state string outside the six known names makes the helper
                            // throw, which ends the whole load call instead of skipping that row.
                            _tmpState = __ProductDetailsState_stringToEnum(_cursor.getString(_cursorIndexOfInAppPurchasestate));
                            final String _tmpName;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchasename)) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfInAppPurchasename);
                            }
                            final String _tmpDescription;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchasedescription)) {
                                _tmpDescription = null;
                            } else {
                                _tmpDescription = _cursor.getString(_cursorIndexOfInAppPurchasedescription);
                            }
                            final String _tmp_5;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseoffers)) {
                                _tmp_5 = null;
                            } else {
                                _tmp_5 = _cursor.getString(_cursorIndexOfInAppPurchaseoffers);
                            }
                            // Offers are stored as a JSON array; an empty value means no offers
                            final List<Offer> _tmpOffers;
                            if (_tmp_5 != null && _tmp_5.length() != 0) {
                                // Non-empty text is parsed back into a list with Gson, using the
                                // type supplied by StorableAdListTypeAlt; both NULL and an empty
                                // string give a null list.
                                _tmpOffers = ComponentProvider.gson.fromJson(_tmp_5, new StorableAdListTypeAlt().getType());
                            } else {
                                _tmpOffers = null;
                            }
                            final Integer _tmpErrorCode;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseerrorCode)) {
                                _tmpErrorCode = null;
                            } else {
                                // errorCode is read into a boxed Integer so that a NULL column
                                // stays null instead of becoming 0.
                                _tmpErrorCode = _cursor.getInt(_cursorIndexOfInAppPurchaseerrorCode);
                            }
                            final String _tmpErrorMessage;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseerrorMessage)) {
                                _tmpErrorMessage = null;
                            } else {
                                _tmpErrorMessage = _cursor.getString(_cursorIndexOfInAppPurchaseerrorMessage);
                            }
                            final String _tmpWebShopUrl;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchasewebShopUrl)) {
                                _tmpWebShopUrl = null;
                            } else {
                                _tmpWebShopUrl = _cursor.getString(_cursorIndexOfInAppPurchasewebShopUrl);
                            }
                            final String _tmpGameProductId;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchasegameProductId)) {
                                _tmpGameProductId = null;
                            } else {
                                _tmpGameProductId = _cursor.getString(_cursorIndexOfInAppPurchasegameProductId);
                            }
                            final String _tmpExternalId;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseexternalId)) {
                                _tmpExternalId = null;
                            } else {
                                _tmpExternalId = _cursor.getString(_cursorIndexOfInAppPurchaseexternalId);
                            }
                            final String _tmpProductName;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseproductName)) {
                                _tmpProductName = null;
                            } else {
                                _tmpProductName = _cursor.getString(_cursorIndexOfInAppPurchaseproductName);
                            }
                            final String _tmpProductDescription;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseproductDescription)) {
                                _tmpProductDescription = null;
                            } else {
                                _tmpProductDescription = _cursor.getString(_cursorIndexOfInAppPurchaseproductDescription);
                            }
                            // The fourteen arguments follow the column order of the in-app
                            // purchase group.
                            _tmpInAppPurchase = new StorableInAppPurchase(_tmpProductId,_tmpProductType,_tmpIconUrl,_tmpState,_tmpName,_tmpDescription,_tmpOffers,_tmpErrorCode,_tmpErrorMessage,_tmpWebShopUrl,_tmpGameProductId,_tmpExternalId,_tmpProductName,_tmpProductDescription);
                        } else {
                            _tmpInAppPurchase = null;
                        }
                        final StorableAsset _tmpAsset;
                        // The asset is rebuilt when any of its three columns is non-NULL; its
                        // isMissing flag is read as a non-zero check.
                        if (!(_cursor.isNull(_cursorIndexOfAssetisMissing) && _cursor.isNull(_cursorIndexOfAssetContentPath) && _cursor.isNull(_cursorIndexOfAssetAssetPath))) {
                            final boolean _tmpIsMissing;
                            final int _tmp_6;
                            _tmp_6 = _cursor.getInt(_cursorIndexOfAssetisMissing);
                            _tmpIsMissing = _tmp_6 != 0;
                            final String _tmpContentPath;
                            if (_cursor.isNull(_cursorIndexOfAssetContentPath)) {
                                _tmpContentPath = null;
                            } else {
                                _tmpContentPath = _cursor.getString(_cursorIndexOfAssetContentPath);
                            }
                            final String _tmpAssetPath;
                            if (_cursor.isNull(_cursorIndexOfAssetAssetPath)) {
                                _tmpAssetPath = null;
                            } else {
                                _tmpAssetPath = _cursor.getString(_cursorIndexOfAssetAssetPath);
                            }
                            _tmpAsset = new StorableAsset(_tmpIsMissing,_tmpContentPath,_tmpAssetPath);
                        } else {
                            _tmpAsset = null;
                        }
                        final StorableAsset _tmpHtmlOverlay;
                        // The HTML overlay is rebuilt from its own three columns by the same rule
                        // and into the same StorableAsset type as the asset.
                        if (!(_cursor.isNull(_cursorIndexOfHtmlOverlayisMissing) && _cursor.isNull(_cursorIndexOfHtmlOverlayContentPath) && _cursor.isNull(_cursorIndexOfHtmlOverlayAssetPath))) {
                            final boolean _tmpIsMissing_1;
                            final int _tmp_7;
                            _tmp_7 = _cursor.getInt(_cursorIndexOfHtmlOverlayisMissing);
                            _tmpIsMissing_1 = _tmp_7 != 0;
                            final String _tmpContentPath_1;
                            if (_cursor.isNull(_cursorIndexOfHtmlOverlayContentPath)) {
                                _tmpContentPath_1 = null;
                            } else {
                                _tmpContentPath_1 = _cursor.getString(_cursorIndexOfHtmlOverlayContentPath);
                            }
                            final String _tmpAssetPath_1;
                            if (_cursor.isNull(_cursorIndexOfHtmlOverlayAssetPath)) {
                                _tmpAssetPath_1 = null;
                            } else {
                                _tmpAssetPath_1 = _cursor.getString(_cursorIndexOfHtmlOverlayAssetPath);
                            }
                            _tmpHtmlOverlay = new StorableAsset(_tmpIsMissing_1,_tmpContentPath_1,_tmpAssetPath_1);
                        } else {
                            _tmpHtmlOverlay = null;
                        }
                        // The constructor's argument order differs from the column order: the
                        // nested objects come before campaignId, isOutdated, shouldSurface and
                        // htmlOverlayUrl, and htmlOverlay comes last.
                        _item = new StorableAdvertising(_tmpId,_tmpType,_tmpContentType,_tmpDuration,_tmpSource,_tmpConfig,_tmpAuction,_tmpInAppPurchase,_tmpAsset,_tmpCampaignId,_tmpIsOutdated,_tmpShouldSurface,_tmpHtmlOverlayUrl,_tmpHtmlOverlay);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Runs on success and on exception: the cursor is closed, then the pooled
                    // query is released so it can be acquired again.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Deletes every row through the shared prepared statement, inside a transaction, and returns
     * Unit.
     */
    @Override
    public Object flush(final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is taken from the shared holder. The finally block first ends the
                // transaction and then releases the statement, so it goes back to the pool even if
                // the delete throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfFlush.acquire();
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfFlush.release(_stmt);
                }
            }
        }, continuation);
    }

    /**
     * Maps each ProductType constant to the exact text stored in the inAppPurchasetype column. The
     * default branch throws for any constant not listed, so a constant added to the enum fails on
     * write until it is added here and in the reverse helper.
     */
    @NonNull
    private String __ProductType_enumToString(@NonNull final ProductType _value) {
        switch (_value) {
            case CONSUMABLE: return "CONSUMABLE";
            case NON_CONSUMABLE: return "NON_CONSUMABLE";
            case AUTO_RENEWABLE: return "AUTO_RENEWABLE";
            case NON_RENEWING: return "NON_RENEWING";
            default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
        }
    }

    /**
     * Stores the product details state by constant name. The six names here must match the six
     * cases of the reverse helper, or rows that were written cannot be read back.
     */
    @NonNull
    private String __ProductDetailsState_enumToString(@NonNull final ProductDetailsState _value) {
        switch (_value) {
            case NOT_LOADED: return "NOT_LOADED";
            case LOADED: return "LOADED";
            case INVALID: return "INVALID";
            case INVALID_BILLING_CONNECTION_ERROR: return "INVALID_BILLING_CONNECTION_ERROR";
            case INVALID_BILLING_INTERNAL_ERROR: return "INVALID_BILLING_INTERNAL_ERROR";
            case INVALID_MISSING_PRODUCT_DETAILS_ERROR: return "INVALID_MISSING_PRODUCT_DETAILS_ERROR";
            default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
        }
    }

    /**
     * Converts stored text back to a ProductType. NULL text gives null, one of the four listed
     * names gives its constant, and any other text throws IllegalArgumentException. For example,
     * "CONSUMABLE" gives ProductType.CONSUMABLE, while "consumable" throws because the match is
     * case-sensitive.
     */
    private ProductType __ProductType_stringToEnum(final String _value) {
        if (_value == null) {
            return null;
        }
        switch (_value) {
            case "CONSUMABLE": return ProductType.CONSUMABLE;
            case "NON_CONSUMABLE": return ProductType.NON_CONSUMABLE;
            case "AUTO_RENEWABLE": return ProductType.AUTO_RENEWABLE;
            case "NON_RENEWING": return ProductType.NON_RENEWING;
            default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
        }
    }

    /**
     * Converts stored text back to a ProductDetailsState. Null gives null, each of the six names
     * gives its constant, and anything else throws. Because load calls this for every purchase
     * row, one unknown value makes the whole load fail.
     */
    private ProductDetailsState __ProductDetailsState_stringToEnum(final String _value) {
        if (_value == null) {
            return null;
        }
        switch (_value) {
            case "NOT_LOADED": return ProductDetailsState.NOT_LOADED;
            case "LOADED": return ProductDetailsState.LOADED;
            case "INVALID": return ProductDetailsState.INVALID;
            case "INVALID_BILLING_CONNECTION_ERROR": return ProductDetailsState.INVALID_BILLING_CONNECTION_ERROR;
            case "INVALID_BILLING_INTERNAL_ERROR": return ProductDetailsState.INVALID_BILLING_INTERNAL_ERROR;
            case "INVALID_MISSING_PRODUCT_DETAILS_ERROR": return ProductDetailsState.INVALID_MISSING_PRODUCT_DETAILS_ERROR;
            default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
        }
    }
}
