/*
 * It is not declared as a fun interface, so Kotlin implementers use an object expression.
 */
package one.upswing.sdk.util

/** Receives the PCI string that the page submits. */
interface PciListener {
    fun onPciSubmitted(pci: String)
}
