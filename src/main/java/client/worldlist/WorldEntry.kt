package client.worldlist

import client.i18n.JagString

import kotlin.jvm.JvmField

/** One world of the world list. */
public class WorldEntry {
    @JvmField
    public var worldId: Int = 0

    @JvmField
    public var members: Boolean = false

    /**
     * May stay null; a world can have no activity text.
     */
    @JvmField
    public var activity: JagString? = null

    /** -1 when the world is offline. */
    @JvmField
    public var playerCount: Int = 0

    @JvmField
    public var host: String? = null

    @JvmField
    public var port: Int = 0

    /** Position in the list as received, the sort key of last resort. */
    @JvmField
    public var index: Int = 0

    @JvmField
    public var flagId: Int = 0
}
