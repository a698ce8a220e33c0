/*
 * Fills fixed-point lookup tables when the object is first used: truncated reciprocals of small
 * integers, and 2048-step sine and cosine tables.
 */
package client.gfx

import kotlin.math.cos
import kotlin.math.sin

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!af")
public object Pix3D : Pix2D() {
    @JvmField
    @OriginalMember(owner = "client!af", name = "V", descriptor = "[I")
    public var reciprocal15: IntArray? = IntArray(512)

    @JvmField
    @OriginalMember(owner = "client!af", name = "X", descriptor = "[I")
    public var cosineTable: IntArray? = IntArray(2048)

    @JvmField
    @OriginalMember(owner = "client!af", name = "P", descriptor = "[I")
    public var sineTable: IntArray? = IntArray(2048)

    @JvmField
    @OriginalMember(owner = "client!af", name = "db", descriptor = "[I")
    public var reciprocal16: IntArray? = IntArray(2048)

    init {
        // Starts at 1 to avoid dividing by zero, so index 0 stays 0; for example, entry 3 holds
        // 32768/3 = 10922.
        for (i in 1..511) {
            reciprocal15!![i] = 32768 / i
        }

        for (i in 1..2047) {
            reciprocal16!![i] = 65536 / i
        }

        for (i in 0..2047) {
            // Values are scaled by 65536 and truncated toward zero.
            sineTable!![i] = (65536.0 * sin(i.toDouble() * 0.0030679615)).toInt()
            cosineTable!![i] = (65536.0 * cos(i.toDouble() * 0.0030679615)).toInt()
        }
    }
}
