package client.world3d

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Scratch state of the 3D view draw pass (the view itself is a stand-in that draws nothing). */
object ViewportDraw {

    /** Tiles visible from each camera angle; null until a view is drawn. */
    @JvmField
    var visibilityMap: Array<Array<BooleanArray>>? = null

    @JvmStatic
    fun destroy() {
        // The map is null again, as it was before the first draw.
        visibilityMap = null
    }
}
