package client.player

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object PlayerAppearance {

    /** Percentage shown on the loading bar while the game assets load. */
    @JvmField
    var loadingProgress: Int = 0

    /** Per body part, the colours a player may pick. */
    @JvmField
    var bodyPartColorSwatches: Array<out ShortArray?>? = null

    /** Per colour slot, the replacement colours applied to body models. */
    @JvmField
    var bodyColorSwatches: Array<out ShortArray?>? = null

    /** The default colour per colour slot. */
    @JvmField
    var bodyColors: ShortArray? = null

    /** Body part kit per equipment slot. */
    @JvmField
    var bodyPartSlots: IntArray? = IntArray(PlayerEntity.BODY_SLOTS)

    /**
     * loadingProgress is not reset here. bodyPartSlots starts with PlayerEntity.BODY_SLOTS (12)
     * entries and is null after this call.
     */
    @JvmStatic
    fun destroy() {
        bodyPartColorSwatches = null
        bodyColorSwatches = null
        bodyColors = null
        bodyPartSlots = null
    }
}
