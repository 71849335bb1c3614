/*
 * Immutable record describing one SIM: its slot, subscription, carrier, display name, country and
 * default role.
 */
package one.upswing.sdk.util

data class SimCardDetail(
    val simIndex: Int,
    val simSlotNumber: Int,
    val simSubscriptionId: Int,
    val simCarrierName: String,
    val simDefaultType: SimDefaultType,
    val simDisplayName: String,
    val countryIso: String
) {
    /**
     * Prints every field in declaration order, separated by commas, matching the shape of the
     * generated data-class format.
     */
    override fun toString(): String {
        return "SimCardDetail(simIndex=$simIndex," +
                " simSlotNumber=$simSlotNumber," +
                " simSubscriptionId=$simSubscriptionId," +
                " simCarrierName=$simCarrierName," +
                " simDefaultType=$simDefaultType," +
                " simDisplayName=$simDisplayName" +
                ", countryIso=$countryIso)"
    }
}
