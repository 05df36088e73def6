/*
 * Stand-in for React Native's bridge, the host of the print client's module: it creates the
 * modules of a ReactPackage, finds one by the name JS uses, and calls its methods off the main
 * thread as the bridge does, with a promise that records how it was settled.
 */
package com.garvomex.android.stubs

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

class ReactNativeStub(context: Context, reactPackage: ReactPackage) {
    /** How a promise was settled: "resolve" or "reject", with its arguments. */
    data class Settled(val method: String, val args: List<Any?>)

    private val modules = reactPackage.createNativeModules(ReactApplicationContext(context))

    fun module(name: String): NativeModule = modules.single { it.name == name }

    fun call(method: (Promise) -> Unit): Settled {
        var settled: Settled? = null
        val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
            settled = Settled(m.name, args.orEmpty().toList())
            null
        } as Promise
        thread { method(promise) }.join()
        return settled ?: error("the promise was never settled")
    }
}
