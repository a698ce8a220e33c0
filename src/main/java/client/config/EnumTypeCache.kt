package client.config

import client.cache.Js5MasterProvider
import client.net.Packet
import client.util.LruCache
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * LRU cache of parsed [EnumType] definitions, keyed by enum id.
 * @see client!qb
 */
object EnumTypeCache {

    /** @see client!qb.a */
    @OriginalMember(owner = "client!qb", name = "a", descriptor = "Lclient!ja;")
    var enumTypeCache: LruCache? = LruCache(64)

    /** @see client!qb.d */
    @OriginalMember(owner = "client!qb", name = "d", descriptor = "I")
    var dragStartX: Int = 0

    /** @see client!qb.g */
    @OriginalMember(owner = "client!qb", name = "g", descriptor = "I")
    var mediumBufferPoolCount: Int = 0

    /**
     * Releases the enum cache.
     * @see client!qb.b
     */
    @OriginalMember(owner = "client!qb", name = "b", descriptor = "(I)V")
    fun destroy() {
        // After this, getEnumType throws on the first call, since it dereferences the cache with
        // !!.
        enumTypeCache = null
    }

    /**
     * Look up enum `id` from the cache, parsing + caching the definition on miss (an empty
     * [EnumType] if the file is absent).
     * @see client!ra.a
     */
    @OriginalMember(owner = "client!ra", name = "a", descriptor = "(IB)Lclient!se;")
    fun getEnumType(@OriginalArg(0) id: Int): EnumType {
        var obj: EnumType? = enumTypeCache!!.get(id) as EnumType?
        if (obj != null) return obj

        // Archive 8 holds enum definitions, one file per id.
        val bytes: ByteArray? = Js5MasterProvider.js5Index!!.getFile(8, id)
        obj = EnumType()
        // A missing file still produces and caches a default EnumType, so later lookups for that
        // id never hit the index again.
        if (bytes != null) obj.decode(Packet(bytes))

        enumTypeCache!!.put(id, obj)
        return obj
    }

}
