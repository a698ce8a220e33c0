package client.entity

import client.anim.SeqType
import client.boot.Client
import client.loc.LocType
import client.model.SoftwareModel
import client.world3d.World3DHost
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A loc playing a sequence: it takes the place of the loc's model in the scene and poses that
 * model with the frame the sequence shows at the current cycle, looping from the sequence's loop
 * offset (or its start).
 */
class AnimatedLoc(
    @JvmField val locId: Int,
    @JvmField val shape: Int,
    @JvmField val angle: Int,
    @JvmField val seqId: Int,
    @JvmField val startCycle: Int,
) : Entity() {

    /** The frame index shown at [Client.gameCycle]. */
    val frame: Int
        get() {
            val seq = SeqType.getSeqType(seqId)
            val lengths = seq.frameLengths ?: return 0
            val n = seq.frameCount
            if (n == 0) return 0
            // A loop offset outside the frames loops from frame 0.
            val loopStart = if (seq.loopOffset in 0 until n) seq.loopOffset else 0
            var prefix = 0
            // Lengths below 1 count as 1 cycle, so every frame shows and loopLength is at least 1
            // here, keeping the modulo below from dividing by zero.
            for (i in 0 until loopStart) prefix += maxOf(1, lengths[i])
            var loopLength = 0
            for (i in loopStart until n) loopLength += maxOf(1, lengths[i])
            var t = Client.gameCycle - startCycle
            // A start cycle later than now shows frame 0.
            if (t < 0) t = 0
            // Example: lengths 2, 3, 4 with loop offset 1 give prefix 2 and loop 7; t = 12 folds
            // to 2 + 10 % 7 = 5, which lands on frame 2.
            if (t >= prefix + loopLength) t = prefix + (t - prefix) % loopLength
            var f = 0
            while (f < n - 1 && t >= maxOf(1, lengths[f])) {
                t -= maxOf(1, lengths[f])
                f++
            }
            return f
        }

    override val model: SoftwareModel?
        get() {
            val base = LocType.getLocType(locId).getModel(shape, angle) ?: return null
            return SeqType.getSeqType(seqId).applyTransformSpotAnimModel(base, frame)
        }

    companion object {
        /**
         * Starts [seqId] on the loc of the location layer at local tile ([x], [z]) of [level]
         * (-1 puts its still model back); nothing happens on a tile without one.
         */
        @JvmStatic
        fun animate(level: Int, x: Int, z: Int, seqId: Int) {
            val world = World3DHost.world3D ?: return
            val loc = world.getLocation(level, x, z) ?: return
            // The loc id sits in uid bits 14..28; flags hold the shape in bits 0..4 and the angle
            // in bits 6..7.
            val locId = loc.uid shr 14 and 0x7fff
            val shape = loc.flags and 31
            val angle = loc.flags shr 6 and 3
            // The animated entity replaces the loc's model, and each read of its model poses the
            // base model with the current frame.
            loc.model = if (seqId < 0) {
                LocType.getLocType(locId).getModel(shape, angle)
            } else {
                AnimatedLoc(locId, shape, angle, seqId, Client.gameCycle)
            }
        }
    }
}
