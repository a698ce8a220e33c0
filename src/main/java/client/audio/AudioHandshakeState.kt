/*
 * Stores global audio output settings that initSoundSystem fills in: the stereo flag from the
 * caller, a fixed 22050 sample rate and a fixed midiBufferSize of 2.
 */
package client.audio

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object AudioHandshakeState {
    @OriginalMember(owner = "client!u", name = "Q", descriptor = "I")
    @JvmField
    var audioSampleRate: Int = 0

    @OriginalMember(owner = "client!i", name = "s", descriptor = "Z")
    @JvmField
    var stereoEnabled: Boolean = false

    @OriginalMember(owner = "client!ec", name = "I", descriptor = "I")
    @JvmField
    var midiBufferSize: Int = 0

    @JvmStatic
    @OriginalMember(owner = "client!be", name = "a", descriptor = "(ZIII)V")
    fun initSoundSystem(@OriginalArg(0) stereo: Boolean) {
        // Until this runs, all three fields hold their zero or false defaults.
        midiBufferSize = 2
        stereoEnabled = stereo
        audioSampleRate = 22050
    }
}
