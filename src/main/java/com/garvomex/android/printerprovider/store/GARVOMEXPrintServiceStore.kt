/*
 * Declares the Room database over the targets and user_jwt tables, with list columns converted by
 * TargetTypeConverter, and hands out one shared instance per process through getInstance.
 */
package com.garvomex.android.printerprovider.store

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The print client's local store: the cached targets and the linked user. Room finds the
 * checked-in GARVOMEXPrintServiceStore_Impl by name.
 */
@Database(entities = [Target::class, UserJWT::class], version = 1, exportSchema = false)
@TypeConverters(TargetTypeConverter::class)
abstract class GARVOMEXPrintServiceStore : RoomDatabase() {
    abstract fun targetDao(): TargetDao
    abstract fun userJWTDao(): UserJWTDao

    companion object {
        private const val DATABASE_NAME = "garvomex_print_service_store"

        @Volatile
        private var instance: GARVOMEXPrintServiceStore? = null

        /**
         * Double-checked: the volatile read skips the lock once the database is built, and the
         * second check inside the lock keeps two racing callers from building two instances.
         */
        fun getInstance(context: Context): GARVOMEXPrintServiceStore {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext,
                    GARVOMEXPrintServiceStore::class.java, DATABASE_NAME).build().also { instance = it }
            }
        }
    }
}
