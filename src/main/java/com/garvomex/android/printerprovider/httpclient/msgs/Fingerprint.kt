package com.garvomex.android.printerprovider.httpclient.msgs

/** A node's certificate fingerprint, Base64 text, and the digest algorithm it was made with. */
data class Fingerprint(
    val fingerprint: String?,
    val algorithm: String?,
)
