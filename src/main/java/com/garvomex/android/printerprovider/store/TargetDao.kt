/*
 * Declares Room's queries on the targets table: plain inserts that abort on a duplicate id,
 * deletes and updates matched by primary key, and reads or clears by node_type, matching the exact
 * strings CLOUDNODE and EDGENODE.
 */
package com.garvomex.android.printerprovider.store

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TargetDao {
    @Insert
    fun addTargets(target: List<Target>)

    @Insert
    fun insertTarget(target: Target)

    @Delete
    fun deleteTarget(target: Target)

    @Update
    fun updateTarget(target: Target)

    @Query("DELETE from targets")
    fun clearAllTargets()

    @Query("DELETE from targets where node_type == \"CLOUDNODE\"")
    fun clearCloudNodes()

    @Query("SELECT * FROM targets WHERE node_type=\"EDGENODE\"")
    fun getEdgenodesAsync(): List<Target>

    @Query("SELECT * FROM targets WHERE node_type=\"CLOUDNODE\"")
    fun getCloudnodesAsync(): List<Target>
}
