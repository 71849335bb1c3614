/*
 * Holds one process-wide PciListener, replaced on each initialize call.
 */
package one.upswing.sdk.util

object CustomerHandler {

    var pciListener: PciListener? = null

    fun initialize(pciListener: PciListener) {
        this.pciListener = pciListener
    }

}
