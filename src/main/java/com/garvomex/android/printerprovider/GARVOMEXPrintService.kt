/*
 * Runs an Android print service that offers a single virtual printer and hands its print jobs to
 * GARVOMEXPrintProvider. Each discovery session builds its PrinterId from one fixed local id. When
 * discovery starts, a main-thread coroutine asks the provider for the signed-in user, and only
 * then adds the printer and refreshes the edge nodes. A queued job is started and passed to the
 * provider's print call. On success the job is completed; on failure a line is added to the shared
 * sessionLog, the log is uploaded and the job is failed.
 */
package com.garvomex.android.printerprovider

import android.print.PrinterId
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import android.util.Log
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GARVOMEXPrintService: PrintService() {
    /**
     * Local id given to generatePrinterId, so every discovery session reports the printer under
     * the same PrinterId.
     */
    private val garvomexPrinterId = "GARVOMEX_VIRTUAL_QUEUE"
    private val errorMsg = "Could not print to PaperCut Printer. Please try again."

    companion object {
        private const val TAG = "GARVOMEX_PrintService"
        // Log of the current session, uploaded when a print job fails
        var sessionLog = ""

        /**
        Appends a timestamped message to the session log
         */
        suspend fun log(msg: String) = withContext(Dispatchers.IO) {
            // Each entry is a newline, then the GMT timestamp, then the message, with no separator
            // between the last two.
            sessionLog += "\n"
            sessionLog += Date().toGMTString()
            sessionLog += msg
        }
    }

    inner class GARVOMEXDiscoverySession: PrinterDiscoverySession() {
        /**
         * Resolved once per session and shared by every GARVOMEXPrinter built in this session.
         */
        private val printerId: PrinterId = this@GARVOMEXPrintService.generatePrinterId(garvomexPrinterId)

        override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {
            Log.d(TAG, "starting printer discovery session")
            val context = applicationContext
            val printer = GARVOMEXPrinter(context, printerId)
            // The callback returns at once while fetchUser and the refresh run in the coroutine.
            GlobalScope.launch(Dispatchers.Main) {
                val provider = GARVOMEXPrintProvider.getInstance()
                // A null user skips the whole block, so the session reports no printer at all.
                provider.fetchUser(context)?.let {
                    // The printer is only offered once a user is signed in
                    addPrinters(mutableListOf(printer.toAndroidPrinter()))
                    provider.refreshEdgeNodes(context)
                    Log.i(TAG, "added the GARVOMEX printer; refreshing the list of edge nodes")
                }
            }
        }

        override fun onStopPrinterDiscovery() {
            Log.d(TAG, "received stop printer discovery")
        }

        override fun onStartPrinterStateTracking(printerId: PrinterId) {
            Log.d(TAG, "tracking the state of the printer")
        }
        override fun onStopPrinterStateTracking(printerId: PrinterId) { }

        override fun onDestroy() {
            Log.d(TAG, "DESTROYED!!!")
        }

        override fun onValidatePrinters(printerIds: MutableList<PrinterId>) { }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "creating printer service")
    }

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession {
        Log.d(TAG, "starting printer service")
        return GARVOMEXDiscoverySession()
    }

    override fun onPrintJobQueued(printJob: PrintJob?) {
        Log.d(TAG, "Received job ${printJob?.id}")
        // Null-safe calls let a null job through, and it still reaches provider.print.
        printJob?.start()
        // Job calls are made on the main thread, as in discovery; the print call and any log upload
        // suspend it rather than block it, and the job is completed or failed once they return.
        GlobalScope.launch(Dispatchers.Main) {
            val provider = GARVOMEXPrintProvider.getInstance()
            val context = this@GARVOMEXPrintService.applicationContext
            // The Boolean from print alone decides between completing and failing the job.
            if (provider.print(context, printJob)) {
                log("Print job ${printJob?.id} complete")
                printJob?.complete()
            } else {
                log("Print job ${printJob?.id} failed; uploading error log")
                // Uploads before failing the job, so the uploaded log already holds the failure
                // line written just above.
                provider.uploadPrintSessionLogs(context, sessionLog)
                printJob?.fail(errorMsg)
            }
        }
    }

    override fun onRequestCancelPrintJob(printJob: PrintJob?) { }
}
