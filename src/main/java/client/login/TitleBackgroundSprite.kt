/*
 * Holds a few static helpers for the title screen and audio. One packs hue, lightness and
 * saturation into a 16-bit value. Another switches off an audio stream together with every
 * substream nested under it, and a nullable sprite slot can be cleared on its own.
 */
package client.login

import client.audio.PcmStream
import client.gfx.Pix32

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object TitleBackgroundSprite {
    @OriginalMember(owner = "client!kd", name = "H", descriptor = "I")
    const val TITLE_BG_COLOR: Int = 5063219

    @OriginalMember(owner = "client!oc", name = "f", descriptor = "Lclient!h;")
    var titleLeftHalfSprite: Pix32? = null

    /**
     * Pack an HSL triple into a 16-bit color, with lightness-dependent saturation attenuation.
     */
    @OriginalMember(owner = "client!oc", name = "a", descriptor = "(IIII)I")
    fun packHsl16(
        @OriginalArg(1) hue: Int,
        @OriginalArg(2) lightness: Int,
        @OriginalArg(3) saturation: Int,
    ): Int {
        var adjustedSaturation = saturation
        // Each threshold passed halves saturation again, so lightness above 243 divides it by 16.
        // Example: hue 100, lightness 200 and saturation 160 give 40, then (40/32) shl 7 = 128,
        // (100/4) shl 10 = 25600 and 200/2 = 100, which pack to 25828.
        if (lightness > 179) {
            adjustedSaturation /= 2
        }
        if (lightness > 192) {
            adjustedSaturation /= 2
        }
        if (lightness > 217) {
            adjustedSaturation /= 2
        }
        if (lightness > 243) {
            adjustedSaturation /= 2
        }
        // For inputs in 0..255, lightness fills bits 0-6, saturation bits 7-9 and hue bits 10-15.
        return (adjustedSaturation / 32 shl 7) + (hue / 4 shl 10) + (lightness / 2)
    }

    @OriginalMember(owner = "client!oc", name = "a", descriptor = "(I)V")
    fun clearStaticReferences() {
        titleLeftHalfSprite = null
    }

    @OriginalMember(owner = "client!oc", name = "a", descriptor = "(BLclient!fd;)V")
    fun haltPcmStreamTree(
        @OriginalArg(1) stream: PcmStream,
    ) {
        stream.active = false
        if (stream.sound != null) {
            stream.sound!!.mixSampleCount = 0
        }
        // Substreams come from the parent's first/next iteration pair, and each is halted
        // recursively before moving on, so the whole tree below the stream is turned off depth
        // first.
        var subStream: PcmStream? = stream.firstSubStream()
        while (subStream != null) {
            haltPcmStreamTree(subStream)
            subStream = stream.nextSubStream()
        }
    }
}
