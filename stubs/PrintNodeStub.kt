/*
 * Stand-in for a print node, served on this machine by okhttp's MockWebServer on a free port. An
 * edge node serves HTTPS with its own self-signed certificate and answers GET {address}/status
 * with its rpcPrintVersion; a cloud node serves plain HTTP. Either keeps each job POSTed to its
 * address, and answers it with jobStatus after jobDelayMillis.
 */
package com.garvomex.android.stubs

import java.io.Closeable
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class PrintNodeStub(edgeNode: Boolean, private val rpcPrintVersion: String = "1.0") : Dispatcher(), Closeable {
    /** A job as the node received it: its form fields, the document's bytes and the request id. */
    class Job(val fields: Map<String, String>, val document: ByteArray, val requestId: String?)

    private val server = MockWebServer()

    /** The edge node's own certificate; null for a cloud node. */
    val certificate: X509Certificate?
    val address: String
    val jobs = CopyOnWriteArrayList<Job>()

    @Volatile
    var jobStatus = 200

    @Volatile
    var jobDelayMillis = 0L

    init {
        val held = if (edgeNode) HeldCertificate.Builder().addSubjectAlternativeName("localhost").build() else null
        certificate = held?.certificate
        held?.let { server.useHttps(HandshakeCertificates.Builder().heldCertificate(it).build().sslSocketFactory(), false) }
        server.dispatcher = this
        server.start()
        address = server.url("/").toString().trimEnd('/')
    }

    override fun dispatch(request: RecordedRequest): MockResponse = when {
        certificate != null && request.method == "GET" && request.path == "/status" ->
            MockResponse().setBody("{\"rpcPrintVersion\": $rpcPrintVersion}")
        request.method == "POST" && request.path == "/" -> {
            jobs += readJob(request)
            MockResponse().setResponseCode(jobStatus).setHeadersDelay(jobDelayMillis, TimeUnit.MILLISECONDS)
        }
        else -> MockResponse().setResponseCode(404)
    }

    private fun readJob(request: RecordedRequest): Job {
        val fields = HashMap<String, String>()
        var document = ByteArray(0)
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
                if (disposition.contains("filename=")) document = part.body.readByteArray()
                else fields[name] = part.body.readUtf8()
            }
        }
        return Job(fields, document, request.getHeader("X-Request-ID"))
    }

    override fun close() = server.shutdown()
}
