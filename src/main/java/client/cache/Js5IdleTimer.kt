package client.cache

import kotlin.jvm.JvmField

object Js5IdleTimer {

    /** Time of the last js5 poll, in ms. */
    @JvmField var js5LastActivityMs: Long = 0L

    fun destroy() {
        // Restores the initial value.
        js5LastActivityMs = 0L
    }
}
