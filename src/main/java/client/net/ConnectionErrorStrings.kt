package client.net

/** Holder for connection-error strings; nothing is kept here yet. */
object ConnectionErrorStrings {

    /**
     * Does nothing; no state is held here to release.
     */
    fun destroy() {
    }
}
