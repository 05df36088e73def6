package com.garvomex.android.printerprovider

import com.garvomex.android.PrintClientTest
import com.garvomex.android.printerprovider.store.Target
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class GARVOMEXPrintProviderTest : PrintClientTest() {
    @Test
    fun aRefreshWithoutCloudNodeClearsCachedCloudNodesAndUpdatesStoredEdgeNodes() {
        link()
        offMain {
            targetDao().insertTarget(Target("cloud-1", listOf("http://localhost:1"), "CLOUDNODE", null, null))
            targetDao().insertTarget(Target("edge-1", listOf("https://localhost:2"), "EDGENODE", null, null))
        }
        // The cloud lists only edge-1, at a new address, and no cloud node, so after the refresh
        // cloud-1 is gone and edge-1 holds port 3.
        cloud.addTarget(ORG, "edge-1", listOf("https://localhost:3"), "EDGENODE")

        runBlocking { GARVOMEXPrintProvider.getInstance().refreshEdgeNodes(context) }

        assertEquals(emptyList<Target>(), offMain { targetDao().getCloudnodesAsync() })
        assertEquals(listOf("https://localhost:3"), offMain { targetDao().getEdgenodesAsync() }.single().targetAddresses)
    }
}
