package client.scene

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object SceneTileHeights {

    /** 105x105 scratch heights, allocated by InterfaceArray.initTerrainBuffers. */
    @JvmField
    var tileHeights: Array<IntArray>? = null

    /**
     * Facing (0..2047) of the 3-bit direction codes. Code c is the step (dPathX, dPathY):
     * 0 (-1,+1), 1 (0,+1), 2 (+1,+1), 3 (-1,0), 4 (+1,0), 5 (-1,-1), 6 (0,-1), 7 (+1,-1);
     * the angle is atan2(-dPathY, -dPathX) * 2048 / 2pi and 2047.
     */
    @JvmField
    var DIRECTION_ANGLES: IntArray? = intArrayOf(1792, 1536, 1280, 0, 1024, 256, 512, 768)

    @JvmStatic
    fun destroy() {
        // The angle table is nulled as well, so lookups after destroy fail.
        tileHeights = null
        DIRECTION_ANGLES = null
    }
}
