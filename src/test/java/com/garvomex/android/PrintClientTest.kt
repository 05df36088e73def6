package com.garvomex.android

import android.content.Intent
import android.printservice.PrintService
import com.facebook.react.bridge.Promise
import com.garvomex.android.printclient.GARVOMEXPrintClientModule
import com.garvomex.android.printclient.GARVOMEXPrintClientPackage
import com.garvomex.android.printclient.ShadowArguments
import com.garvomex.android.printerprovider.GARVOMEXPrintService
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore
import com.garvomex.android.stubs.PrintCloudStub
import com.garvomex.android.stubs.PrintSpoolerStub
import com.garvomex.android.stubs.ReactNativeStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Hosts the print client as its hosts do: React Native calls the module off the main thread, and
 * the print spooler stand-in binds the service. Each test starts unlinked, with a fresh print
 * cloud stand-in that accepts CODE for ORG.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
abstract class PrintClientTest {
    companion object {
        const val CODE = "link-code"
        const val ORG = "org-1"
    }

    val context = RuntimeEnvironment.getApplication()
    lateinit var cloud: PrintCloudStub
    lateinit var react: ReactNativeStub
    lateinit var module: GARVOMEXPrintClientModule

    @Before
    fun startHosts() {
        cloud = PrintCloudStub()
        cloud.acceptCode(CODE, ORG)
        react = ReactNativeStub(context, GARVOMEXPrintClientPackage())
        module = react.module("GARVOMEXPrintClient") as GARVOMEXPrintClientModule
        call { module.unlink(it) }
    }

    @After
    fun stopCloud() = cloud.close()

    val store get() = GARVOMEXPrintServiceStore.getInstance(context)

    fun call(method: (Promise) -> Unit) = react.call(method)

    fun link(code: String = CODE, baseUrl: String = cloud.url) = call { module.link(code, baseUrl, "{\"app\":\"test\"}", it) }

    /** Room refuses the main thread, which is the test's. */
    fun <T> offMain(block: GARVOMEXPrintServiceStore.() -> T): T = runBlocking(Dispatchers.IO) { store.block() }

    fun bindService() = PrintSpoolerStub(
        Robolectric.buildService(GARVOMEXPrintService::class.java).create().get().onBind(Intent(PrintService.SERVICE_INTERFACE))!!)
}
