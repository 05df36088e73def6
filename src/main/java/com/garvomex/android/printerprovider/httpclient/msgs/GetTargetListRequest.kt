package com.garvomex.android.printerprovider.httpclient.msgs

/** Asks the cloud for the targets with these ids; the empty list asks for every target. */
data class GetTargetListRequest(
    val targetIds: List<String>,
)
