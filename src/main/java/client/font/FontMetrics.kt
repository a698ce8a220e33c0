package client.font

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Holds the per-frame heights of the last decoded sprite group. */
public object FontMetrics {
    /**
     * SoftwareFont and Js5SpriteLoader read this with !!, so it must be set before they run.
     */
    @JvmField
    public var spriteHeights: IntArray? = null

    /** An explicit setter: SpriteGroupLoader calls it by name. */
    @JvmStatic
    public fun setSpriteHeights(heights: IntArray?) {
        spriteHeights = heights
    }

    @JvmStatic
    public fun destroy() {
        spriteHeights = null
    }
}
