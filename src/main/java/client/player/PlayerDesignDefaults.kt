package client.player

import client.cache.Js5Index
import client.gfx.Pix8
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Default player colour tables and the js5 indices the config decoders read. */
object PlayerDesignDefaults {

    /** The config archive (spot anims group 13, seqs 12, locs 6, varbits 14, varps 16). */
    @JvmField
    var js5Config: Js5Index? = null

    /** The config archive as the obj decoder reads it (group 10). */
    @JvmField
    var js5ObjConfig: Js5Index? = null

    @JvmField
    var worldSelectorButtons: Array<Pix8?>? = null

    /** The base colours (16-bit HSL) of body models that player colours replace, per slot. */
    @JvmField
    var bodyPartBaseColors: Array<ShortArray>? = null

    /**
     * Each row has one entry per colour choice. Values above 32767 show as negative because Short
     * is signed; only the 16-bit pattern matters.
     */
    @JvmField
    var defaultEquipColors: Array<ShortArray>? = arrayOf(
        shortArrayOf(424, 7728, 15032, 21952, 29256, -28976),
        shortArrayOf(9640, 16944, 24248, 31168, -27064, -19760),
        shortArrayOf(18856, 26160, -32072, -25152, -17848, -10544),
        shortArrayOf(28072, -30160, -22856, -15936, -8632, -1328),
        shortArrayOf(-28248, -20944, -13640, -6720, 584, 7888),
    )

    /**
     * Five rows of five, stored in the same signed 16-bit form as defaultEquipColors.
     */
    @JvmField
    var defaultBodyColors: Array<ShortArray>? = arrayOf(
        shortArrayOf(3358, 3370, 3382, 3394, 3406),
        shortArrayOf(14622, 14634, 14646, 14658, 14670),
        shortArrayOf(25886, 25898, 25910, 25922, 25934),
        shortArrayOf(-28386, -28374, -28362, -28350, -28338),
        shortArrayOf(-17122, -17110, -17098, -17086, -17074),
    )

    @JvmField
    var defaultSkinColors: ShortArray? = shortArrayOf(8616, 8626, 8636, 8646, 8656)

    @JvmField
    var playerDesignDefaultColors: ShortArray? = shortArrayOf(576, 13888, 27200, -25024, -11712)

    @JvmField
    var designClothColors: Array<ShortArray>? = arrayOf(
        shortArrayOf(690, 12984, 25278, -27964, -15670),
        shortArrayOf(5810, 18104, 30398, -22844, -10550),
        shortArrayOf(10930, 23224, -30018, -17724, -5430),
        shortArrayOf(16050, 28344, -24898, -12604, -310),
        shortArrayOf(21170, -32072, -19778, -7484, 4810),
    )

    @JvmStatic
    fun destroy() {
        // js5Config and js5ObjConfig are left set; only the colour tables and buttons are
        // released.
        worldSelectorButtons = null
        bodyPartBaseColors = null
        defaultEquipColors = null
        defaultBodyColors = null
        defaultSkinColors = null
        playerDesignDefaultColors = null
        designClothColors = null
    }
}
