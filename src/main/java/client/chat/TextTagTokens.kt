package client.chat

/**
 * Holder whose only member callers use is destroy(). The inline text tags themselves are parsed
 * by the font (SoftwareFont), so nothing is kept here.
 */
object TextTagTokens {
    /**
     * Empty on purpose: this holder keeps no state to release.
     */
    fun destroy() {
    }
}
