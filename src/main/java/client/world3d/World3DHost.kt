package client.world3d

import client.cache.Js5MasterProvider
import client.i18n.JagString

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Holds the scene graph of the loaded map. */
object World3DHost {

    /**
     * A fresh scene is created when this object loads; after [destroy] this stays null until
     * assigned again.
     */
    @JvmField
    var world3D: World3D? = World3D(4, 104, 104)

    /** Highest level drawn; 99 means no limit. */
    @JvmField
    var maxLevel: Int = 99

    /** Plain decimal text of [value]. */
    @JvmStatic
    fun intToString(value: Int): JagString {
        return Js5MasterProvider.intToString(value, false)
    }

    @JvmStatic
    fun destroy() {
        // Drops the scene so it can be collected; readers must handle null from here on.
        world3D = null
    }
}
