package client.proj

import client.util.LinkList
import client.util.LruCache
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object ProjectileState {

    /** Disk-write requests shared with the provider thread; lock it while touching it. */
    @JvmField
    var diskRequestQueue: LinkList? = LinkList()

    /** Projectiles in flight. */
    @JvmField
    var projAnimEntityList: LinkList? = LinkList()

    /** The floor underlay type cache. */
    @JvmField
    var fluTypeCache: LruCache? = LruCache(64)

    /** Row widths of the round minimap mask. */
    @JvmField
    var minimapRowWidths: IntArray? = null

    @JvmStatic
    fun destroy() {
        // diskRequestQueue is not cleared here and stays set after destroy.
        projAnimEntityList = null
        fluTypeCache = null
        minimapRowWidths = null
    }
}
