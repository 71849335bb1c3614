/*
 * Process-wide holder for a customer-initiation object; null until something assigns it.
 */
package one.upswing.sdk

object UpswingCustomerHolder {
    var initiateCustomer: IUpswingInitiateCustomer? = null
}
