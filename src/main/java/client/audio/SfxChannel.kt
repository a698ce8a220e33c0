package client.audio

import client.scene.TileRenderState

import org.openrs2.deob.annotation.OriginalMember

/**
 * Exposes the music channel and the sound effect counters.
 */
public object SfxChannel {
    /**
     * Music channel, or `null`.
     */
    @OriginalMember(owner = "client!f", name = "z", descriptor = "Lclient!qc;")
    public var musicChannel: AudioChannel? = null

    /**
     * Number of queued sound effects.
     */
    @OriginalMember(owner = "client!ud", name = "bb", descriptor = "I")
    public var soundEffectQueueCount: Int = 0

    /**
     * Clears sound effect channel state.
     */
    @OriginalMember(owner = "client!f", name = "a", descriptor = "(B)V")
    public fun destroy() {
        // Only references are dropped here; anything that reads these fields afterwards has to
        // handle null.
        musicChannel = null
        TileRenderState.tileLastUpdateCycle = null
        SoundEffectIds.pendingSoundIds = null
    }
}
