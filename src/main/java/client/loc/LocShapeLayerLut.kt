package client.loc

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Shape-to-layer table and body colour swatches, both nulled by destroy.
 */
object LocShapeLayerLut {

    /** Scene layer of each loc shape 0..22: 0 wall, 1 wall decoration, 2 location, 3 ground decoration. */
    @JvmField
    var SHAPE_LAYERS: IntArray? = intArrayOf(0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3)

    /** Replacement colours per body colour slot (the alternative set for the other game mode). */
    @JvmField
    var defaultBodyColorSwatches: Array<ShortArray>? = arrayOf(
        shortArrayOf(1066, 9258, 17450, 25642, -31702),
        shortArrayOf(2100, 10292, 18484, 26676, -30668),
        shortArrayOf(3134, 11326, 19518, 27710, -29634),
        shortArrayOf(4168, 12360, 20552, 28744, -28600),
        shortArrayOf(5202, 13394, 21586, 29778, -27566),
    )

    /**
     * After this both tables are null, so readers must handle null.
     */
    @JvmStatic
    fun destroy() {
        SHAPE_LAYERS = null
        defaultBodyColorSwatches = null
    }
}
