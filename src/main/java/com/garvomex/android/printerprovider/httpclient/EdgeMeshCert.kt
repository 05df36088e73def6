/*
 * Checks a certificate against a stored fingerprint. It hashes the certificate's encoded bytes
 * with the given or default digest algorithm and compares the result with MessageDigest.isEqual.
 */
package com.garvomex.android.printerprovider.httpclient

import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

/*########################################################################
#
# Edge MEsh cert
#
# Contains the fingerprint of a certificate and the digest algorithm
# it was computed with (SHA-256 when none is given).
#
########################################################################*/
class EdgeMeshCert (private val fingerprint: ByteArray?, private val algorithm: String?){
    companion object {
        const val TAG = "EdgeMeshCert"
        const val DEFAULT_ALGORITHM = "SHA-256"
    }
    @Throws(CertificateEncodingException::class)
    fun verify( cert: X509Certificate): Boolean {
        try {
            // SHA-256 is used unless a non-empty algorithm name is given, in which case that name
            // replaces it.
            var messageDigest = MessageDigest.getInstance(DEFAULT_ALGORITHM)
            if (algorithm != null && algorithm.isNotEmpty()) {
                messageDigest = MessageDigest.getInstance(algorithm)
            }
            Log.d(TAG, "Using algorithm: ${messageDigest.algorithm}")
            messageDigest.reset()
            val certBytes = cert.encoded
            val digest = messageDigest.digest(certBytes)
            return MessageDigest.isEqual(digest, fingerprint)
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "invalid algorithm ${algorithm} used in fingerprint")
        }
        return false
    }
}
