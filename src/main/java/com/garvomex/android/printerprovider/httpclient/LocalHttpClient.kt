/*
 * Talks HTTPS to local print nodes: it asks a node's status endpoint whether it reports a usable
 * print protocol version, and it posts print jobs to a printer's target URL as multipart forms.
 * The init block builds one OkHttpClient whose trust manager accepts a server only when some
 * certificate in its chain passes certCheck and links by signatures down to the leaf. Both
 * pingTarget and submitPrintJob send through that shared client. Each public call is a suspend
 * function that moves its blocking network work onto Dispatchers.IO and reports the outcome as a
 * Boolean.
 */
package com.garvomex.android.printerprovider.httpclient

import android.content.Context
import android.os.Build
import android.util.Log

import com.garvomex.android.printerprovider.Printer
import com.garvomex.android.printerprovider.Util
import com.garvomex.android.printerprovider.printattributes.ColorMode
import com.garvomex.android.printerprovider.printattributes.DuplexMode
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore

import java.io.IOException
import java.io.InputStream

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * certCheck is consulted during every TLS handshake this client makes, once per chain certificate
 * until one passes.
 */
class LocalHttpClient(private val certCheck: EdgeMeshCert) {

    /**
     * These are the multipart form field names written by submitPrintJobBody, plus the media type
     * given to the document part.
     */
    companion object {
        private const val TAG = "GARVOMEX_PRINT_CLIENT"
        private const val formAttrColorMode = "color"
        private const val formAttrDuplexMode = "duplex"
        internal val PDF: MediaType? = "application/pdf".toMediaTypeOrNull()
        private const val formAttrDocumentName = "documentName"
        private const val formAttrCopies = "copies"
        private const val formAttrDocument = "printDocument"
        private const val formAttributeMediaWidthMicrons = "mediaWidthMicrons"
        private const val formAttributeMediaHeightMicrons = "mediaHeightMicrons"
        private const val formAttrFileFormat = "fileFormat"
        private const val formAttrFileMediaSize = "mediaSize"
    }

    /**
     * It is assigned once in init, so it is set before any method can run, and all requests share
     * its trust manager.
     */
    internal lateinit var httpClient: OkHttpClient

    init {
        // Trust manager that accepts the server only if one of its certificates passes certCheck
        // and every certificate before it in the chain is signed by the next one
        val trustSpoolerCert = arrayOf<TrustManager>(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {
            }

            // Walks the chain from index 0 upward and stops at the first certificate that passes
            // certCheck and that the certificates below it chain to; an empty chain or no match
            // throws, which fails the handshake.
            override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {
                var verified = false
                var index = 0
                while (index < chain.size && !verified) {
                    val certificate = chain[index]
                    if (this@LocalHttpClient.certCheck.verify(certificate) && isSignedUpTo(chain, index)) {
                        verified = true
                        break
                    }
                    index++
                }
                if (!verified) {
                    throw java.security.cert.CertificateException("SSL certificate could not be verified");
                }
            }

            override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> {
                return arrayOf()
            }
        })

        // Install the certificate-checking trust manager
        val sslContext = SSLContext.getInstance("SSL")
        // Only the trust manager above is installed, so server acceptance rests on
        // checkServerTrusted alone.
        sslContext.init(null, trustSpoolerCert, java.security.SecureRandom())
        val sslSocketFactory = sslContext.socketFactory

