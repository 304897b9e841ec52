/*
 * Stores, reads and deletes download records in the `downInfos` table by handing a Callable and
 * the caller's Continuation to CoroutinesRoom.a. The constructor builds statement objects over the
 * shared RoomDatabase once. One binds a whole DownloadInfo into an INSERT OR REPLACE, one binds
 * only the id into a DELETE, and two hold fixed DELETE statements. Write methods run their work
 * between db.c() and a db.e() in finally, reaching db.i() only when the work finishes without
 * throwing. Read methods build a RoomSQLiteQuery, map each cursor row column by column into a
 * DownloadInfo, then close the cursor and call h() on the query in finally.
 */
package com.misaren.fbrowser.data.db.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.misaren.fbrowser.data.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class DownloadInfoDao_Impl implements DownloadInfoDao {
    /**
     * Shared by every statement object built in the constructor and by every call to
     * CoroutinesRoom.a below; mutating methods pass true as the second argument there and the read
     * methods pass false.
     */
    public final RoomDatabase db;

    public final EntityInsertionAdapter<DownloadInfo> insertionAdapter;

    public final EntityDeletionOrUpdateAdapter<DownloadInfo> deletionOrUpdateAdapter;

    public final SharedSQLiteStatement deleteByUrlStatement;

    public final SharedSQLiteStatement deleteAllStatement;

    public DownloadInfoDao_Impl(RoomDatabase __db) {
        this.db = __db;
        // The column order in the SQL fixes the parameter indexes used in d: 1 is id, 2 fileName,
        // 3 url and so on up to 11 time, so reordering or adding a column means renumbering every
        // bind below.
        this.insertionAdapter = new EntityInsertionAdapter<DownloadInfo>(__db) {
            @Override
            public String b() {
                // nullif(?, 0) turns a bound id of 0 into NULL, so an entity with id 0 is inserted
                // with a NULL id rather than 0, while id 7 is written as 7 and, through OR
                // REPLACE, replaces any existing row that conflicts with it on a unique key.
                return "INSERT OR REPLACE INTO `downInfos` (`id`,`fileName`,`url`,`filePath`,`sMd5`,`title`,`totalLenght`,`downFinish`,`toTargetDir`,`uri`,`time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void d(SupportSQLiteStatement stmt, DownloadInfo value) {
                stmt.bindLong(1, value.getId());
                // Each nullable string field goes through bindNull when absent rather than passing
                // null to bindString; the readers turn those NULLs back into null through
                // getString.
                if (value.getFileName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getFileName());
                }
                if (value.getUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getUrl());
                }
                if (value.getFilePath() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getFilePath());
                }
                if (value.getSMd5() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getSMd5());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getTitle());
                }
                stmt.bindLong(7, value.getTotalLenght());
                // Booleans are stored as the integers 1 or 0; every reader in this class converts
                // them back with a != 0 test.
                final int _tmp = value.getDownFinish() ? 1 : 0;
                stmt.bindLong(8, (long) (_tmp));
                final int _tmp_1 = value.getToTargetDir() ? 1 : 0;
                stmt.bindLong(9, (long) (_tmp_1));
                if (value.getUri() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getUri());
                }
                if (value.getTime() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getTime());
                }
            }
        };
        // Only the id is bound, so two DownloadInfo objects with the same id target the same row
        // no matter how their other fields differ.
        this.deletionOrUpdateAdapter = new EntityDeletionOrUpdateAdapter<DownloadInfo>(__db) {
            @Override
            public String b() {
                return "DELETE FROM `downInfos` WHERE `id` = ?";
            }

            @Override
            public void d(SupportSQLiteStatement stmt, DownloadInfo value) {
                stmt.bindLong(1, value.getId());
            }
        };
        // Removes every row whose url equals the single bound value.
        this.deleteByUrlStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String b() {
                final String _query = "DELETE FROM downInfos WHERE url=?";
                return _query;
            }
        };
        // Matches only rows whose id is zero or more, so a row holding a negative or NULL id is
        // left in place by clear.
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String b() {
                final String _query = "DELETE  FROM downInfos WHERE id >= 0";
                return _query;
            }
        };
    }

    @Override
    public Object insert(final DownloadInfo[] infos, Continuation<? super Long[]> p1) {
        return CoroutinesRoom.a(db, true, new Callable<Long[]>() {
            @Override
            public Long[] call() throws Exception {
                // db.c() comes before the try and db.e() sits in finally, so each db.c() is paired
                // with exactly one db.e() even if the work throws; db.i() follows the work, so it
                // is skipped whenever that work throws.
                db.c();
                try {
                    // The whole infos array goes to the adapter in a single g call inside the
                    // bracket, and its Long[] result is returned unchanged.
                    final Long[] _result = insertionAdapter.g(infos);
                    db.i();
                    return _result;
                } finally {
                    db.e();
                }
            }
        }, p1);
    }

    @Override
    public Object delete(final DownloadInfo[] infos, Continuation<? super Integer> p1) {
        return CoroutinesRoom.a(db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // _total starts at 0 and takes the int from f; it is returned only if f completes
                // without throwing, otherwise the exception propagates after db.e().
                int _total = 0;
                db.c();
                try {
                    _total +=deletionOrUpdateAdapter.f(infos);
                    db.i();
                    return _total;
                } finally {
                    db.e();
                }
            }
        }, p1);
    }

    @Override
    public Object clear(Continuation<? super Unit> p1) {
        return CoroutinesRoom.a(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is taken before db.c() and handed back through c(_stmt) in the
                // finally, after db.e(), so it is returned even when the delete throws.
                final SupportSQLiteStatement _stmt = deleteAllStatement.a();
                db.c();
                try {
                    // The affected-row count from executeUpdateDelete is discarded; the caller
                    // receives only Unit.a.
                    _stmt.executeUpdateDelete();
                    db.i();
                    return Unit.a;
                } finally {
                    db.e();
                    deleteAllStatement.c(_stmt);
                }
            }
        }, p1);
    }

    @Override
    public Object getAll(Continuation<? super List<DownloadInfo>> p1) {
        // time is held as text, so DESC orders by string comparison rather than by number: "9"
        // sorts ahead of "10". In SQLite, rows with a NULL time come last in descending order.
        final String _sql = "SELECT `downInfos`.`id` AS `id`, `downInfos`.`fileName` AS `fileName`, `downInfos`.`url` AS `url`, `downInfos`.`filePath` AS `filePath`, `downInfos`.`sMd5` AS `sMd5`, `downInfos`.`title` AS `title`, `downInfos`.`totalLenght` AS `totalLenght`, `downInfos`.`downFinish` AS `downFinish`, `downInfos`.`toTargetDir` AS `toTargetDir`, `downInfos`.`uri` AS `uri`, `downInfos`.`time` AS `time` FROM downInfos ORDER BY time DESC";
        // The second argument equals the number of ? placeholders in the SQL: 0 here, 2 in
        // getRange and 1 in findByUrl.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.f(_sql, 0);
        return CoroutinesRoom.a(db, false, new Callable<List<DownloadInfo>>() {
            @Override
            public List<DownloadInfo> call() throws Exception {
                // The cursor is opened outside the try, so a throw from DBUtil.a leaves nothing to
                // close; once the cursor is open, the finally closes it on both the normal and the
                // exceptional path.
                final Cursor _cursor = DBUtil.a(db, _statement, false, null);
                try {
                    // Column positions are resolved by name once, before the loop, and reused for
                    // every row; the names must match the AS aliases in _sql.
                    final int _cursorIndexOfId = CursorUtil.a(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.a(_cursor, "fileName");
                    final int _cursorIndexOfUrl = CursorUtil.a(_cursor, "url");
                    final int _cursorIndexOfFilePath = CursorUtil.a(_cursor, "filePath");
                    final int _cursorIndexOfSMd5 = CursorUtil.a(_cursor, "sMd5");
                    final int _cursorIndexOfTitle = CursorUtil.a(_cursor, "title");
                    final int _cursorIndexOfTotalLenght = CursorUtil.a(_cursor, "totalLenght");
                    final int _cursorIndexOfDownFinish = CursorUtil.a(_cursor, "downFinish");
                    final int _cursorIndexOfToTargetDir = CursorUtil.a(_cursor, "toTargetDir");
                    final int _cursorIndexOfUri = CursorUtil.a(_cursor, "uri");
                    final int _cursorIndexOfTime = CursorUtil.a(_cursor, "time");
                    // The list is presized from getCount so it holds every row without growing; an
                    // empty table yields an empty list, never null.
                    final List<DownloadInfo> _result = new ArrayList<DownloadInfo>(_cursor.getCount());
                    // moveToNext starts before the first row, so the loop visits each row exactly
                    // once and stops when it returns false.
                    while (_cursor.moveToNext()) {
                        final DownloadInfo _item;
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final String _tmpFileName;
                        // getString returns null for a NULL column, so the nullable fields
                        // round-trip from the bindNull branches in the insertion adapter.
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final String _tmpUrl;
                        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        final String _tmpSMd5;
                        _tmpSMd5 = _cursor.getString(_cursorIndexOfSMd5);
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final long _tmpTotalLenght;
                        _tmpTotalLenght = _cursor.getLong(_cursorIndexOfTotalLenght);
                        final boolean _tmpDownFinish;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDownFinish);
                        // Any nonzero stored value reads as true, so both 1 and 2 give true and
                        // only 0 gives false.
                        _tmpDownFinish = _tmp != 0;
                        final boolean _tmpToTargetDir;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfToTargetDir);
                        _tmpToTargetDir = _tmp_1 != 0;
                        final String _tmpUri;
                        _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        final String _tmpTime;
                        _tmpTime = _cursor.getString(_cursorIndexOfTime);
                        // The eleven values are passed by position, so their order must track the
                        // DownloadInfo constructor's parameter order exactly.
                        _item = new DownloadInfo(_tmpId,_tmpFileName,_tmpUrl,_tmpFilePath,_tmpSMd5,_tmpTitle,_tmpTotalLenght,_tmpDownFinish,_tmpToTargetDir,_tmpUri,_tmpTime);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.h();
                }
            }
        }, p1);
    }

    @Override
    public Object getRange(int start, int end, Continuation<? super List<DownloadInfo>> p2) {
        // SQLite reads LIMIT a, b as offset a and then count b. So start is the number of rows
        // skipped and end is the number of rows returned: start 20 with end 10 yields the 21st
        // through 30th rows in time-descending order, not rows 20 to 30.
        final String _sql = "SELECT `downInfos`.`id` AS `id`, `downInfos`.`fileName` AS `fileName`, `downInfos`.`url` AS `url`, `downInfos`.`filePath` AS `filePath`, `downInfos`.`sMd5` AS `sMd5`, `downInfos`.`title` AS `title`, `downInfos`.`totalLenght` AS `totalLenght`, `downInfos`.`downFinish` AS `downFinish`, `downInfos`.`toTargetDir` AS `toTargetDir`, `downInfos`.`uri` AS `uri`, `downInfos`.`time` AS `time` FROM downInfos ORDER BY time DESC LIMIT ?, ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.f(_sql, 2);
        // Both values are bound when getRange is called, before the Callable runs, so the query
        // uses start and end as they were at call time.
        _statement.bindLong(1, start);
        _statement.bindLong(2, end);
        return CoroutinesRoom.a(db, false, new Callable<List<DownloadInfo>>() {
            @Override
            public List<DownloadInfo> call() throws Exception {
                final Cursor _cursor = DBUtil.a(db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.a(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.a(_cursor, "fileName");
                    final int _cursorIndexOfUrl = CursorUtil.a(_cursor, "url");
                    final int _cursorIndexOfFilePath = CursorUtil.a(_cursor, "filePath");
                    final int _cursorIndexOfSMd5 = CursorUtil.a(_cursor, "sMd5");
                    final int _cursorIndexOfTitle = CursorUtil.a(_cursor, "title");
                    final int _cursorIndexOfTotalLenght = CursorUtil.a(_cursor, "totalLenght");
                    final int _cursorIndexOfDownFinish = CursorUtil.a(_cursor, "downFinish");
                    final int _cursorIndexOfToTargetDir = CursorUtil.a(_cursor, "toTargetDir");
                    final int _cursorIndexOfUri = CursorUtil.a(_cursor, "uri");
                    final int _cursorIndexOfTime = CursorUtil.a(_cursor, "time");
                    final List<DownloadInfo> _result = new ArrayList<DownloadInfo>(_cursor.getCount());
                    // If fewer than end rows remain after skipping start, the list is shorter; a
                    // start past the last row gives an empty list.
                    while (_cursor.moveToNext()) {
                        final DownloadInfo _item;
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final String _tmpUrl;
                        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        final String _tmpSMd5;
                        _tmpSMd5 = _cursor.getString(_cursorIndexOfSMd5);
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final long _tmpTotalLenght;
                        _tmpTotalLenght = _cursor.getLong(_cursorIndexOfTotalLenght);
                        final boolean _tmpDownFinish;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDownFinish);
                        _tmpDownFinish = _tmp != 0;
                        final boolean _tmpToTargetDir;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfToTargetDir);
                        _tmpToTargetDir = _tmp_1 != 0;
                        final String _tmpUri;
                        _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        final String _tmpTime;
                        _tmpTime = _cursor.getString(_cursorIndexOfTime);
                        _item = new DownloadInfo(_tmpId,_tmpFileName,_tmpUrl,_tmpFilePath,_tmpSMd5,_tmpTitle,_tmpTotalLenght,_tmpDownFinish,_tmpToTargetDir,_tmpUri,_tmpTime);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.h();
                }
            }
        }, p2);
    }

    @Override
    public Object findByUrl(final String url, Continuation<? super DownloadInfo> p1) {
        // Because of LIMIT 1, when several rows share a url only one is returned, and no ORDER BY
        // decides which one.
        final String _sql = "SELECT `downInfos`.`id` AS `id`, `downInfos`.`fileName` AS `fileName`, `downInfos`.`url` AS `url`, `downInfos`.`filePath` AS `filePath`, `downInfos`.`sMd5` AS `sMd5`, `downInfos`.`title` AS `title`, `downInfos`.`totalLenght` AS `totalLenght`, `downInfos`.`downFinish` AS `downFinish`, `downInfos`.`toTargetDir` AS `toTargetDir`, `downInfos`.`uri` AS `uri`, `downInfos`.`time` AS `time` FROM downInfos WHERE url=? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.f(_sql, 1);
        int _argIndex = 1;
        // A null url is bound as NULL; in SQL, url=NULL is never true, so that lookup matches no
        // row and the result is null.
        if (url == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, url);
        }
        return CoroutinesRoom.a(db, false, new Callable<DownloadInfo>() {
            @Override
            public DownloadInfo call() throws Exception {
                final Cursor _cursor = DBUtil.a(db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.a(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.a(_cursor, "fileName");
                    final int _cursorIndexOfUrl = CursorUtil.a(_cursor, "url");
                    final int _cursorIndexOfFilePath = CursorUtil.a(_cursor, "filePath");
                    final int _cursorIndexOfSMd5 = CursorUtil.a(_cursor, "sMd5");
                    final int _cursorIndexOfTitle = CursorUtil.a(_cursor, "title");
                    final int _cursorIndexOfTotalLenght = CursorUtil.a(_cursor, "totalLenght");
                    final int _cursorIndexOfDownFinish = CursorUtil.a(_cursor, "downFinish");
                    final int _cursorIndexOfToTargetDir = CursorUtil.a(_cursor, "toTargetDir");
                    final int _cursorIndexOfUri = CursorUtil.a(_cursor, "uri");
                    final int _cursorIndexOfTime = CursorUtil.a(_cursor, "time");
                    final DownloadInfo _result;
                    // moveToFirst returns false on an empty result, which is how an unmatched url
                    // becomes a null result instead of an exception.
                    if (_cursor.moveToFirst()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final String _tmpUrl;
                        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        final String _tmpSMd5;
                        _tmpSMd5 = _cursor.getString(_cursorIndexOfSMd5);
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final long _tmpTotalLenght;
                        _tmpTotalLenght = _cursor.getLong(_cursorIndexOfTotalLenght);
                        final boolean _tmpDownFinish;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDownFinish);
                        _tmpDownFinish = _tmp != 0;
                        final boolean _tmpToTargetDir;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfToTargetDir);
                        _tmpToTargetDir = _tmp_1 != 0;
                        final String _tmpUri;
                        _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        final String _tmpTime;
                        _tmpTime = _cursor.getString(_cursorIndexOfTime);
                        // The same column-to-constructor mapping as in getAll, applied to the
                        // first row only.
                        _result = new DownloadInfo(_tmpId,_tmpFileName,_tmpUrl,_tmpFilePath,_tmpSMd5,_tmpTitle,_tmpTotalLenght,_tmpDownFinish,_tmpToTargetDir,_tmpUri,_tmpTime);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.h();
                }
            }
        }, p1);
    }
}
