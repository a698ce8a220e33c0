/*
 * Fills both lookup tables once, when the object is first initialized, and also holds a chat
 * message count and a carried weight value.
 */
package client.skill

import kotlin.jvm.JvmField
import kotlin.math.pow

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!tc")
object Stats {

    @OriginalMember(owner = "client!gb", name = "w", descriptor = "[Z")
    var skillEnabled: BooleanArray? = null

    @OriginalMember(owner = "client!tc", name = "l", descriptor = "[I")
    @JvmField
    var xpForLevel: IntArray? = null

    @OriginalMember(owner = "client!da", name = "S", descriptor = "I")
    var chatMessageCount: Int = 0

    @OriginalMember(owner = "client!ab", name = "u", descriptor = "I")
    var carriedWeight: Int = 0

    init {
        val skillEnabled = BooleanArray(25)
        // Skills 0-22 are enabled
        for (i in 0..22) {
            skillEnabled[i] = true
        }
        // Skills 23 and 24 are disabled
        skillEnabled[23] = false
        skillEnabled[24] = false
        Stats.skillEnabled = skillEnabled

        // Entry i is built from term i+1. For example, i=0 gives 1+300*2^(1/7)≈332.2, truncated to
        // 332, so 332/4=83. The next term is 367, the total becomes 699, and 699/4=174.
        val xpForLevel = IntArray(99)
        var totalXp = 0
        for (i in 0 until 99) {
            val nextLevel = i + 1
            val xpForCurrentLevel = (nextLevel + 300.0 * 2.0.pow(nextLevel / 7.0)).toInt()
            totalXp += xpForCurrentLevel
            // The division is applied to the running total rather than to each term, so truncation
            // errors do not accumulate across levels.
            xpForLevel[i] = totalXp / 4
        }
        Stats.xpForLevel = xpForLevel
    }
}