        httpClient = OkHttpClient()
            .newBuilder()
            .sslSocketFactory(sslSocketFactory, trustSpoolerCert[0] as X509TrustManager)
            .hostnameVerifier { _, _ -> true }
            .build()
    }

    /**
     * Returns true when each certificate from 0 up to index-1 verifies against the public key of
     * the next one; index is below chain.size, so i+1 stays in range. For index 0 the loop is
     * empty and it returns true. For index 2 it checks chain[0] with chain[1]'s key, then chain[1]
     * with chain[2]'s key. Any verification exception gives false.
     */
    private fun isSignedUpTo(chain: Array<java.security.cert.X509Certificate>, index: Int): Boolean {
        for (i in 0 until index) {
            try {
                chain[i].verify(chain[i + 1].publicKey)
            } catch (e: Exception) {
                return false
            }
        }
        return true
    }

    /**
     * Sets the bearer token, the JSON headers and a user agent carrying the Android release;
     * callers add the HTTP method and any extra headers.
     */
    private fun requestBuilder(url: String, jwt: String): Request.Builder {
        return Request.Builder()
            .addHeader("Authorization", "Bearer $jwt")
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .addHeader(
                "User-Agent",
                "PrintClient-MobileApp/1.17.2-pocket (android; ${Build.VERSION.RELEASE})"
            )
            .url(url)
    }

    /**
     * Returns true only when GET targetAddress/status answers 2xx and the JSON rpcPrintVersion is
     * at least 1.0, e.g. "1.2" gives true and "0.9" false. The token comes from the user stored in
     * GARVOMEXPrintServiceStore. Any exception is logged and gives false.
     */
    suspend fun pingTarget(
        context: Context,
        targetAddress: String,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val model = GARVOMEXPrintServiceStore.getInstance(context)
                val user = model.userJWTDao().getUser()
                val statusUrl = "$targetAddress/status"
                val request = Request.Builder()
                    .url(statusUrl)
                    .addHeader("Authorization", "Bearer ${user?.userJwt}")
                    .get()
                    .build()

                val response = httpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    Log.i(TAG, "endpoint returned a 200 response")
                    // Get the response body as a string
                    val responseBody = response.body?.string()
                    // Indexing throws when the key is absent, and toFloat throws on non-numeric
                    // text; both land in the catch below.
                    val rpcPrintVersion = JSONObject(responseBody!!)["rpcPrintVersion"].toString().toFloat()
                    Log.d(TAG, "found rpc print version $rpcPrintVersion of the edgenode $targetAddress")
                    // Compare the value to 1.0
                    return@withContext rpcPrintVersion >= 1.0

                } else {
                    Log.i(TAG, "status endpoint returned a non-200 response: got ${response.code}")
                    // This branch never reads the body, so it closes the response itself.
                    response.close()
                    return@withContext false
                }
            } catch (e: Exception) {
                Log.e(TAG, "failed to connect to $targetAddress; got ${e.message}")
                return@withContext false
            }
        }
    }

    /**
     * Blocks only an IO thread while the job is uploaded and returns whether the node answered
     * 2xx.
     */
    suspend fun submitPrintJob(
        requestId: String,
        printer: Printer,
        userJwt: String,
        document: InputStream,
        documentName: String,
        copies: Int,
        colorMode: ColorMode,
        duplexMode: DuplexMode,
        mediaHeight: Double,
        mediaWidth: Double,
        mediaSize: String,
    ) : Boolean {
        return withContext(Dispatchers.IO) {
            // The arguments after copies are positional and must stay in submitPrintJobBody's
            // order: duplexMode before colorMode, mediaHeight before mediaWidth.
            submitPrintJobBody(
                printer = printer,
                documentName = documentName,
                document = document,
                copies = copies,
                duplexMode,
                colorMode,
                mediaSize,
                mediaHeight,
                mediaWidth,
                this@LocalHttpClient,
                userJwt,
                requestId)
        }

    }

    /**
     * Posts the job to the printer's target URL as a multipart form, through the given client.
     * true when the node answers 2xx; false otherwise, an IOException included.
     */
    private fun submitPrintJobBody(
        printer: Printer,
        documentName: String,
        document: InputStream,
        copies: Int,
        duplexMode: DuplexMode,
        colorMode: ColorMode,
        mediaSize: String,
        mediaHeight: Double,
        mediaWidth: Double,
        client: LocalHttpClient,
        userJwt: String,
        requestId: String,
    ): Boolean {
        // Only IOException is caught; any other exception from reading the document or building
        // the request reaches the caller.
        try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(formAttrDocument, documentName, Util.toByteArray(document).toRequestBody(PDF))
                .addFormDataPart(formAttrDocumentName, documentName)
                .addFormDataPart(formAttrCopies, copies.toString())
                .addFormDataPart(formAttrColorMode, colorMode.name)
                .addFormDataPart(formAttrDuplexMode, duplexMode.name)
                .addFormDataPart(formAttrFileFormat, "PDF")
                .addFormDataPart(formAttrFileMediaSize, mediaSize)
                .addFormDataPart(formAttributeMediaHeightMicrons, mediaHeight.toLong().toString())
                .addFormDataPart(formAttributeMediaWidthMicrons, mediaWidth.toLong().toString())
                .build()
            // X-Request-ID carries the same requestId that the log lines below print.
            val request = client.requestBuilder(printer.targetUrl, userJwt)
                .addHeader("X-Request-ID", requestId)
                .post(body)
                .build()
            // use closes the response even on the early return inside the block.
            client.httpClient.newCall(request).execute().use { response ->
                Log.i(TAG, "print job $requestId sent to ${printer.targetUrl}; got ${response.code}")
                return response.isSuccessful
            }
        } catch (e: IOException) {
            Log.e(TAG, "failed to send print job $requestId to ${printer.targetUrl}; got ${e.message}")
            return false
        }
    }
}
