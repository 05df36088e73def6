/*
 * Holds one node's id, addresses, node type and optional spoolerCert fingerprint.
 */
package com.garvomex.android.printerprovider.httpclient.msgs

data class Target(
    val id: String,
    val addresses: List<String>,
    val nodeType: String,
    val spoolerCert: Fingerprint?,
)
