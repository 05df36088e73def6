package com.garvomex.android.printerprovider.printattributes

import android.print.PrintAttributes
import android.printservice.PrintJob

/** The colour modes that GARVOMEXPrinter offers. */
enum class ColorMode {
    COLOR,
    MONOCHROME,
}

/** The job's colour mode; a job without one gets the printer's default, colour. */
fun getColorMode(job: PrintJob?): ColorMode =
    when (job?.info?.attributes?.colorMode) {
        PrintAttributes.COLOR_MODE_MONOCHROME -> ColorMode.MONOCHROME
        else -> ColorMode.COLOR
    }
