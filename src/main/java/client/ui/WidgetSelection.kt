package client.ui

/** Holder whose only member callers use is destroy(); it keeps no state of its own. */
object WidgetSelection {
    /**
     * Empty, because there is nothing to release.
     */
    fun destroy() {
    }
}
