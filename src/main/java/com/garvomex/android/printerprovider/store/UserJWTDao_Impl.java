/*
 * Runs the user_jwt queries against the store's database. setUserJWT and deleteUserJWT each wrap
 * one statement in a transaction, and getUser maps the first row back to a UserJWT. The insert
 * adapter and the shared delete statement are built once in the constructor and reused by every
 * call.
 */
package com.garvomex.android.printerprovider.store;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the user_jwt table. Every user is stored under the same id, so setUserJWT replaces
 * the linked user.
 */
public final class UserJWTDao_Impl implements UserJWTDao {
  private final RoomDatabase __db;

  /**
   * Binds token, org and id in that order, matching the three placeholders.
   */
  private final EntityInsertionAdapter<UserJWT> __insertionAdapterOfUserJWT;

  /**
   * One compiled DELETE reused across calls; acquire hands it out and release takes it back.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUserJWT;

  public UserJWTDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserJWT = new EntityInsertionAdapter<UserJWT>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a second user with the same id overwrite the first instead of failing
        // on the primary key.
        return "INSERT OR REPLACE INTO `user_jwt` (`user_jwt`,`org_id`,`id`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserJWT value) {
        if (value.getUserJwt() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserJwt());
        }
        if (value.getOrgId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOrgId());
        }
        // 0 unless the caller changed id.
        stmt.bindLong(3, value.getId());
      }
    };
    this.__preparedStmtOfDeleteUserJWT = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user_jwt";
        return _query;
      }
    };
  }

  @Override
  public void setUserJWT(final UserJWT user) {
    // Room forbids this blocking call inside a suspending transaction and throws there.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserJWT.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUserJWT() {
    __db.assertNotSuspendingTransaction();
    // Released in finally, so the statement goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserJWT.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUserJWT.release(_stmt);
    }
  }

  @Override
  public UserJWT getUser() {
    final String _sql = "SELECT * FROM user_jwt LIMIT 1";
    // No bind arguments; the pooled query is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false: the cursor is read directly, not copied first.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "user_jwt");
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "org_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final UserJWT _result;
      // An empty table gives null, which getUser returns as is.
      if(_cursor.moveToFirst()) {
        final String _tmpUserJwt;
        if (_cursor.isNull(_cursorIndexOfUserJwt)) {
          _tmpUserJwt = null;
        } else {
          _tmpUserJwt = _cursor.getString(_cursorIndexOfUserJwt);
        }
        final String _tmpOrgId;
        if (_cursor.isNull(_cursorIndexOfOrgId)) {
          _tmpOrgId = null;
        } else {
          _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
        }
        // id is not a constructor parameter, so it is set after the object is built.
        _result = new UserJWT(_tmpUserJwt,_tmpOrgId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
