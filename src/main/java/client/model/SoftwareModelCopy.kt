package client.model

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Scratch buffers for projecting model vertices to the screen. */
object SoftwareModelCopy {

    @JvmField
    var projectedX: IntArray? = IntArray(4096)

    @JvmField
    var projectedY: IntArray? = IntArray(4096)

    @JvmField
    var projectedZ: IntArray? = IntArray(4096)

    /**
     * The three buffers stay null after this; nothing in this object allocates them again.
     */
    @JvmStatic
    fun releaseRasterizerBuffers() {
        projectedX = null
        projectedY = null
        projectedZ = null
    }
}
