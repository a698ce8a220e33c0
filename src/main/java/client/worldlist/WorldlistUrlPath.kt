package client.worldlist

import kotlin.jvm.JvmStatic

/**
 * Holds the world list request of the title screen: whether the player asked for the selector
 * and the list is being fetched.
 */
public object WorldlistUrlPath {
    @JvmField
    public var requested: Boolean = false

    @JvmStatic
    public fun destroy() {
        // Back to no pending request.
        requested = false
    }
}
