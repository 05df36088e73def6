/*
 * Static helpers: one drains a stream into a byte array, and the other builds a print request id
 * from random characters and the current local time.
 */
package com.garvomex.android.printerprovider

import android.text.format.DateFormat
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.SecureRandom
import java.util.Date

class Util {
    companion object {
        private const val ALPHANUMERIC_MASK ="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private const val REQUEST_ID_RAND_LENGTH = 16
        private val RNG = SecureRandom()
        /**
         * Reads the stream to its end into memory and closes it, so the caller cannot read it
         * again afterwards.
         */
        fun toByteArray(inputStream: InputStream) : ByteArray {
            return inputStream.use {
                ByteArrayOutputStream().use {
                    inputStream.copyTo(it)
                    it.toByteArray()
                }
            }
        }

       fun printRequestId(): String {
            val date = Date(System.currentTimeMillis())
            // The result is 16 random letters or digits, a dash, and a 14-digit timestamp, so 31
            // characters in all.
            return String.format("%s-%s", randomAlphanumericString(REQUEST_ID_RAND_LENGTH), DateFormat.format("yyyyMMddHHmmss", date))
        }
    private fun randomAlphanumericString(length: Int): String =
            (1..length)
                    .map { ALPHANUMERIC_MASK[RNG.nextInt(ALPHANUMERIC_MASK.length)] }
                    .joinToString("")

    }
}
