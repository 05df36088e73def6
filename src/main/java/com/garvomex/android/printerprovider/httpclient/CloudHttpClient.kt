/*
 * Talks to the cloud gateway and to print nodes over OkHttp. getNewTargets and
 * uploadPrintSessionLog read the stored user's org id and JWT and the stored base URL, fill the
 * org id into a path template and post a JSON body. submitPrintJob instead posts a multipart PDF
 * form straight to a printer's target URL with a JWT the caller supplies. Every call gets its
 * shared headers from requestBuilder and runs its blocking execute() on the IO dispatcher through
 * the one httpClient. Failures are logged and become null, false or nothing instead of being
 * thrown, except non-IO errors inside the print submit.
 */
package com.garvomex.android.printerprovider.httpclient

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.garvomex.android.printerprovider.Printer
import com.garvomex.android.printerprovider.Util
import com.garvomex.android.printerprovider.httpclient.msgs.GetTargetListRequest
import com.garvomex.android.printerprovider.httpclient.msgs.GetTargetListResponse
import com.garvomex.android.printerprovider.httpclient.msgs.LogsRequest
import com.garvomex.android.printerprovider.printattributes.ColorMode
import com.garvomex.android.printerprovider.printattributes.DuplexMode
import com.garvomex.android.printerprovider.store.BaseUrlStore
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore
import com.garvomex.android.printerprovider.store.Target
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/*########################################################################
  #
  # Talk to cloud
  #
  ########################################################################*/
