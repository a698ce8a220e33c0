/*
 * Holds shared filter state as two 2x8 coefficient tables, one int and one float, with matching
 * gains. It also converts an octave value to a rate through a power-of-two scale.
 */
package client.audio

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object AudioFilterCoefs {

    @OriginalMember(owner = "client!hf", name = "e", descriptor = "I")
    var filterGainFixed = 0

    @OriginalMember(owner = "client!hf", name = "a", descriptor = "[[I")
    var filterCoefficientsFixed: Array<IntArray>? = Array(2) { IntArray(8) }

    @OriginalMember(owner = "client!hf", name = "d", descriptor = "[[F")
    var filterCoefficients: Array<FloatArray>? = Array(2) { FloatArray(8) }

    @OriginalMember(owner = "client!hf", name = "f", descriptor = "F")
    var filterGain = 0f

    @OriginalMember(owner = "client!hf", name = "a", descriptor = "(F)F")
    fun frequencyToAngularRate(@OriginalArg(0) octave: Float): Float {
        // Octave 0 gives 32.703197 × π / 11025 ≈ 0.009319, and each added octave doubles the
        // result, so octave 1 gives ≈ 0.018638.
        val radiansPerSample = (Math.pow(2.0, octave.toDouble()).toFloat()) * 32.703197f * 3.1415927f / 11025.0f
        return radiansPerSample
    }

    @JvmStatic
    @OriginalMember(owner = "client!hf", name = "a", descriptor = "()V")
    fun destroy() {
        // Only the two tables are released; both gain fields keep their values.
        filterCoefficients = null
        filterCoefficientsFixed = null
    }
}
