package client.anim

import client.cache.Js5MasterProvider
import client.model.SoftwareModel
import client.net.Packet
import client.player.PlayerDesignDefaults
import client.util.DoublyLinkable
import client.util.LruCache
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * An animation sequence (config group 12): frame ids (frameset group shl 16 or file), frame
 * lengths in client cycles, loop data and the rules for replacing a running sequence.
 *
 * Opcodes: 1 = u16 n, then n times (u16 length, i32 frame id); 2 = u16 loop offset;
 * 5 = u8 priority; 8 = u8 max loops; 9 = u8 move style (1 holds walking while it plays);
 * 11 = u8 precedence (1 restart, 2 reset loop count); 0 ends.
 */
class SeqType : DoublyLinkable() {

    @JvmField var id: Int = 0
    @JvmField var frameCount: Int = 0
    @JvmField var frameIds: IntArray? = null
    @JvmField var frameLengths: IntArray? = null

    /** Frame to replay from after the last one, or -1 to end after one pass. */
    @JvmField var loopOffset: Int = -1
    @JvmField var priority: Int = 5
    @JvmField var maxLoops: Int = 99
    @JvmField var moveStyle: Int = 0
    @JvmField var animatingPrecedence: Int = 2

    /**
     * Reads opcode records until a 0 byte. Opcodes not listed in decodeOpcode read no bytes.
     */
    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUnsignedByte()
            if (opcode == 0) {
                break
            }
            decodeOpcode(opcode, packet)
        }
    }

    private fun decodeOpcode(opcode: Int, packet: Packet) {
        when (opcode) {
            1 -> {
                val count = packet.readUnsignedShort()
                frameCount = count
                frameLengths = IntArray(count)
                frameIds = IntArray(count)
                for (i in 0 until count) {
                    // Each frame entry is its length followed by its frame id, in that order.
                    frameLengths!![i] = packet.readUnsignedShort()
                    frameIds!![i] = packet.readInt()
                }
            }
            2 -> loopOffset = packet.readUnsignedShort()
            5 -> priority = packet.readUnsignedByte()
            8 -> maxLoops = packet.readUnsignedByte()
            9 -> moveStyle = packet.readUnsignedByte()
            11 -> animatingPrecedence = packet.readUnsignedByte()
        }
    }

    /** A copy of [model] posed at frame index [frame]; the plain shared copy when the frame is not loaded. */
    fun applyTransformSpotAnimModel(model: SoftwareModel, frame: Int): SoftwareModel {
        // An unloaded frame gives an unposed copy, so the caller still has a model to draw.
        val animFrame = getAnimFrame(frame) ?: return model.buildSharedAlt(true)
        // The flag passed is false exactly when the frame transforms alpha.
        val copy = model.buildSharedAlt(!animFrame.hasAlphaTransform)
        copy.applyFrame(animFrame)
        return copy
    }

    /** The decoded frame at index [frame], or null while its frameset is not loaded. */
    fun getAnimFrame(frame: Int): AnimFrame? {
        val ids = frameIds ?: return null
        if (frame < 0 || frame >= frameCount) {
            return null
        }
        // These are null until the cache and the frameset cache are set up. Frames are then
        // reported as not loaded.
        if (Js5MasterProvider.js5AnimFramesetIndex == null || Js5MasterProvider.js5IndexConfig == null || AnimationProvider.animFramesetCache == null) {
            return null
        }
        val frameId = ids[frame]
        // The high 16 bits pick the frameset and the low 16 bits the frame within it. For example,
        // 0x00050003 is frame 3 of frameset 5.
        val frameset = AnimFramesetCache.getAnimFrameset(frameId ushr 16) ?: return null
        val file = frameId and 0xffff
        if (file >= frameset.frames.size) {
            return null
        }
        return frameset.frames[file]
    }

    companion object {

        @JvmField
        var seqTypeCache: LruCache? = LruCache(64)

        /** Decodes and caches; a missing file gives an uncached type without frames. */
        @JvmStatic
        fun getSeqType(id: Int): SeqType {
            // The cache is keyed by sequence id.
            val cached = seqTypeCache!!.get(id) as SeqType?
            if (cached != null) {
                return cached
            }
            val type = SeqType()
            type.id = id
            // Sequences are group 12 of the config archive. Data is null while that file is not
            // yet available.
            val data = PlayerDesignDefaults.js5Config?.getFile(12, id)
            // Not cached while the file is missing, so it is looked up again once it loads.
            if (data != null) {
                type.decode(Packet(data))
                seqTypeCache!!.put(id, type)
            }
            return type
        }
    }
}
