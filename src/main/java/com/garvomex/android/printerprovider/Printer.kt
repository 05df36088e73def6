package com.garvomex.android.printerprovider

import com.garvomex.android.printerprovider.httpclient.EdgeMeshCert

/**
 * An ID object for a physical printer
 *
 * @property id the id of the printer
 * @property targetUrl the URL that should be posted to in order to print to the printer
 * @property isCloudPrinter whether the printer is a cloud printer
 * @property fingerprint the certificate of the printer node
 */
data class Printer(val id: String, val targetUrl: String, val isCloudPrinter: Boolean, val fingerprint: EdgeMeshCert?)
