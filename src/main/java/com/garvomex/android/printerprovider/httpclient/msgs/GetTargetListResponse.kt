/*
 * The cloud's answer to a target list request; targets may be null.
 */
package com.garvomex.android.printerprovider.httpclient.msgs

data class GetTargetListResponse(
    val targets: List<Target>?,
)
