/*
 * A short run of the print client under Robolectric, doing its hosts' part and no more: it starts
 * the stand-ins from stubs/ on free ports, links through the React Native package, plays Android's
 * print spooler for one job with the given PDF, prints what happened, then unlinks.
 *
 *   args: PDF COPIES COLOR|MONOCHROME NONE|LONG_EDGE|SHORT_EDGE [cloud]
 *
 * "cloud" also registers a cloud node, which then takes the job instead of the edge node. The
 * README's start command runs it; it is not one of the tests.
 */
package com.garvomex.android.example

import android.content.Intent
import android.print.PrintAttributes
import android.print.PrintJobInfo
import android.printservice.PrintService
import com.garvomex.android.printclient.GARVOMEXPrintClientModule
import com.garvomex.android.printclient.GARVOMEXPrintClientPackage
import com.garvomex.android.printerprovider.GARVOMEXPrintService
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore
import com.garvomex.android.stubs.PrintCloudStub
import com.garvomex.android.stubs.PrintNodeStub
import com.garvomex.android.stubs.PrintSpoolerStub
import com.garvomex.android.stubs.ReactNativeStub
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * System property that carries the command-line arguments from main into the test, since JUnit
 * builds the test class itself and passes it nothing.
 */
private const val ARGS = "example.args"

fun main(args: Array<String>) {
    // A fifth argument other than the exact word "cloud" is accepted but adds no cloud node.
    require(args.size in 4..5) { "args: PDF COPIES COLOR|MONOCHROME NONE|LONG_EDGE|SHORT_EDGE [cloud]" }
    // Joined with newlines so run can split them back; an argument holding a newline would come
    // back as two.
    System.setProperty(ARGS, args.joinToString("\n"))
    // Runs the test class in this process under Robolectric's runner, which sets up the Android
    // environment the run needs.
    val result = JUnitCore.runClasses(PrintClientExample::class.java)
    result.failures.forEach { println(it.trace) }
    // Exit status 0 only when the run succeeded, so a shell can check it.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class PrintClientExample {
    @Test
    fun run() {
        // For example "a.pdf\n2\nCOLOR\nNONE" splits into four items, and args.getOrNull(4) is
        // then null.
        val args = System.getProperty(ARGS).split("\n")
        val pdf = File(args[0]).readBytes()
        val context = RuntimeEnvironment.getApplication()
        // Read below only to watch which targets have been cached.
        val store = GARVOMEXPrintServiceStore.getInstance(context)
        val cloud = PrintCloudStub()
        val edge = PrintNodeStub(edgeNode = true)
        val cloudNode = if (args.getOrNull(4) == "cloud") PrintNodeStub(edgeNode = false) else null
        cloud.acceptCode("example-code", "example-org")
        // The edge node is registered with its certificate; the cloud node below is registered
        // without one.
        cloud.addTarget("example-org", "edge-node-1", listOf(edge.address), "EDGENODE", edge.certificate)
        cloudNode?.let { cloud.addTarget("example-org", "cloud-node-1", listOf(it.address), "CLOUDNODE") }

        val react = ReactNativeStub(context, GARVOMEXPrintClientPackage())
        val module = react.module("GARVOMEXPrintClient") as GARVOMEXPrintClientModule
        // react.call returns how the promise settled, which is printed.
        println("link: " + react.call { module.link("example-code", cloud.url, "{\"app\":\"example\"}", it) })

        // Binds the service with the PrintService interface action; onBind's result is nullable,
        // hence the !!.
        val binder = Robolectric.buildService(GARVOMEXPrintService::class.java).create().get().onBind(Intent(PrintService.SERVICE_INTERFACE))
        val spooler = PrintSpoolerStub(binder!!)
        spooler.startDiscovery()
        // One target without the cloud node, two with it.
        val expectedTargets = if (cloudNode == null) 1 else 2
        // Room refuses queries on the main thread, which is this test's, so the DAO calls run on
        // Dispatchers.IO and block until done.
        val cached = { runBlocking(Dispatchers.IO) { store.targetDao().getCloudnodesAsync() + store.targetDao().getEdgenodesAsync() } }
        // Runs the spooler until a printer is offered and the expected number of targets is
        // cached, so the job is queued only after discovery has stored them.
        spooler.idleUntil { spooler.printers.isNotEmpty() && cached().size == expectedTargets }
        // single() fails the run unless exactly one printer is offered, with or without the cloud
        // node.
        val printer = spooler.printers.single()
        val capabilities = printer.capabilities!!
        val mediaSize = capabilities.defaults.mediaSize!!
        println("printer offered: ${printer.name} (${printer.id.localId}), colour modes ${capabilities.colorModes}, " +
                "duplex modes ${capabilities.duplexModes}, ${capabilities.resolutions.single().horizontalDpi} dpi, " +
                "default size ${mediaSize.id}")
        cached().forEach { println("target cached: ${it.id} ${it.nodeType} ${it.targetAddresses}") }

        // The modes are looked up by reflection: "COLOR" reads COLOR_MODE_COLOR and "LONG_EDGE"
        // reads DUPLEX_MODE_LONG_EDGE, while any other word throws NoSuchFieldException.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(mediaSize)
            .setColorMode(PrintAttributes::class.java.getField("COLOR_MODE_" + args[2]).getInt(null))
            .setDuplexMode(PrintAttributes::class.java.getField("DUPLEX_MODE_" + args[3]).getInt(null))
            .build()
        // The copy count must parse as an Int or toInt throws; the file's name becomes the job
        // name.
        val job = spooler.queue(printer.id, File(args[0]).name, pdf, args[1].toInt(), attributes)

        // Without "cloud" the cloud node is null, and the safe call prints nothing for it.
        for ((name, node) in listOf("edge node" to edge, "cloud node" to cloudNode)) {
            node?.jobs?.forEach { println("$name received: ${it.fields}, document ${it.document.size} bytes, request ${it.requestId}") }
        }
        // Any other state is printed as its number.
        val state = mapOf(PrintJobInfo.STATE_COMPLETED to "completed", PrintJobInfo.STATE_FAILED to "failed")
        println("job: " + (state[spooler.states[job]] ?: "state ${spooler.states[job]}") + (spooler.errors[job]?.let { ": $it" } ?: ""))
        println("unlink: " + react.call { module.unlink(it) })
        listOfNotNull(cloud, edge, cloudNode).forEach { it.close() }
    }
}
