/*
 * Stand-in for Android's print spooler, the framework side of a print service: it hands the bound
 * service its client, runs printer discovery and queues jobs, then records what the service tells
 * it: the printers added, each job's state and error. It serves a job's document when the service
 * reads it. Calls reach the service on the main looper, which this stand-in runs.
 */
package com.garvomex.android.stubs

import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class PrintSpoolerStub(binder: IBinder) : IPrintServiceClient.Stub() {
    private val service = IPrintService.Stub.asInterface(binder)
    private val documents = ConcurrentHashMap<PrintJobId, ByteArray>()
    val printers = CopyOnWriteArrayList<PrinterInfo>()
    val states = ConcurrentHashMap<PrintJobId, Int>()
    val errors = ConcurrentHashMap<PrintJobId, String>()

    init {
        service.setClient(this)
        idleUntil { true }
    }

    fun startDiscovery() {
        service.createPrinterDiscoverySession()
        service.startPrinterDiscovery(ArrayList())
        idleUntil { true }
    }

    /** Queues a PDF job on the printer and returns once the service has completed or failed it. */
    fun queue(printerId: PrinterId, name: String, document: ByteArray, copies: Int, attributes: PrintAttributes): PrintJobId =
        submit(printerId, name, document, copies, attributes).also { id ->
            idleUntil { states[id] == PrintJobInfo.STATE_COMPLETED || states[id] == PrintJobInfo.STATE_FAILED }
        }

    /** Queues a PDF job on the printer and returns once the main looper has run what it holds. */
    fun submit(printerId: PrinterId, name: String, document: ByteArray, copies: Int, attributes: PrintAttributes): PrintJobId {
        val id = PrintJobId()
        val info = PrintJobInfo()
        info.setId(id)
        info.setLabel(name)
        info.setPrinterId(printerId)
        info.setState(PrintJobInfo.STATE_QUEUED)
        info.setCopies(copies)
        info.setAttributes(attributes)
        info.setDocumentInfo(PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build())
        documents[id] = document
        states[id] = PrintJobInfo.STATE_QUEUED
        service.onPrintJobQueued(info)
        idleUntil { true }
        return id
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
        }
    }

    override fun setPrintJobState(printJobId: PrintJobId, state: Int, error: String?): Boolean {
        states[printJobId] = state
        error?.let { errors[printJobId] = it }
        return true
    }

    override fun writePrintJobData(fd: ParcelFileDescriptor, printJobId: PrintJobId) {
        FileOutputStream(fd.fileDescriptor).write(documents.getValue(printJobId))
    }

    override fun onPrintersAdded(printers: ParceledListSlice<*>) {
        printers.list.forEach { this.printers += it as PrinterInfo }
    }

    override fun getPrintJobInfos(): List<PrintJobInfo>? = null
    override fun getPrintJobInfo(printJobId: PrintJobId): PrintJobInfo? = null
    override fun setPrintJobTag(printJobId: PrintJobId, tag: String?) = false
    override fun setProgress(printJobId: PrintJobId, progress: Float) {}
    override fun setStatus(printJobId: PrintJobId, status: CharSequence?) {}
    override fun setStatusRes(printJobId: PrintJobId, status: Int, appPackageName: CharSequence?) {}
    override fun onPrintersRemoved(printerIds: ParceledListSlice<*>) {}
    override fun onCustomPrinterIconLoaded(printerId: PrinterId, icon: Icon?) {}
}
