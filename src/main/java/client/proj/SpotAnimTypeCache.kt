/*
 * Loads SpotAnimType configs on demand from group 13 of js5Config and keeps them in a shared LRU
 * cache keyed by id.
 */
package client.proj

import client.net.Packet
import client.player.PlayerDesignDefaults
import client.util.LruCache

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object SpotAnimTypeCache {

    @OriginalMember(owner = "client!nd", name = "k", descriptor = "Lclient!ja;")
    var spotAnimTypeCache: LruCache? = LruCache(64)

    @OriginalMember(owner = "client!fb", name = "b", descriptor = "(II)Lclient!ta;")
    fun getSpotAnimType(
        @OriginalArg(0) id: Int
    ): SpotAnimType {
        var type = spotAnimTypeCache!!.get(id) as SpotAnimType?
        if (type != null) {
            return type
        }

        // A missing file still yields a type with default fields and its id set, and that type is
        // cached like any other.
        val data = PlayerDesignDefaults.js5Config!!.getFile(13, id)

        type = SpotAnimType()
        type.id = id

        if (data != null) {
            type.decode(Packet(data))
        }

        spotAnimTypeCache!!.put(id, type)
        return type
    }

    @OriginalMember(owner = "client!nd", name = "b", descriptor = "(B)V")
    fun destroy() {
        // After this, getSpotAnimType throws on the !! dereference until the cache is reassigned.
        spotAnimTypeCache = null
    }
}
