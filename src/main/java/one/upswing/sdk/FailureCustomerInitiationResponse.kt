package one.upswing.sdk

/** The partner could not give the customer's ids. */
class FailureCustomerInitiationResponse : CustomerInitiationResponse()
