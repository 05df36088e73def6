/*
 * Checks CloudHttpClient against a MockWebServer, which BaseUrlStore points the client at before
 * each test. An unreadable or refused target list must yield null rather than throw. A response
 * must be closed so that its connection returns to OkHttp's idle pool.
 */
package com.garvomex.android.printerprovider.httpclient

import com.garvomex.android.PrintClientTest
import com.garvomex.android.printerprovider.store.BaseUrlStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** The cloud here is a bare server that gives each reply the test queues, to any path. */
class CloudHttpClientTest : PrintClientTest() {
    private val server = MockWebServer()

    @Before
    fun pointAtServer() = BaseUrlStore().set(context, server.url("/").toString().trimEnd('/'))

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun anUnreadableTargetListGivesNoTargets() {
        val badFingerprint = """{"targets": [{"id": "edge-1", "addresses": ["https://localhost:1"],
            "nodeType": "EDGENODE", "spoolerCert": {"fingerprint": "not base64!", "algorithm": "SHA-256"}}]}"""
        // An empty body, HTML, and JSON whose fingerprint is not Base64 must each give null; the
        // body serves as the assertion message, so a failure names its case.
        for (body in listOf("", "<html>busy</html>", badFingerprint)) {
            server.enqueue(MockResponse().setBody(body))

            assertNull(body, runBlocking { CloudHttpClient().getNewTargets(context) })
        }
    }

    @Test
    fun aRefusedTargetFetchAndALogUploadGiveTheirConnectionBack() {
        // Replies are served in queue order: the 500 goes to the fetch and the empty JSON to the
        // upload.
        server.enqueue(MockResponse().setResponseCode(500).setBody("busy"))
        server.enqueue(MockResponse().setBody("{}"))

        val fetch = CloudHttpClient()
        assertNull(runBlocking { fetch.getNewTargets(context) })
        // One idle connection shows the refused response was closed; an unclosed body keeps its
        // connection in use.
        assertEquals(1, fetch.httpClient.connectionPool.idleConnectionCount())
        val upload = CloudHttpClient()
        runBlocking { upload.uploadPrintSessionLog(context, "a failed job") }
        assertEquals(1, upload.httpClient.connectionPool.idleConnectionCount())
    }
}
