/*
 * Exercises targetDao and userJWTDao through offMain. Targets must come back with their addresses,
 * fingerprint and algorithm, and clearing cloud nodes must leave edge nodes in place. Inserting an
 * id that is already stored must throw, while updating it replaces the row. Setting a user twice
 * keeps only the last one.
 */
package com.garvomex.android.printerprovider.store

import android.database.sqlite.SQLiteConstraintException
import com.garvomex.android.PrintClientTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GARVOMEXPrintServiceStoreTest : PrintClientTest() {
    /**
     * The second address holds a comma, so the round trip shows that a stored address list does
     * not split on it.
     */
    private val edge = Target("edge-1", listOf("https://edge-1.local:9443", "https://edge,1.local"), "EDGENODE",
        byteArrayOf(1, 2, 3), "SHA-256")
    /**
     * A cloud node has no fingerprint or algorithm, so both nulls must survive storage.
     */
    private val cloudNode = Target("cloud-1", listOf("https://cloud.local/print"), "CLOUDNODE", null, null)

    @Test
    fun targetsComeBackAsStoredAndClearCloudNodesLeavesEdgeNodes() {
        offMain { targetDao().addTargets(listOf(edge, cloudNode)) }

        val stored = offMain { targetDao().getEdgenodesAsync() }.single()
        assertEquals(edge.targetAddresses, stored.targetAddresses)
        // Arrays are compared by content here because a data class compares ByteArray fields by
        // reference; the cloud node can be compared whole since its fingerprint is null.
        assertArrayEquals(edge.certFingerprint, stored.certFingerprint)
        assertEquals("SHA-256", stored.certAlgorithm)
        assertEquals(listOf(cloudNode), offMain { targetDao().getCloudnodesAsync() })

        offMain { targetDao().clearCloudNodes() }

        assertEquals(emptyList<Target>(), offMain { targetDao().getCloudnodesAsync() })
        assertEquals(listOf("edge-1"), offMain { targetDao().getEdgenodesAsync() }.map { it.id })
    }

    @Test
    fun insertingAStoredIdThrowsAndUpdateReplacesTheTarget() {
        offMain { targetDao().insertTarget(edge) }
        val moved = edge.copy(targetAddresses = listOf("https://edge-1b.local:9443"))

        // A second insert with the same id fails on the constraint instead of replacing the stored
        // row.
        assertThrows(SQLiteConstraintException::class.java) { offMain { targetDao().insertTarget(moved) } }
        offMain { targetDao().updateTarget(moved) }

        assertEquals(moved.targetAddresses, offMain { targetDao().getEdgenodesAsync() }.single().targetAddresses)
    }

    @Test
    fun setUserJWTTwiceLeavesTheLastUser() {
        offMain { userJWTDao().setUserJWT(UserJWT("token-1", "org-1")) }
        offMain { userJWTDao().setUserJWT(UserJWT("token-2", "org-2")) }

        assertEquals(UserJWT("token-2", "org-2"), offMain { userJWTDao().getUser() })
    }
}
