/*
 * Carries a block of log text to send as one string.
 */
package com.garvomex.android.printerprovider.httpclient.msgs

data class LogsRequest(
    val logs: String,
)
