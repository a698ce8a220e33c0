package client.net

import kotlin.jvm.JvmField

/**
 * Holds the connection used by the login exchange; nothing else in this file sets or reads it.
 */
object LoginStreamConnection {

    /** The stream the login exchange runs over. */
    @JvmField var loginStream: ClientStream? = null

    /**
     * Only clears the reference; nothing here closes the stream.
     */
    fun destroy() {
        loginStream = null
    }
}
