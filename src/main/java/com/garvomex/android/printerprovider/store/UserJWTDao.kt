/*
 * Room DAO for the linked user: getUser reads one row or null, and deleteUserJWT empties the
 * table.
 */
package com.garvomex.android.printerprovider.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserJWTDao {
    /** Replaces the linked user, if any. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setUserJWT(user: UserJWT)

    @Query("SELECT * FROM user_jwt LIMIT 1")
    fun getUser(): UserJWT?

    @Query("DELETE FROM user_jwt")
    fun deleteUserJWT()
}
