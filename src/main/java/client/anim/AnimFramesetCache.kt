/*
 * Holds the loc model cache fields and the lookup that serves framesets from AnimationProvider's
 * 100-entry LRU cache, loading misses through LocationModelCache.loadAnimFrameset. After destroy
 * has nulled the frameset index, or AnimationProvider.destroy has nulled the cache,
 * getAnimFrameset throws NullPointerException.
 */
package client.anim

import client.cache.Js5MasterProvider
import client.loc.LocationModelCache
import client.model.Model
import client.proj.SpotAnimType
import client.proj.SpotAnimTypeCache
import client.util.LruCache

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object AnimFramesetCache {
    @OriginalMember(owner = "client!te", name = "m", descriptor = "Lclient!ja;")
    public var locSoftwareModelCache: LruCache? = LruCache(30)

    @OriginalMember(owner = "client!te", name = "n", descriptor = "[Lclient!p;")
    public var locModelBuffer: Array<Model?>? = arrayOfNulls(4)

    @OriginalMember(owner = "client!te", name = "b", descriptor = "(Z)V")
    public fun destroy() {
        locModelBuffer = null
        locSoftwareModelCache = null
        Js5MasterProvider.js5AnimFramesetIndex = null
    }

    @OriginalMember(owner = "client!oe", name = "a", descriptor = "(I)V")
    public fun clearLocAndSpotAnimModelCaches() {
        // Both caches are dereferenced with a null check, so this throws if either has already
        // been nulled.
        SpotAnimTypeCache.spotAnimTypeCache!!.clear()

        SpotAnimType.spotAnimModelCache!!.clear()
    }

    @OriginalMember(owner = "client!mc", name = "a", descriptor = "(BI)Lclient!rc;")
    public fun getAnimFrameset(@OriginalArg(1) id: Int): AnimFrameset? {
        // Framesets are cached by id in animFramesetCache, a cache of 100 entries.
        var cached = AnimationProvider.animFramesetCache!!.get(id) as AnimFrameset?
        if (cached != null) {
            return cached
        }

        // This uses both the frameset index and the config index, and each must still be non-null.
        cached = LocationModelCache.loadAnimFrameset(
            Js5MasterProvider.js5AnimFramesetIndex!!,
            Js5MasterProvider.js5IndexConfig!!,
            id
        )

        // Null results are not stored, so a failed load is attempted again on the next call.
        if (cached != null) {
            AnimationProvider.animFramesetCache!!.put(id, cached)
        }

        return cached
    }
}
