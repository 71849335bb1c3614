package one.upswing.sdk

/** The partner's answer to a customer initiation. */
sealed class CustomerInitiationResponse
