package com.garvomex.android.printerprovider.printattributes

import android.print.PrintAttributes
import android.printservice.PrintJob

/** The duplex modes that GARVOMEXPrinter offers. */
enum class DuplexMode {
    NONE,
    LONG_EDGE,
    SHORT_EDGE,
}

/** The job's duplex mode; a job without one gets the printer's default, long edge. */
fun getDuplexMode(job: PrintJob?): DuplexMode =
    when (job?.info?.attributes?.duplexMode) {
        PrintAttributes.DUPLEX_MODE_NONE -> DuplexMode.NONE
        PrintAttributes.DUPLEX_MODE_SHORT_EDGE -> DuplexMode.SHORT_EDGE
        else -> DuplexMode.LONG_EDGE
    }
