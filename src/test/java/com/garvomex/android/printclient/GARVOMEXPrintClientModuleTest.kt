package com.garvomex.android.printclient

import com.facebook.react.bridge.ReadableMap
import com.garvomex.android.PrintClientTest
import com.garvomex.android.printerprovider.store.BaseUrlStore
import com.garvomex.android.printerprovider.store.Target
import com.garvomex.android.stubs.PrintCloudStub
import com.garvomex.android.stubs.ReactNativeStub.Settled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GARVOMEXPrintClientModuleTest : PrintClientTest() {
    @Test
    fun linkStoresTheClaimedTokenItsOrgAndTheBaseUrl() {
        assertEquals(Settled("resolve", listOf("successfully linked")), link())

        val user = offMain { userJWTDao().getUser() }!!
        assertEquals(ORG, user.orgId)
        assertTrue(user.userJwt.isNotEmpty())
        assertEquals(cloud.url, BaseUrlStore().get(context))
    }

    @Test
    fun linkWithARefusedCodeRejectsWithTheStatusCode() {
        val settled = link(code = "wrong-code")

        assertEquals("reject", settled.method)
        assertEquals("http_error", settled.args[0])
        assertEquals(401, (settled.args[2] as ReadableMap).getInt("statusCode"))
        assertNull(offMain { userJWTDao().getUser() })
    }

    @Test
    fun linkWhereNothingAnswersRejectsWithIoException() {
        val nowhere = PrintCloudStub().apply { close() }.url

        val settled = link(baseUrl = nowhere)

        assertEquals("reject", settled.method)
        assertEquals("io_exception", settled.args[0])
    }

    @Test
    fun unlinkLeavesNoUserAndNoTargets() {
        link()
        // An edge target inserted by hand, so unlink is shown to clear targets it never fetched.
        offMain { targetDao().insertTarget(Target("edge-1", listOf("https://localhost:1"), "EDGENODE", null, null)) }
        assertNotNull(offMain { userJWTDao().getUser() })

        assertEquals(Settled("resolve", listOf("successfully unlinked")), call { module.unlink(it) })

        assertNull(offMain { userJWTDao().getUser() })
        assertTrue(offMain { targetDao().getEdgenodesAsync() + targetDao().getCloudnodesAsync() }.isEmpty())
    }
}
