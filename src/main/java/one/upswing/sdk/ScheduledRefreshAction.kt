package one.upswing.sdk

class ScheduledRefreshAction(private val owner: JsEntryPoint) {
    /**
     * run gives the block access to the owner's fragment; this suspends until refresh returns.
     */
    suspend fun task() = owner.run {
        fragment.refresh()
    }
}
