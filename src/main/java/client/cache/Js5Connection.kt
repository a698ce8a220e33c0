package client.cache

import client.net.ClientStream
import client.net.PrivilegedRequest
import kotlin.jvm.JvmField

/** State of the js5 connection and its handshake. */
object Js5Connection {

    @JvmField var js5Stream: ClientStream? = null
    /**
     * Status as set by SignLink: 0 pending, 1 socket open, 2 failed.
     */
    @JvmField var js5ConnectRequest: PrivilegedRequest? = null

    /** Handshake step 0..4. */
    @JvmField var js5HandshakeStep: Int = 0
    @JvmField var js5HandshakeStartMs: Long = 0L
    @JvmField var js5ConnectionRetries: Int = 0
    /**
     * Kept apart from js5ConnectionRetries.
     */
    @JvmField var js5ReconnectAttempts: Int = 0

    /**
     * XOR key applied to every received byte when non-zero. It is a Number because callers
     * compare it with `0` and also assign it a Byte: the value is the initial Int 0 or a key 1..255.
     */
    @JvmField var js5XorCipherKey: Number = 0
}
