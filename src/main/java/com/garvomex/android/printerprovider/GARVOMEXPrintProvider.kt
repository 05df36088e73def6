/*
 * Sends an Android print job to one printer target chosen from the local store, and keeps that
 * store's target list up to date from the cloud. print starts printer selection in the background
 * while it reads the document stream and job attributes. It then checks for a stored user, awaits
 * the selection and hands everything to a CloudHttpClient or LocalHttpClient. selectBestPrinter
 * prefers the first cached cloud node and otherwise pings edge node addresses in order. print only
 * sees targets already in the store, which refreshEdgeNodes fills from the cloud; store and
 * network work runs on Dispatchers.IO.
 */
package com.garvomex.android.printerprovider

import android.content.Context
import android.os.ParcelFileDescriptor
import android.printservice.PrintJob
import android.util.Log

import com.garvomex.android.printerprovider.httpclient.CloudHttpClient
import com.garvomex.android.printerprovider.httpclient.EdgeMeshCert
import com.garvomex.android.printerprovider.httpclient.LocalHttpClient
import com.garvomex.android.printerprovider.printattributes.getColorMode
import com.garvomex.android.printerprovider.printattributes.getDuplexMode
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore
import com.garvomex.android.printerprovider.store.Target
import com.garvomex.android.printerprovider.store.UserJWT

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class GARVOMEXPrintProvider {

    companion object {
        @Volatile
        private var instance: GARVOMEXPrintProvider? = null
        internal const val TAG = "GARVOMEX_PrintProvider"

        /**
         * The field is volatile so another thread sees a fully built provider. The second null
         * check inside synchronized stops two threads that both saw null from each building one.
         */
        fun getInstance(): GARVOMEXPrintProvider {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = buildPrintProvider()
                    }
                }
            }
            return instance!!
        }

        /**
         * Builds a new provider without touching the singleton; getInstance calls it only while
         * instance is still null.
         */
        fun buildPrintProvider(): GARVOMEXPrintProvider {
            return GARVOMEXPrintProvider()
        }
    }

    // well known constants for conversion
    private val micronsPerMil = 25400.0 / 1000

    /**
     * Returns the result of the client's submitPrintJob, or false when no user is stored or no
     * target can be selected.
     */
    suspend fun print(context: Context, job: PrintJob?): Boolean {

        // first find a printer to print to
        val printerDeferred = GlobalScope.async {
            // Selection starts before the job attributes are read so edge node pings overlap that
            // work. GlobalScope ties it to no caller, so it keeps running even when print returns
            // early for a missing user.
            selectBestPrinter(context)
        }

        //get document info
        val document = job?.document?.data
        // Closing this stream closes the descriptor, so each exit path either passes the stream to
        // a client or closes it first.
        val inputStream = ParcelFileDescriptor.AutoCloseInputStream(document)
        val documentName = job?.document?.info?.name ?: ""

        //get print details
        val copies = job?.info?.copies?: 1
        val duplexMode = getDuplexMode(job)
        val colorMode = getColorMode(job)
        // Falls back to an empty id when the job has no media size.
        val mediaSize = job?.info?.attributes?.mediaSize?.id?: ""
        // Mils are thousandths of an inch and micronsPerMil is 25.4, so this gives micrometres.
        // For example, 11000 mils times 25.4 is 279400. A job without a media size gives 0.
        val mediaHeight = (job?.info?.attributes?.mediaSize?.heightMils?: 0) * micronsPerMil
        // Same conversion as height, for example 8500 mils times 25.4 gives 215900.
        val mediaWidth = (job?.info?.attributes?.mediaSize?.widthMils?: 0) * micronsPerMil

        Log.d(
            TAG, "Print job details for job ${job?.id}, colorMode: $colorMode, copies: $copies, " +
                    "duplexMode: $duplexMode, documentName: $documentName, mediaSize: $mediaSize, " +
                    "mediaHEight: $mediaHeight, mediaWidth: $mediaWidth")

        // get active user
        val user = fetchUser(context) ?: return false.also { inputStream.close() }

        // Awaited only after the user check, so a missing user never waits for pings.
        val bestPrinter = printerDeferred.await()

        if (bestPrinter != null) {
            val requestId = Util.printRequestId()

            // Cloud printers are built without a certificate, so the cloud client needs none.
            if (bestPrinter.isCloudPrinter) {
                val cloudHttpClient = CloudHttpClient()
                return cloudHttpClient.submitPrintJob(requestId, bestPrinter, user.userJwt,
                    inputStream, documentName, copies, colorMode, duplexMode, mediaHeight,
                    mediaWidth, mediaSize)
            } else {
                // The fingerprint is asserted non-null and the local client is built from it to
                // reach this edge node.
                val localHttpClient =
                    LocalHttpClient(bestPrinter.fingerprint!!)
                return localHttpClient.submitPrintJob(requestId, bestPrinter, user.userJwt,
                    inputStream, documentName, copies, colorMode, duplexMode, mediaHeight,
                    mediaWidth, mediaSize)
            }
        } else {
            inputStream.close()
            GARVOMEXPrintService.log("no active targets found. failing print")
            Log.e(TAG, "failed to choose a good target to print to")
            return false
        }
    }

    /**
     * Returns the first cloud node at its first address, else the first edge address that answers,
     * else null. For example, with edge node A at a1 and a2 and node B at b1, if a1 fails and a2
     * answers, A at a2 is returned and b1 is never pinged.
     */
    private suspend fun selectBestPrinter(context: Context): Printer? {

         return withContext(Dispatchers.IO) {
            // check if we have cloudnode, return that instantly, nothing to ping
            val cloudnodes = GARVOMEXPrintServiceStore.getInstance(context).targetDao().getCloudnodesAsync()
            // A cloud node is chosen without any network check.
            if (cloudnodes.isNotEmpty()) {
                //only this entry corresponds to the cloudnode
                val target = cloudnodes.get(0)
                Log.d(TAG, "cloud node printer url: ${target.targetAddresses[0]}")
                return@withContext Printer(target.id, target.targetAddresses[0], true, null)
            }

             // if no cloudnode found, check ping list of edgenodes
             val edgenodes = GARVOMEXPrintServiceStore.getInstance(context).targetDao().getEdgenodesAsync()
             if (edgenodes.isEmpty()) {
                 return@withContext null
             }

             for (target in edgenodes) {
                 // One certificate and client per target, reused for all of that target's
                 // addresses.
                 var edgeMeshCert = EdgeMeshCert(target.certFingerprint, target.certAlgorithm)
                 var localHttpClient =  LocalHttpClient(edgeMeshCert)

                 for (targetAddress in target.targetAddresses) {
                     Log.d(TAG, "pinging ${targetAddress}")
                     // Pings run one after another, so total time grows with each offline address.
                     val responsive = localHttpClient.pingTarget(context, targetAddress)
                     if (responsive) {
                         return@withContext Printer(target.id, targetAddress, false,
                             edgeMeshCert)
                     }

                     GARVOMEXPrintService.log("target $targetAddress is offline.")
                 }
             }
             return@withContext null
        }
    }

    /**
     * Does nothing without a stored user. A null or empty reply from the cloud leaves the cache
     * untouched.
     */
    suspend fun refreshEdgeNodes(context: Context) {
        val db = GARVOMEXPrintServiceStore.getInstance(context)
        withContext(Dispatchers.IO) {

            //check if we have an active user, only then proceed
            val user = db.userJWTDao().getUser()
            if (user == null) {
                Log.e(TAG, "failed to fetch user JWT from store; cannot refresh edge nodes")
                return@withContext
            }

            //refresh the list of targets by querying cloud
            val cloudHttpClient = CloudHttpClient()
            GARVOMEXPrintService.log("getting a list of edgenodes from the cloud")
            var targets = cloudHttpClient.getNewTargets(context)
            Log.i(TAG, "got a list of edge nodes for org ${user.orgId}: $targets")

            if (targets == null || targets.isEmpty()) {
                GARVOMEXPrintService.log("no targets received from cloud; falling back to the list already in cache")
                Log.e(TAG, "no targets received from cloud; falling back to the list already in cache")

                return@withContext
            } else {
                var cloudNodes = ArrayList<Target>()
                for (target in targets) {
                    // String equals compares content, so only the exact value "CLOUDNODE" counts
                    // as a cloud node.
                    if (!target.nodeType.equals("CLOUDNODE")) {
                        continue
                    }

                    cloudNodes.add(target)
                }
                Log.e(TAG, "received cloud nodes: ${cloudNodes.size}")

                var edgeNodes = ArrayList<Target>()
                for (target in targets) {
                    if (target.nodeType.equals("CLOUDNODE")) {
                        continue
                    }

                    edgeNodes.add(target)
                }
                Log.e(TAG, "received edgenodes: ${edgeNodes.size}")

                // Clearing stale cloud nodes here lets selectBestPrinter fall back to edge nodes
                // instead of an outdated cloud entry.
                if (cloudNodes.isEmpty()) {
                    Log.e(TAG, "cloud node is disabled, clean up cloud nodes in cache")
                    //clean cloud nodes from cache
                    db.targetDao().clearCloudNodes()
                }

                // Every received target, cloud or edge, is written. Cached targets missing from
                // the new list, other than cleared cloud nodes, stay in the store.
                for (target in targets) {
                    for (targetAddress in target.targetAddresses) {
                        try {
                            Log.d(TAG, "caching target: ${target.id}")
                            // If the insert throws, the target is written with updateTarget
                            // instead.
                            db.targetDao().insertTarget(target)
                        } catch (e: Exception) {
                            Log.d(TAG, "failed to create new target in cache for ${target.id}, trying to update existing target: $e")
                            db.targetDao().updateTarget(target)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the stored user on the IO dispatcher; null when the store holds none.
     */
    suspend fun fetchUser(context: Context) : UserJWT?{
            return withContext(Dispatchers.IO) {
                return@withContext fetchUserOnIo(context)
            }
    }

    /**
     * Runs the upload on the IO dispatcher and returns once it completes.
     */
    suspend fun uploadPrintSessionLogs(context: Context, logs: String) {
        withContext(Dispatchers.IO) {
            uploadPrintSessionLogsOnIo(context, logs)
        }
    }

    /**
     * Blocking store read, called only from fetchUser inside Dispatchers.IO.
     */
    private fun fetchUserOnIo(context: Context): UserJWT? {
        return GARVOMEXPrintServiceStore.getInstance(context).userJWTDao().getUser()
    }

    /**
     * Builds a new cloud client for each upload.
     */
    private suspend fun uploadPrintSessionLogsOnIo(context: Context, logs: String) {
        CloudHttpClient().uploadPrintSessionLog(context, logs)
    }
}
