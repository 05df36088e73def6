/*
 * Describes the virtual printer to the Android print framework as a PrinterInfo with a fixed name,
 * idle status and a capability set. The capabilities offer colour and monochrome with colour as
 * the default, one 600x600 dpi resolution, the listed media sizes and all three duplex modes with
 * long edge as the default. The default media size follows the device's first locale.
 * toAndroidPrinter rebuilds the capabilities on every call, so a change of locale shows up the
 * next time the printer is added.
 */
package com.garvomex.android.printerprovider

import android.content.Context
import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.util.Log
import java.util.Locale

class GARVOMEXPrinter(private val context: Context, private val printerId: PrinterId) {
    companion object {
        private const val TAG = "GARVOMEX_PRINTER"
        /**
         * Display name shown to users in the system print dialog.
         */
        private const val GARVOMEX_PRINTER_NAME = "PaperCut Printer"
        // The media sizes offered by the printer
        private val SUPPORTED_MEDIA_SIZES = listOf(
            // common
            PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.NA_LETTER,

            // unlikely but possible
            PrintAttributes.MediaSize.NA_LEGAL, PrintAttributes.MediaSize.NA_INDEX_5X8,
            PrintAttributes.MediaSize.NA_LEDGER, PrintAttributes.MediaSize.ISO_A0,
            PrintAttributes.MediaSize.ISO_A1, PrintAttributes.MediaSize.ISO_A2,
            PrintAttributes.MediaSize.ISO_A3, PrintAttributes.MediaSize.ISO_A6,
            PrintAttributes.MediaSize.ISO_A7, PrintAttributes.MediaSize.ISO_A8,
            PrintAttributes.MediaSize.ISO_A9, PrintAttributes.MediaSize.ISO_A10,
            PrintAttributes.MediaSize.JIS_B0, PrintAttributes.MediaSize.JIS_B1,
            PrintAttributes.MediaSize.JIS_B2, PrintAttributes.MediaSize.JIS_B3,
            PrintAttributes.MediaSize.JIS_B4, PrintAttributes.MediaSize.JIS_B5,
            PrintAttributes.MediaSize.JIS_B6, PrintAttributes.MediaSize.JIS_B7,
            PrintAttributes.MediaSize.JIS_B8, PrintAttributes.MediaSize.JIS_B9,
            PrintAttributes.MediaSize.JIS_B10)
        // The only resolution offered, 600x600 dpi, also used as the default
        private val defaultResolution = PrintAttributes.Resolution("default", "default", 600, 600)
    }

    /**
    Builds the capabilities of the GARVOMEX printer
     */
    private fun getCapabilities(): PrinterCapabilitiesInfo {
        Log.d(TAG, "returning printer caps")
        val capabilities = PrinterCapabilitiesInfo.Builder(printerId)
                // The first argument is a bitmask of the supported modes, and the second, the
                // default, must be one of them.
                capabilities.setColorModes(PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME,
                        PrintAttributes.COLOR_MODE_COLOR)
        capabilities.addResolution(defaultResolution, true)

        // Reads the first entry of the configured locale list, which is the user's
        // highest-priority locale.
        val locale = context.resources.configuration.locales[0]
        Log.d(TAG, "device locale: ${locale.displayCountry}")
        // Despite its name, this flag is also true for Canada. For example, en_CA gives country
        // "CA", which matches, so Letter is the default; fr_FR gives "FR", so A4 is the default.
        val isInUS = (locale.country == Locale.CANADA.country || locale.country == Locale.US.country)

        // Letter is the default size in the US and Canada, A4 everywhere else
        SUPPORTED_MEDIA_SIZES.forEach {
            if (isInUS)
                // Each size appears once in the list, so exactly one entry is marked as the
                // default in either branch.
                capabilities.addMediaSize(it, it == PrintAttributes.MediaSize.NA_LETTER)
            else
                capabilities.addMediaSize(it, it == PrintAttributes.MediaSize.ISO_A4)
        }

        // Long-edge duplex is the default, so jobs print two-sided unless the user picks
        // otherwise.
        capabilities.setDuplexModes(PrintAttributes.DUPLEX_MODE_NONE or PrintAttributes.DUPLEX_MODE_LONG_EDGE or
                PrintAttributes.DUPLEX_MODE_SHORT_EDGE, PrintAttributes.DUPLEX_MODE_LONG_EDGE)

        return capabilities.build()
    }

    fun toAndroidPrinter(): PrinterInfo {
        Log.d(TAG, "generating PrinterInfo object")
        // The status is always reported as idle; no call here changes it.
        val info = PrinterInfo.Builder(printerId, GARVOMEX_PRINTER_NAME, PrinterInfo.STATUS_IDLE)

        info.setCapabilities(getCapabilities())
        return info.build()
    }
}
