/*
 * Implements the Room DAO for the `targets` table, whose rows hold an id, a list of addresses, a
 * node type, a certificate fingerprint blob and an algorithm name. The constructor builds the
 * insert, delete and update adapters and two shared DELETE statements once, and every write method
 * reuses them. Each write runs in the same order: it asserts no suspending transaction is open,
 * begins a transaction, marks it successful only if the statement did not throw, and ends it in
 * finally, which commits or rolls back. The two read methods select rows by node type and map each
 * cursor row into a Target. Both directions convert the address list through the same
 * TargetTypeConverter.
 */
package com.garvomex.android.printerprovider.store;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TargetDao_Impl implements TargetDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Target> __insertionAdapterOfTarget;

  /**
   * One converter instance serves all paths: it turns the address list into a single string when
   * binding and turns it back into a list when reading.
   */
  private final TargetTypeConverter __targetTypeConverter = new TargetTypeConverter();

  private final EntityDeletionOrUpdateAdapter<Target> __deletionAdapterOfTarget;

  private final EntityDeletionOrUpdateAdapter<Target> __updateAdapterOfTarget;

  /**
   * A SharedSQLiteStatement compiles its SQL once and hands the statement out with acquire;
   * release must be called so the next caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAllTargets;

  private final SharedSQLiteStatement __preparedStmtOfClearCloudNodes;

  public TargetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTarget = new EntityInsertionAdapter<Target>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT a constraint conflict cancels the statement and throws, and this DAO's
        // transaction then rolls back.
        return "INSERT OR ABORT INTO `targets` (`id`,`target_addresses`,`node_type`,`cert_fingerprint`,`cert_algorithm`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Target value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        // The address list is stored as one string made by the converter; a null result from the
        // converter is stored as NULL.
        final String _tmp = __targetTypeConverter.stringListToString(value.getTargetAddresses());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getNodeType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNodeType());
        }
        if (value.getCertFingerprint() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.getCertFingerprint());
        }
        if (value.getCertAlgorithm() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCertAlgorithm());
        }
      }
    };
    this.__deletionAdapterOfTarget = new EntityDeletionOrUpdateAdapter<Target>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone. A Target with a null id binds NULL, and `id = NULL` never
        // matches in SQL, so nothing is deleted.
        return "DELETE FROM `targets` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Target value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTarget = new EntityDeletionOrUpdateAdapter<Target>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice: placeholder 1 sets it and placeholder 6 selects the row. With the
        // same value in both, the row is rewritten in place, and a Target whose id is not stored
        // changes no rows.
        return "UPDATE OR ABORT `targets` SET `id` = ?,`target_addresses` = ?,`node_type` = ?,`cert_fingerprint` = ?,`cert_algorithm` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Target value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final String _tmp = __targetTypeConverter.stringListToString(value.getTargetAddresses());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getNodeType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNodeType());
        }
        if (value.getCertFingerprint() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.getCertFingerprint());
        }
        if (value.getCertAlgorithm() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCertAlgorithm());
        }
        // Placeholder 6 is the WHERE id, bound from the same getter as placeholder 1.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearAllTargets = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from targets";
        return _query;
      }
    };
    this.__preparedStmtOfClearCloudNodes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // In SQLite a double-quoted word that names no column falls back to a string literal, so
        // this compares node_type with the text CLOUDNODE.
        final String _query = "DELETE from targets where node_type == \"CLOUDNODE\"";
        return _query;
      }
    };
  }

  @Override
  public void addTargets(final List<Target> target) {
    // The whole list is inserted in one transaction, so one failing element also rolls back the
    // rows inserted before it; an empty list commits with no change.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTarget.insert(target);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertTarget(final Target target) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTarget.insert(target);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTarget(final Target target) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the row with this id is removed; the count of affected rows is discarded.
      __deletionAdapterOfTarget.handle(target);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTarget(final Target target) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTarget.handle(target);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAllTargets() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction starts and released in finally after it ends,
    // so it goes back for reuse even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllTargets.acquire();
    __db.beginTransaction();
    try {
      // The number of deleted rows is ignored; the method returns nothing either way.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllTargets.release(_stmt);
    }
  }

  @Override
  public void clearCloudNodes() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearCloudNodes.acquire();
    __db.beginTransaction();
    try {
      // This removes only rows whose node_type is CLOUDNODE; EDGENODE rows and rows of other types
      // stay.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearCloudNodes.release(_stmt);
    }
  }

  @Override
  public List<Target> getEdgenodesAsync() {
    // The query has no placeholders, so the statement is acquired with 0 bind arguments.
    final String _sql = "SELECT * FROM targets WHERE node_type=\"EDGENODE\"";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop; a missing column throws here rather
      // than on each row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTargetAddresses = CursorUtil.getColumnIndexOrThrow(_cursor, "target_addresses");
      final int _cursorIndexOfNodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "node_type");
      final int _cursorIndexOfCertFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "cert_fingerprint");
      final int _cursorIndexOfCertAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "cert_algorithm");
      // The list is sized to the row count, so no matching rows gives an empty list, never null.
      final List<Target> _result = new ArrayList<Target>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Target _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final List<String> _tmpTargetAddresses;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTargetAddresses)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTargetAddresses);
        }
        // A NULL addresses column is passed to the converter as null, and whatever it returns
        // becomes the Target's list.
        _tmpTargetAddresses = __targetTypeConverter.stringToStringList(_tmp);
        final String _tmpNodeType;
        if (_cursor.isNull(_cursorIndexOfNodeType)) {
          _tmpNodeType = null;
        } else {
          _tmpNodeType = _cursor.getString(_cursorIndexOfNodeType);
        }
        final byte[] _tmpCertFingerprint;
        if (_cursor.isNull(_cursorIndexOfCertFingerprint)) {
          _tmpCertFingerprint = null;
        } else {
          _tmpCertFingerprint = _cursor.getBlob(_cursorIndexOfCertFingerprint);
        }
        final String _tmpCertAlgorithm;
        if (_cursor.isNull(_cursorIndexOfCertAlgorithm)) {
          _tmpCertAlgorithm = null;
        } else {
          _tmpCertAlgorithm = _cursor.getString(_cursorIndexOfCertAlgorithm);
        }
        // The constructor arguments follow the column order: id, addresses, node type,
        // fingerprint, algorithm.
        _item = new Target(_tmpId,_tmpTargetAddresses,_tmpNodeType,_tmpCertFingerprint,_tmpCertAlgorithm);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Target> getCloudnodesAsync() {
    // The same mapping as getEdgenodesAsync, except that it selects the rows whose node_type is
    // CLOUDNODE.
    final String _sql = "SELECT * FROM targets WHERE node_type=\"CLOUDNODE\"";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTargetAddresses = CursorUtil.getColumnIndexOrThrow(_cursor, "target_addresses");
      final int _cursorIndexOfNodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "node_type");
      final int _cursorIndexOfCertFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "cert_fingerprint");
      final int _cursorIndexOfCertAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "cert_algorithm");
      final List<Target> _result = new ArrayList<Target>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Target _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final List<String> _tmpTargetAddresses;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTargetAddresses)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTargetAddresses);
        }
        _tmpTargetAddresses = __targetTypeConverter.stringToStringList(_tmp);
        final String _tmpNodeType;
        if (_cursor.isNull(_cursorIndexOfNodeType)) {
          _tmpNodeType = null;
        } else {
          _tmpNodeType = _cursor.getString(_cursorIndexOfNodeType);
        }
        final byte[] _tmpCertFingerprint;
        if (_cursor.isNull(_cursorIndexOfCertFingerprint)) {
          _tmpCertFingerprint = null;
        } else {
          _tmpCertFingerprint = _cursor.getBlob(_cursorIndexOfCertFingerprint);
        }
        final String _tmpCertAlgorithm;
        if (_cursor.isNull(_cursorIndexOfCertAlgorithm)) {
          _tmpCertAlgorithm = null;
        } else {
          _tmpCertAlgorithm = _cursor.getString(_cursorIndexOfCertAlgorithm);
        }
        _item = new Target(_tmpId,_tmpTargetAddresses,_tmpNodeType,_tmpCertFingerprint,_tmpCertAlgorithm);
        _result.add(_item);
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
