/*
 * Keeps global references to the sound effect mixer stream, the resampler and the audio channel,
 * and destroy drops all three at once.
 */
package client.audio

import org.openrs2.deob.annotation.OriginalMember

object AudioMixer {

    @OriginalMember(owner = "client!fa", name = "w", descriptor = "Lclient!qe;")
    @JvmField
    var sfxMixerStream: MixerPcmStream? = null

    @OriginalMember(owner = "client!se", name = "fb", descriptor = "Lclient!ed;")
    @JvmField
    var pcmResampler: PcmResampler? = null

    @OriginalMember(owner = "client!e", name = "y", descriptor = "Lclient!qc;")
    @JvmField
    var audioChannel: AudioChannel? = null

    @JvmStatic
    @OriginalMember(owner = "client!fa", name = "a", descriptor = "(B)V")
    fun destroy() {
        // No stop or close call is made on these objects before their references are cleared.
        sfxMixerStream = null
        pcmResampler = null
        audioChannel = null
    }
}
