package one.upswing.sdk

class ScheduledRefreshAction(private val owner: SdkJsBridge) {
    /**
     * run gives the block access to the owner's parent; this suspends until refresh returns.
     */
    suspend fun task() = owner.run {
        parent.refresh()
    }
}
