package client.scene

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** The four per-level collision maps of the loaded scene. */
object SceneCollisionMaps {

    @JvmField
    var sceneCollisionMaps: Array<CollisionMap?>? = makeCollisionMaps()

    private fun makeCollisionMaps(): Array<CollisionMap?> {
        // Four levels of 104x104 maps, matching the scene size.
        return Array(4) { CollisionMap(104, 104) }
    }

    @JvmStatic
    fun releaseCollisionMaps() {
        // buildScene allocates new maps the next time it finds this null.
        sceneCollisionMaps = null
    }
}
