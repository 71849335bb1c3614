/*
 * The callback form lets an implementer answer later, outside the calling stack.
 */
package one.upswing.sdk

/** The partner's side of customer initiation: it answers through the callback. */
interface IUpswingInitiateCustomer {
    fun initiateCustomer(responseCallback: (CustomerInitiationResponse) -> Unit)
}
