package client.proj

import client.util.LinkList
import client.util.LruCache
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object ProjectileState {

    /** Disk-write requests shared with the provider thread; lock it while touching it. */
    @JvmField
    var projectileList: LinkList? = LinkList()

    /** Projectiles in flight. */
    @JvmField
    var projAnimEntityList: LinkList? = LinkList()

    /** The floor underlay type cache. */
    @JvmField
    var modelCache: LruCache? = LruCache(64)

    /** Row widths of the round minimap mask. */
    @JvmField
    var minimapDotPixels: IntArray? = null

    @JvmStatic
    fun destroy() {
        projAnimEntityList = null
        modelCache = null
        minimapDotPixels = null
    }
}
