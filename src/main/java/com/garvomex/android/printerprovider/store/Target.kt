package com.garvomex.android.printerprovider.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A node that print jobs can be sent to, as cached from the cloud: a CLOUDNODE or an EDGENODE.
 * An edge node's certificate is pinned by its fingerprint and the digest algorithm.
 */
@Entity(tableName = "targets")
data class Target(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "target_addresses") val targetAddresses: List<String>,
    @ColumnInfo(name = "node_type") val nodeType: String,
    @ColumnInfo(name = "cert_fingerprint", typeAffinity = ColumnInfo.BLOB) val certFingerprint: ByteArray?,
    @ColumnInfo(name = "cert_algorithm") val certAlgorithm: String?,
)
