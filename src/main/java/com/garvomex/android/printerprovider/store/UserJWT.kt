package com.garvomex.android.printerprovider.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The user that the device is linked to: the token claimed from the print cloud and its org.
 */
@Entity(tableName = "user_jwt")
data class UserJWT(
    @ColumnInfo(name = "user_jwt") val userJwt: String,
    @ColumnInfo(name = "org_id") val orgId: String,
) {
    // A device is linked to one user, so every user is stored under the same key
    @PrimaryKey
    var id: Int = 0
}
