/*
 * Drives the print service end to end against stub print nodes and a stub cloud. Each test
 * registers targets for ORG with the cloud, links, and binds the service through a spooler stub.
 * It then runs discovery, queues jobs, and checks which node received each job and what state and
 * error the spooler recorded. Nodes made through node() are collected so that stopNodes closes
 * them after every test. Tests that print rely on discover() having run first, because discovery
 * only counts as done once a printer is offered and the target cache holds the expected count.
 */
package com.garvomex.android.printerprovider

import android.content.ComponentName
import android.content.Intent
import android.print.PrintAttributes
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintService
import com.garvomex.android.PrintClientTest
import com.garvomex.android.stubs.PrintNodeStub
import com.garvomex.android.stubs.PrintSpoolerStub
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class GARVOMEXPrintServiceTest : PrintClientTest() {
    /**
     * A minimal PDF; tests compare it byte for byte with what a node received, so the document
     * must reach the node unchanged.
     */
    private val pdf = "%PDF-1.4\n% a test page\n%%EOF\n".toByteArray()
    private val nodes = ArrayList<PrintNodeStub>()

    /**
     * Only nodes made here are closed after the test; a PrintNodeStub built directly, as the
     * offline one below, is not tracked.
     */
    private fun node(edgeNode: Boolean) = PrintNodeStub(edgeNode).also { nodes += it }

    @After
    fun stopNodes() = nodes.forEach { it.close() }

    /** Binds the service, runs discovery and waits until the cloud's targets are cached. */
    private fun discover(targets: Int): Pair<PrintSpoolerStub, PrinterInfo> {
        val spooler = bindService()
        spooler.startDiscovery()
        // Both the printer list and the cache count are awaited; if either is not reached within
        // idleUntil's default ten seconds, the assertion fails.
        assertTrue(spooler.idleUntil { spooler.printers.isNotEmpty() && cachedTargets() == targets })
        // single() fails if discovery offered more than one printer, so all cached targets must
        // sit behind one printer.
        return spooler to spooler.printers.single()
    }

    /**
     * The count sums cloud and edge nodes, so discover(targets = 2) with one of each passes only
     * when both kinds are cached.
     */
    private fun cachedTargets() = offMain { targetDao().getCloudnodesAsync().size + targetDao().getEdgenodesAsync().size }

    @Test
    fun printFrameworkFindsTheService() {
        val services = context.packageManager.queryIntentServices(Intent(PrintService.SERVICE_INTERFACE), 0)

        val service = services.single().serviceInfo
        assertEquals(ComponentName(context, GARVOMEXPrintService::class.java), ComponentName(service.packageName, service.name))
        // The service must demand BIND_PRINT_SERVICE so that only the system can bind it.
        assertEquals("android.permission.BIND_PRINT_SERVICE", service.permission)
    }

    @Test
    fun discoveryOffersThePrinterAndCachesTheTargets() {
        val edge = node(edgeNode = true)
        // Passing the certificate makes the cloud stub publish its Base64 SHA-256 fingerprint; the
        // cloud target carries none.
        cloud.addTarget(ORG, "edge-1", listOf(edge.address), "EDGENODE", edge.certificate)
        cloud.addTarget(ORG, "cloud-1", listOf(node(edgeNode = false).address), "CLOUDNODE")
        link()

        val (_, printer) = discover(targets = 2)

        // One virtual queue is offered whatever number of targets is cached.
        assertEquals("GARVOMEX_VIRTUAL_QUEUE", printer.id.localId)
        val capabilities = printer.capabilities!!
        assertEquals(PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.colorModes)
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE or PrintAttributes.DUPLEX_MODE_LONG_EDGE or
                PrintAttributes.DUPLEX_MODE_SHORT_EDGE, capabilities.duplexModes)
        assertEquals(600, capabilities.resolutions.single().horizontalDpi)
        // Letter is expected under the test's default locale; the test below checks A4 under a
        // German locale.
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, capabilities.defaults.mediaSize)
        val stored = offMain { targetDao().getEdgenodesAsync() }.single()
        assertEquals(listOf(edge.address), stored.targetAddresses)
        // The cached fingerprint must equal the raw SHA-256 digest of the certificate's DER
        // encoding, that is, the cloud's Base64 text decoded back to bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(edge.certificate!!.encoded), stored.certFingerprint)
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun a4IsTheDefaultSizeOutsideTheUsAndCanada() {
        // The printer is built directly, without binding the service, so only its locale-dependent
        // capabilities are checked; the local id is arbitrary.
        val printerId = PrinterId(ComponentName(context, GARVOMEXPrintService::class.java), "queue")

        val printer = GARVOMEXPrinter(context, printerId).toAndroidPrinter()

        assertEquals(PrintAttributes.MediaSize.ISO_A4, printer.capabilities!!.defaults.mediaSize)
    }

    @Test
    fun discoveryWithoutALinkedUserOffersNoPrinter() {
        cloud.addTarget(ORG, "cloud-1", listOf(node(edgeNode = false).address), "CLOUDNODE")
        val spooler = bindService()

        spooler.startDiscovery()

        // A condition that never holds makes idleUntil run the looper for the whole second, giving
        // discovery time to add a printer before the empty checks.
        spooler.idleUntil(timeoutMillis = 1000) { false }
        assertEquals(emptyList<PrinterInfo>(), spooler.printers)
        assertEquals(0, cachedTargets())
    }

    @Test
    fun printsThroughTheCachedCloudNode() {
        val cloudNode = node(edgeNode = false)
        val edge = node(edgeNode = true)
        cloud.addTarget(ORG, "cloud-1", listOf(cloudNode.address), "CLOUDNODE")
        cloud.addTarget(ORG, "edge-1", listOf(edge.address), "EDGENODE", edge.certificate)
        link()
        val (spooler, printer) = discover(targets = 2)
        // These attributes must reappear as the job's color, duplex and media fields.
        val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setDuplexMode(PrintAttributes.DUPLEX_MODE_SHORT_EDGE).build()

        val job = spooler.queue(printer.id, "report.pdf", pdf, 2, attributes)

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.states[job])
        // With a cloud node and an edge node cached, this job reaches only the cloud node.
        assertEquals(emptyList<PrintNodeStub.Job>(), edge.jobs)
        val received = cloudNode.jobs.single()
        assertArrayEquals(pdf, received.document)
        // Letter is 8.5 by 11 inches; at 25400 microns per inch that gives 215900 wide and 279400
        // high.
        assertEquals(mapOf("documentName" to "report.pdf", "copies" to "2", "color" to "MONOCHROME",
            "duplex" to "SHORT_EDGE", "fileFormat" to "PDF", "mediaSize" to "NA_LETTER",
            "mediaHeightMicrons" to "279400", "mediaWidthMicrons" to "215900"), received.fields)
        assertTrue(received.requestId!!.isNotEmpty())
    }

    @Test
    fun theMainThreadStaysFreeWhileTheNodeTakesTheJob() {
        // The node holds its reply for two seconds.
        val cloudNode = node(edgeNode = false).apply { jobDelayMillis = 2000 }
        cloud.addTarget(ORG, "cloud-1", listOf(cloudNode.address), "CLOUDNODE")
        link()
        val (spooler, printer) = discover(targets = 1)

        // submit returns after one pass of the main looper instead of waiting for the job to end.
        // STARTED here therefore shows the send runs off the main thread while the node delays.
        val job = spooler.submit(printer.id, "report.pdf", pdf, 1, PrintAttributes.Builder().build())

        assertEquals(PrintJobInfo.STATE_STARTED, spooler.states[job])
        assertTrue(spooler.idleUntil { spooler.states[job] == PrintJobInfo.STATE_COMPLETED })
    }

    @Test
    fun printsThroughTheFirstEdgeNodeAddressThatAnswers() {
        // The server is closed at once, so nothing answers at this address and the service must
        // move on to the second one.
        val offline = PrintNodeStub(edgeNode = true).apply { close() }.address
        val edge = node(edgeNode = true)
        cloud.addTarget(ORG, "edge-1", listOf(offline, edge.address), "EDGENODE", edge.certificate)
        link()
        val (spooler, printer) = discover(targets = 1)

        val job = spooler.queue(printer.id, "notes.pdf", pdf, 1, PrintAttributes.Builder().build())

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.states[job])
        val received = edge.jobs.single()
        assertArrayEquals(pdf, received.document)
        // A job without colour or duplex mode gets the printer's defaults
        assertEquals("COLOR", received.fields["color"])
        assertEquals("LONG_EDGE", received.fields["duplex"])
    }

    @Test
    fun aJobTheNodeRefusesFailsAndTheSessionLogReachesTheCloud() {
        // The node answers every job with HTTP 500.
        val cloudNode = node(edgeNode = false).apply { jobStatus = 500 }
        cloud.addTarget(ORG, "cloud-1", listOf(cloudNode.address), "CLOUDNODE")
        link()
        val (spooler, printer) = discover(targets = 1)

        val job = spooler.queue(printer.id, "report.pdf", pdf, 1, PrintAttributes.Builder().build())

        assertEquals(PrintJobInfo.STATE_FAILED, spooler.states[job])
        assertTrue(spooler.errors[job]!!.endsWith("Please try again."))
        // single() means exactly one log upload followed the failed job.
        assertTrue(cloud.logs.single().contains("failed; uploading error log"))
    }
}
