/*
 * Builds the SQLite side of the store for Room. createOpenHelper gives Room a delegate that
 * creates, drops, opens and validates the two tables, while targetDao and userJWTDao build the DAO
 * objects that run the queries, once each. On opening, Room compares the identity hash saved in
 * room_master_table with the one passed here, and onValidateSchema compares each table with the
 * columns the entities expect. No migrations or auto-migrations are defined here, so version 1 is
 * the only schema declared.
 */
package com.garvomex.android.printerprovider.store;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database for the targets and user_jwt tables, at schema version 1. Room.databaseBuilder
 * finds this class by name; each DAO is created once, on first use.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GARVOMEXPrintServiceStore_Impl extends GARVOMEXPrintServiceStore {
  // Built on the first targetDao call and reused after; volatile so a DAO built on one thread is
  // seen fully built by others.
  private volatile TargetDao _targetDao;

  private volatile UserJWTDao _userJWTDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1 here must match the @Database version; the two strings after the delegate are the
    // identity hash and the legacy hash that Room checks against room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types and NOT NULL flags follow the Target entity: the address list is stored as
        // TEXT through the type converter, and only the fingerprint and algorithm may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `targets` (`id` TEXT NOT NULL, `target_addresses` TEXT NOT NULL, `node_type` TEXT NOT NULL, `cert_fingerprint` BLOB, `cert_algorithm` TEXT, PRIMARY KEY(`id`))");
        // id is the sole primary key, so with the DAO's INSERT OR REPLACE the table keeps one row
        // per id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_jwt` (`user_jwt` TEXT NOT NULL, `org_id` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the identity hash passed to RoomOpenHelper below, or Room refuses
        // the file on a later open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd2a3a7b544797ed5c865596d9f0457f0')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Room calls this on a destructive migration; after the drops, any registered callbacks
        // hear onDestructiveMigration, and mCallbacks is null when the builder added none.
        db.execSQL("DROP TABLE IF EXISTS `targets`");
        db.execSQL("DROP TABLE IF EXISTS `user_jwt`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the file is first created, after createAllTables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Keeps the open database for Room's own use and starts tracking table changes on it
        // before any app callback runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Before a migration, Room's FTS sync triggers are dropped; this schema declares no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is needed after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // The expected targets schema; in each Column the boolean is NOT NULL and the number is
        // the column's place in the primary key, 1 for id and 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsTargets = new HashMap<String, TableInfo.Column>(5);
        _columnsTargets.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("target_addresses", new TableInfo.Column("target_addresses", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("node_type", new TableInfo.Column("node_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("cert_fingerprint", new TableInfo.Column("cert_fingerprint", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("cert_algorithm", new TableInfo.Column("cert_algorithm", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTargets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTargets = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTargets = new TableInfo("targets", _columnsTargets, _foreignKeysTargets, _indicesTargets);
        final TableInfo _existingTargets = TableInfo.read(db, "targets");
        // TableInfo equality compares columns, foreign keys and indices, so any difference, such
        // as a nullable id or a missing column, fails validation with both versions in the
        // message.
        if (!_infoTargets.equals(_existingTargets)) {
          return new RoomOpenHelper.ValidationResult(false, "targets(com.garvomex.android.printerprovider.store.Target).\n"
                  + " Expected:\n" + _infoTargets + "\n"
                  + " Found:\n" + _existingTargets);
        }
        // The same check for user_jwt: id is the primary key, and the token and org columns are
        // NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsUserJwt = new HashMap<String, TableInfo.Column>(3);
        _columnsUserJwt.put("user_jwt", new TableInfo.Column("user_jwt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserJwt.put("org_id", new TableInfo.Column("org_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserJwt.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserJwt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserJwt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserJwt = new TableInfo("user_jwt", _columnsUserJwt, _foreignKeysUserJwt, _indicesUserJwt);
        final TableInfo _existingUserJwt = TableInfo.read(db, "user_jwt");
        if (!_infoUserJwt.equals(_existingUserJwt)) {
          return new RoomOpenHelper.ValidationResult(false, "user_jwt(com.garvomex.android.printerprovider.store.UserJWT).\n"
                  + " Expected:\n" + _infoUserJwt + "\n"
                  + " Found:\n" + _existingUserJwt);
        }
        // Both tables matched what the entities expect.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d2a3a7b544797ed5c865596d9f0457f0", "4f25c1a3fd3b0ab3e23a2ca0e9e3d6a4");
    // The helper opens the file named in the builder only when a database is first asked for, so
    // creation and validation happen on first use.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so only the two real tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "targets","user_jwt");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, as Room's other blocking calls do.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so both tables empty together or neither does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `targets`");
      _db.execSQL("DELETE FROM `user_jwt`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main file
      // and VACUUM then shrinks it; VACUUM can't run inside a transaction, hence the check for an
      // outer one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room checks this map against the converters given to the builder; UserJWTDao_Impl's list is
    // empty.
    _typeConvertersMap.put(TargetDao.class, TargetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserJWTDao.class, UserJWTDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // No auto-migration specs are declared, so the set stays empty.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public TargetDao targetDao() {
    // Double-checked: once set, the volatile field is read without a lock, and the second check
    // under the lock keeps two threads from building two DAOs.
    if (_targetDao != null) {
      return _targetDao;
    } else {
      synchronized(this) {
        if(_targetDao == null) {
          _targetDao = new TargetDao_Impl(this);
        }
        return _targetDao;
      }
    }
  }

  @Override
  public UserJWTDao userJWTDao() {
    // Same double-checked build as targetDao.
    if (_userJWTDao != null) {
      return _userJWTDao;
    } else {
      synchronized(this) {
        if(_userJWTDao == null) {
          _userJWTDao = new UserJWTDao_Impl(this);
        }
        return _userJWTDao;
      }
    }
  }
}
