/*
 * Stand-in for the print cloud, served on this machine by okhttp's MockWebServer on a free port.
 * It claims the link codes it was told to accept for new tokens, lists the targets registered for
 * each org, and keeps the support logs uploaded to it. Every org endpoint wants a token that it
 * issued for that org.
 */
package com.garvomex.android.stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.Closeable
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class PrintCloudStub : Dispatcher(), Closeable {
    companion object {
        private const val GATEWAY = "/print-client/secure/printclient-gateway"
        private val ORG_ENDPOINT = Regex("/org/([^/]+)/(.+)")
    }

    private val server = MockWebServer()
    private val orgOfCode = ConcurrentHashMap<String, String>()
    private val orgOfToken = ConcurrentHashMap<String, String>()
    private val targetsOfOrg = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()

    /** The support logs uploaded, oldest first. */
    val logs = CopyOnWriteArrayList<String>()

    /** The base URL that the device is linked with. */
    val url: String

    init {
        server.dispatcher = this
        server.start()
        url = server.url("/").toString().trimEnd('/')
    }

    fun acceptCode(code: String, orgId: String) {
        orgOfCode[code] = orgId
    }

    /** Registers a target for the org; an edge node's fingerprint is made from its certificate. */
    fun addTarget(orgId: String, id: String, addresses: List<String>, nodeType: String, certificate: X509Certificate? = null) {
        val spoolerCert = certificate?.let {
            mapOf("fingerprint" to Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(it.encoded)),
                "algorithm" to "SHA-256")
        }
        targetsOfOrg.getOrPut(orgId) { CopyOnWriteArrayList() } +=
            mapOf("id" to id, "addresses" to addresses, "nodeType" to nodeType, "spoolerCert" to spoolerCert)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val endpoint = request.path.orEmpty().removePrefix(GATEWAY)
        if (request.method != "POST" || !request.path.orEmpty().startsWith(GATEWAY)) {
            return MockResponse().setResponseCode(404)
        }
        if (endpoint == "/claim-printclient-token/v2") {
            val orgId = orgOfCode[bearer] ?: return MockResponse().setResponseCode(401)
            val token = UUID.randomUUID().toString()
            orgOfToken[token] = orgId
            return json(mapOf("token" to token, "orgId" to orgId))
        }
        val (orgId, action) = ORG_ENDPOINT.matchEntire(endpoint)?.destructured ?: return MockResponse().setResponseCode(404)
        if (bearer == null || orgOfToken[bearer] != orgId) {
            return MockResponse().setResponseCode(401)
        }
        return when (action) {
            "get-edgenodes-for-printing/v3" -> json(mapOf("targets" to targetsOfOrg[orgId].orEmpty()))
            "upload-support-logs/v1" -> {
                logs += JsonParser.parseString(request.body.readUtf8()).asJsonObject["logs"].asString
                MockResponse()
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

    override fun close() = server.shutdown()
}