class CloudHttpClient {
    companion object {
        /**
         * Content type of the JSON request bodies below; PDF types the document part of a print
         * job.
         */
        internal val JSON = "application/json, charset=utf-8".toMediaTypeOrNull()
        internal val PDF = "application/pdf".toMediaTypeOrNull()
        /**
         * Both endpoint templates hold an {orgId} placeholder that getUrlWithOrg fills, and the
         * result is appended to the stored base URL.
         */
        private const val GET_EDGENODES_ENDPOINT = "/print-client/secure/printclient-gateway/org/{orgId}/get-edgenodes-for-printing/v3"
        private const val SUPPORT_LOG_UPLOAD_ENDPOINT = "/print-client/secure/printclient-gateway/org/{orgId}/upload-support-logs/v1"
        private const val TAG = "GARVOMEXServiceClient"
        /**
         * Form field names of the multipart print job built in submitPrintJobRequest.
         */
        private const val formAttrDocumentName = "documentName"
        private const val formAttrCopies = "copies"
        private const val formAttrDuplexMode = "duplex"
        private const val formAttrColorMode = "color"
        private const val formAttrDocument = "printDocument"
        private const val formAttrFileFormat = "fileFormat"
        private const val formAttrFileMediaSize = "mediaSize"
        private const val formAttributeMediaHeightMicrons = "mediaHeightMicrons"
        private const val formAttributeMediaWidthMicrons = "mediaWidthMicrons"

    }
    /**
     * One client is shared by all calls. Connection-failure retries are off, so a failed connect
     * reaches the caller as an exception instead of OkHttp sending the request again. OkHttp
     * requires HTTP/1.1 in the protocol list.
     */
    internal val httpClient = OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1, Protocol.HTTP_2))
            .retryOnConnectionFailure(false)
            .build()

    /**
     * Adds the headers every request here carries, with the token as a bearer value; callers chain
     * the method and body onto the returned builder.
     */
    internal fun requestBuilder(url : String, jwt : String?) : Request.Builder{
        return Request.Builder()
                .addHeader("Authorization", "Bearer " + jwt)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "PrintClient-MobileApp/1.17.2-pocket (android; "+Build.VERSION.RELEASE+")")
                .url(url)
    }
    /**
     * Replaces every case-sensitive {orgId} in the template. With no org id it logs and returns an
     * empty path, so the request URL is the base URL alone.
     */
    internal fun getUrlWithOrg(template : String, orgId : String?): String{
        if (orgId == null)  {
            Log.e(TAG,"did not receive a valid orgId: received ${orgId}")
            return ""
        }
        return template.replace("{orgId}", orgId, false)
    }

    /**
     * Returns null on a non-2xx reply, an IOException, a body or fingerprint that can't be parsed,
     * or a missing or empty target list. Callers therefore cannot tell "no targets" apart from a
     * failure. The blocking execute() runs on the IO dispatcher.
     */
    suspend fun getNewTargets(context: Context) : List<Target>? {
        return withContext(Dispatchers.IO) {
            try {
                // Reads the signed-in user's org id and JWT from the local store; a null user
                // leaves both null.
                val dao  = GARVOMEXPrintServiceStore.getInstance(context)
                        .userJWTDao()
                        val user = dao.getUser()

                val gson = Gson()
                // OkHttp calls writeTo when it sends the request, and that is when the empty
                // target list is written as UTF-8 JSON.
                val postBody = object : RequestBody() {
                    override fun contentType(): MediaType? {
                        return JSON
                    }

                    @Throws(IOException::class)
                    override fun writeTo(sink: BufferedSink) {
                        val edgenodelistRequest = GetTargetListRequest(emptyList())
                        sink.writeString(gson.toJson(edgenodelistRequest), Charset.forName("UTF-8"))
                    }
                }

                val baseUrl =  BaseUrlStore().get(context)
                Log.d(TAG, "base url in new target fetch ${baseUrl}")
                val request = requestBuilder( baseUrl + getUrlWithOrg(GET_EDGENODES_ENDPOINT, user?.orgId), user?.userJwt)
                        .post(postBody)
                        .build()

                val cloudresponse = httpClient.newCall(request).execute()
                // On a non-2xx reply the response is closed here, because the use block below is
                // never reached.
                if (!cloudresponse.isSuccessful) {
                    Log.e(TAG, "could not fetch edge nodes from the cloud; got ${cloudresponse.code}")
                    cloudresponse.close()
                    return@withContext null
                }

                // use closes the response after the whole body has been read into a string.
                val body = cloudresponse.use { InputStreamReader(it.body?.byteStream()).readText() }
                Log.d(TAG, "received targets payload fom the cloud: ${body}")

                val getTargetListResponse = gson.fromJson<GetTargetListResponse>(body, GetTargetListResponse::class.java)

                if (getTargetListResponse.targets != null && getTargetListResponse.targets!!.isNotEmpty()) {
                    getTargetListResponse.targets?.map {
                        // Only CLOUDNODE keeps its type. Any other value, null included, becomes
                        // EDGENODE; for example, PRINTER maps to EDGENODE.
                        val classType = if (it.nodeType != "CLOUDNODE") "EDGENODE" else it.nodeType
                        val fp = it.spoolerCert?.fingerprint
                        var fingerprintBytes: ByteArray? = null
                        // Nodes without a spooler certificate get a null fingerprint and
                        // algorithm. A malformed Base64 value throws, and that turns the whole
                        // list into null.
                        if (fp != null) {
                            fingerprintBytes = Base64.decode(fp, Base64.DEFAULT)
                        }
                        Target(it.id, it.addresses, classType, fingerprintBytes, it.spoolerCert?.algorithm)
                    }
                } else {
                    Log.e(TAG, "no new targets received, return early")
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "failed to fetch edge nodes from the cloud; got ${e.message}")
                null
            }
        }
    }

    /**
     * Posts the support log text as JSON to the org's upload endpoint. The outcome is only logged,
     * and the caller gets no result either way.
     */
    suspend fun uploadPrintSessionLog(context: Context, logs: String) {
        withContext(Dispatchers.IO) {
            try {
                val postBody =
                    object : RequestBody() {
                        override fun contentType(): MediaType? {
                            return JSON
                        }

                        @Throws(IOException::class)
                        override fun writeTo(sink: BufferedSink) {
                            val logsRequest = LogsRequest(logs = logs)
                            sink.writeString( Gson().toJson(logsRequest), Charset.forName("UTF-8"))
                        }
                    }
                val dao  = GARVOMEXPrintServiceStore.getInstance(context)
                        .userJWTDao()
                val user = dao.getUser()
                val request = requestBuilder(BaseUrlStore().get(context) + getUrlWithOrg(SUPPORT_LOG_UPLOAD_ENDPOINT, user?.orgId), user?.userJwt)

                        .post(postBody)
                        .build()

                val cloudresponse = httpClient.newCall(request).execute()
                if (cloudresponse.isSuccessful) {
                    Log.i(TAG, "log upload successful")
                } else{
                    Log.e(TAG, "failed to upload printclient logs; got ${cloudresponse.code}")
                }
                // Closed on both success and failure; if execute throws, there is no response to
                // close.
                cloudresponse.close()
            } catch (e: Exception) {
                Log.e(TAG, "failed to upload logs; ${e.message}")
            }
        }
    }

    /**
     * Suspends while the blocking upload runs on the IO dispatcher, and returns whether the node
     * accepted the job.
     */
    suspend fun submitPrintJob(
        requestId : String,
        printer: Printer,
        userJwt: String,
        document: InputStream,
        documentName: String,
        copies: Int,
        colorMode: ColorMode,
        duplexMode: DuplexMode,
        mediaHeight: Double,
        mediaWidth: Double,
        mediaSize: String
    ): Boolean {

        return withContext(Dispatchers.IO) {
            // Arguments are positional and follow submitPrintJobRequest's order, with duplex
            // before color and size before height and width. Keep them in step whenever either
            // signature changes.
            submitPrintJobRequest(
                printer,
                documentName,
                document,
                copies,
                duplexMode,
                colorMode,
                mediaSize,
                mediaHeight,
                mediaWidth,
                this@CloudHttpClient,
                userJwt,
                requestId
            )
        }
    }

    /**
     * Posts the job to the printer's target URL as a multipart form, through the given client.
     * true when the node answers 2xx; false otherwise, an IOException included.
     */
    private fun submitPrintJobRequest(
        printer: Printer,
        documentName: String,
        document: InputStream,
        copies: Int,
        duplexMode: DuplexMode,
        colorMode: ColorMode,
        mediaSize: String,
        mediaHeight: Double,
        mediaWidth: Double,
        client: CloudHttpClient,
        userJwt: String,
        requestId: String,
    ): Boolean {
        try {
            // The whole document is read into memory, and its stream closed, before the form is
            // built.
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
            // The request goes straight to the printer's URL with the given JWT, not the stored
            // one.
            val request = client.requestBuilder(printer.targetUrl, userJwt)
                .addHeader("X-Request-ID", requestId)
                .post(body)
                .build()
            // Returning inside use still closes the response.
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
