/*
 * Pings a stub edge node over HTTPS with LocalHttpClient pinned to a SHA-256 fingerprint.
 * pingTarget must return true only when the certificate's digest matches and the node reports an
 * rpcPrintVersion of at least 1.
 */
package com.garvomex.android.printerprovider.httpclient

import com.garvomex.android.PrintClientTest
import com.garvomex.android.stubs.PrintNodeStub
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalHttpClientTest : PrintClientTest() {
    /**
     * Digest of the certificate's DER encoding, the same bytes the cloud stub publishes in Base64.
     */
    private fun fingerprintOf(edge: PrintNodeStub) = MessageDigest.getInstance("SHA-256").digest(edge.certificate!!.encoded)

    private fun ping(edge: PrintNodeStub, fingerprint: ByteArray) =
        runBlocking { LocalHttpClient(EdgeMeshCert(fingerprint, "SHA-256")).pingTarget(context, edge.address) }

    @Test
    fun aCertificateThatDoesNotMatchThePinnedFingerprintIsRefused() {
        PrintNodeStub(edgeNode = true).use { edge ->
            assertTrue(ping(edge, fingerprintOf(edge)))
            // The reversed digest keeps its length but changes its bytes, so only the comparison
            // can refuse it.
            assertFalse(ping(edge, fingerprintOf(edge).reversedArray()))
        }
    }

    @Test
    fun anRpcPrintVersionBelowOneIsNoTarget() {
        // The fingerprint matches here, so the version alone decides the refusal.
        PrintNodeStub(edgeNode = true, rpcPrintVersion = "0.9").use { edge ->
            assertFalse(ping(edge, fingerprintOf(edge)))
        }
    }
}
