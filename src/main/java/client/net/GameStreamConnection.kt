package client.net

import client.cache.Js5Connection
import kotlin.jvm.JvmField

object GameStreamConnection {

    /** The logged-in game stream. */
    @JvmField var gameStream: ClientStream? = null

    /** The socket stream while the js5 handshake runs. */
    @JvmField var gameConnection: ClientStream? = null

    /** Cycles to wait before the next js5 connect attempt. */
    @JvmField var serverTimeoutCycles: Int = 0

    /** Closes and drops the js5 stream and a pending handshake stream. */
    fun closeSocket() {
        // Each close is guarded on its own, so a failure on one stream still lets both references
        // be dropped.
        try {
            Js5Connection.js5Stream?.close()
        } catch (_: Exception) {
        }
        Js5Connection.js5Stream = null
        try {
            gameConnection?.close()
        } catch (_: Exception) {
        }
        gameConnection = null
    }

    /**
     * Drops the references without closing the streams.
     */
    fun destroy() {
        gameStream = null
        gameConnection = null
    }
}
