/*
 * Holds the animation provider and the frameset cache, plus two helpers. One builds an audio
 * channel and registers it with the shared audio thread. The other decides whether a player entity
 * switches to, restarts, or ignores a sequence.
 */
package client.anim

import client.audio.AudioChannel
import client.audio.AudioHandshakeState
import client.audio.AudioThread
import client.audio.JavaAudioChannel
import client.boot.SignLink
import client.cache.Js5NetSystem
import client.cache.Js5Provider
import client.friends.FriendIgnoreStrings
import client.player.PlayerEntity
import client.util.LruCache

import java.awt.Component

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object AnimationProvider {
    @OriginalMember(owner = "client!jb", name = "l", descriptor = "Lclient!ga;")
    public var animProvider: Js5Provider? = null

    @OriginalMember(owner = "client!jb", name = "a", descriptor = "(Z)V")
    public fun destroy() {
        FriendIgnoreStrings.FRIEND_SELF_ADD = null
        animFramesetCache = null
        animProvider = null
    }

    @OriginalMember(owner = "client!jb", name = "d", descriptor = "Lclient!ja;")
    public var animFramesetCache: LruCache? = LruCache(100)

    @OriginalMember(owner = "client!jb", name = "a", descriptor = "(Lclient!dc;IIBLjava/awt/Component;)Lclient!qc;")
    public fun createAudioChannel(
        @OriginalArg(0) signLink: SignLink,
        @OriginalArg(1) slot: Int,
        @OriginalArg(2) targetBufferSize: Int,
        @OriginalArg(4) component: Component?,
    ): AudioChannel {
        // Throws IllegalStateException until a nonzero sample rate has been set.
        check(AudioHandshakeState.audioSampleRate != 0)

        val channel = JavaAudioChannel()
        channel.targetBufferSize = targetBufferSize
        // The sample buffer holds 256 ints for mono and 512 for stereo.
        channel.sampleBuffer = IntArray((if (AudioHandshakeState.stereoEnabled) 2 else 1) shl 8)
        channel.init(component)
        // Rounds down to a multiple of 1024 and then adds 1024, so 3000 becomes 3072 and 1024
        // becomes 2048, capped at 16384.
        channel.bufferSize = (targetBufferSize and 0x3ff.inv()) + 1024

        if (channel.bufferSize > 16384) {
            channel.bufferSize = 16384
        }

        channel.open(channel.bufferSize)

        // The audio thread is created at most once, and only when the MIDI buffer size is
        // positive.
        if (AudioHandshakeState.midiBufferSize > 0 && Js5NetSystem.audioThread == null) {
            Js5NetSystem.audioThread = AudioThread()
            Js5NetSystem.audioThread!!.signLink = signLink
            signLink.submitStartThreadRequest(AudioHandshakeState.midiBufferSize, Js5NetSystem.audioThread as Runnable)
        }

        if (Js5NetSystem.audioThread != null) {
            // An occupied slot throws IllegalArgumentException. Without an audio thread, the
            // channel is returned without being registered.
            require(Js5NetSystem.audioThread!!.channels!![slot] == null)
            Js5NetSystem.audioThread!!.channels!![slot] = channel
        }

        return channel
    }

    @OriginalMember(owner = "client!tb", name = "a", descriptor = "(BILclient!ka;I)V")
    public fun setEntityAnimation(
        @OriginalArg(1) delay: Int,
        @OriginalArg(2) entity: PlayerEntity,
        @OriginalArg(3) seq: Int
    ) {
        // Repeating the current sequence does not replace it. Precedence 1 restarts it with the
        // new delay, precedence 2 only resets the loop count, and any other value leaves it
        // unchanged.
        if (seq == entity.seqId && seq != -1) {
            val precedence = SeqType.getSeqType(seq).animatingPrecedence
            if (precedence == 1) {
                entity.seqFrameTick = 0
                entity.seqLoopCount = 0
                entity.seqFrame = 0
                entity.seqDelay = delay
            }

            if (precedence == 2) {
                entity.seqLoopCount = 0
            }
        } else if (seq == -1 || entity.seqId == -1 || SeqType.getSeqType(seq).priority >= SeqType.getSeqType(
                entity.seqId
            ).priority
        ) {
            // Starting a sequence also sets pathTravelledLength to the current pathLength.
            entity.pathTravelledLength = entity.pathLength
            entity.seqDelay = delay
            entity.seqFrame = 0
            entity.seqLoopCount = 0
            entity.seqFrameTick = 0
            entity.seqId = seq
        }
    }
}
