/*
 * Represents a non-player character and turns its type and animation state into a renderable model
 * each time model is read. It merges in any active spot animation. The companion's
 * readNpcUpdateMasks decodes update blocks from the shared CS2Interpreter.inPacket for every slot
 * listed in PlayerArray.pendingUpdateSlots. It writes into the entities held by
 * NpcRepository.npcEntities. It must start with the packet positioned at the first mask byte,
 * because every block consumes bytes in sequence.
 */
package client.npc

import client.anim.SeqType
import client.anim.SeqType.Companion.getSeqType
import client.boot.Client
import client.cs.CS2Interpreter
import client.entity.PathingEntity
import client.menu.MenuBuilder
import client.model.SoftwareModel
import client.player.PlayerArray
import client.proj.SpotAnimTypeCache

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!q")
class NpcEntity : PathingEntity() {

    @JvmField
    @OriginalMember(owner = "client!q", name = "Hc", descriptor = "Lclient!o;")
    var type: NpcType? = null

    override val isVisible: Boolean
        @OriginalMember(owner = "client!q", name = "j", descriptor = "(I)Z")
        get() {
            // An NPC without a type, for example before a 0x1 block assigns one, counts as
            // invisible and yields no model.
            return type != null
        }

    override val model: SoftwareModel?
        @OriginalMember(owner = "client!q", name = "b", descriptor = "(B)Lclient!od;")
        get() {
            val npcType = type ?: return null

            // The action animation applies only once its delay has run out; while seqDelay is
            // above zero, it is treated as absent.
            val animation: SeqType? = if (seqId != -1 && seqDelay == 0) {
                getSeqType(seqId)
            } else {
                null
            }

            var movementAnimation: SeqType? = null

            // The movement animation is dropped only when it equals the ready pose and an action
            // animation is active. A walking NPC therefore passes both animations to
            // getAnimatedModel, while a standing one passes just its action.
            if (movementSeqId != -1 && (movementSeqId != readySeqId || animation == null)) {
                movementAnimation = getSeqType(movementSeqId)
            }

            var model = npcType.getAnimatedModel(movementAnimation, seqFrame, animation, movementSeqFrame) ?: return null

            model.calculateBoundsXZ()
            // Taken before any spot animation is merged, so modelHeight reflects the NPC model
            // alone.
            modelHeight = model.modelBaseY

            if (spotAnimId != -1 && spotAnimFrame != -1) {
                val spotAnimModel = SpotAnimTypeCache.getSpotAnimType(spotAnimId).getModel(spotAnimFrame)

                if (spotAnimModel != null) {
                    spotAnimModel.translate(0, -spotAnimYOffset, 0)

                    // The combined model replaces model, so the setPickable step below acts on the
                    // merged result.
                    model = SoftwareModel(arrayOf(model, spotAnimModel), 2)
                }
            }

            // Only NPCs of size 1 are marked pickable here.
            if (npcType.size == 1) {
                model.setPickable(true)
            }

            return model
        }

    companion object {

        @OriginalMember(owner = "client!c", name = "Jb", descriptor = "[I")
        var npcSlotIndices: IntArray? = IntArray(32768)

        // Applies the flagged update blocks to each NPC in the current sync list
        @JvmStatic
        @OriginalMember(owner = "client!ec", name = "b", descriptor = "(B)V")
        fun readNpcUpdateMasks() {
            // Reads one mask byte per pending slot. The bits are then tested in the order 0x1,
            // 0x8, 0x4, 0x40, 0x20, 0x80, 0x10, 0x2. That is the order the blocks sit in the
            // packet, so reordering the checks would misalign every later read.
            for (i in 0..<MenuBuilder.pendingUpdateSlotCount) {
                val index = PlayerArray.pendingUpdateSlots!![i]
                val npc = NpcRepository.npcEntities!![index]
                val flag = CS2Interpreter.inPacket!!.readUnsignedByte()

                if ((flag and 0x1) != 0) {
                    // A type change copies size, turn speed and every movement and turn animation
                    // id from the type. It leaves seqId alone, so a running action animation
                    // continues.
                    npc!!.type = NpcRepository.getNpcType(CS2Interpreter.inPacket!!.readUnsignedShortLE())
                    npc.walkRightSeqId = npc.type!!.walkRightAnimation
                    npc.size = npc.type!!.size
                    npc.turnCwSeqId = npc.type!!.turnCwAnimation
                    npc.walkLeftSeqId = npc.type!!.walkLeftAnimation
                    npc.readySeqId = npc.type!!.standAnimation
                    npc.walkSeqId = npc.type!!.walkAnimation
                    npc.turnSpeed = npc.type!!.turnSpeed
                    npc.walkBackSeqId = npc.type!!.walkBackAnimation
                    npc.turnCcwSeqId = npc.type!!.turnCcwAnimation
                }

                var rawDamage: Int
                var damageValue: Int

                if ((flag and 0x8) != 0) {
                    npc!!.spotAnimId = CS2Interpreter.inPacket!!.readUnsignedShortLEAdd()
                    val spotAnim = CS2Interpreter.inPacket!!.readIntME()
                    // The low 16 bits are a delay in cycles, and the high 16 bits give
                    // spotAnimYOffset. For 0x00640005, spotAnimCycleEnd becomes gameCycle + 5 and
                    // the offset becomes 100, and the frame is set to -1 until then. A delay of 0
                    // leaves the frame at 0 immediately.
                    npc.spotAnimCycleEnd = (spotAnim and 0xffff) + Client.gameCycle

                    if (npc.spotAnimId == 0xffff) {
                        npc.spotAnimId = -1
                    }

                    npc.spotAnimYOffset = spotAnim shr 16
                    npc.spotAnimFrameTick = 0
                    npc.spotAnimFrame = 0

                    if (npc.spotAnimCycleEnd > Client.gameCycle) {
                        npc.spotAnimFrame = -1
                    }
                }

                if ((flag and 0x4) != 0) {
                    rawDamage = CS2Interpreter.inPacket!!.readUnsignedByteNegate()
                    damageValue = CS2Interpreter.inPacket!!.readUnsignedByteNegate()

                    // Blocks 0x4 and 0x80 carry the same fields with different byte encodings.
                    // Both set healthBarCycleEnd 300 cycles ahead.
                    npc!!.addHitSplat(Client.gameCycle, damageValue, rawDamage)

                    npc.healthBarCycleEnd = Client.gameCycle + 300
                    npc.currentHealth = CS2Interpreter.inPacket!!.readUnsignedByteAdd()
                    npc.maxHealth = CS2Interpreter.inPacket!!.readUnsignedByteSub()
                }

                if ((flag and 0x40) != 0) {
                    npc!!.spokenText = CS2Interpreter.inPacket!!.readString()
                    npc.chatCyclesRemaining = 100
                }

                if ((flag and 0x20) != 0) {
                    npc!!.faceEntityId = CS2Interpreter.inPacket!!.readUnsignedShortLE()

                    // 65535 on the wire means no target and is stored as -1.
                    if (npc.faceEntityId == 65535) {
                        npc.faceEntityId = -1
                    }
                }

                if ((flag and 0x80) != 0) {
                    rawDamage = CS2Interpreter.inPacket!!.readUnsignedByte()
                    damageValue = CS2Interpreter.inPacket!!.readUnsignedByteAdd()

                    npc!!.addHitSplat(Client.gameCycle, damageValue, rawDamage)

                    npc.healthBarCycleEnd = Client.gameCycle + 300
                    npc.currentHealth = CS2Interpreter.inPacket!!.readUnsignedByteAdd()
                    npc.maxHealth = CS2Interpreter.inPacket!!.readUnsignedByte()
                }

                if ((flag and 0x10) != 0) {
                    var animation = CS2Interpreter.inPacket!!.readUnsignedShortLEAdd()
                    val animationDelay = CS2Interpreter.inPacket!!.readUnsignedByteAdd()

                    if (animation == 65535) {
                        animation = -1
                    }

                    // Repeating the current animation depends on animatingPrecedence. A value of 1
                    // restarts from frame 0 with the new delay, 2 only resets the loop count, and
                    // any other value changes nothing.
                    if (animation == npc!!.seqId && animation != -1) {
                        val animationType = getSeqType(animation)

                        if (animationType.animatingPrecedence == 1) {
                            npc.seqFrameTick = 0
                            npc.seqLoopCount = 0
                            npc.seqDelay = animationDelay
                            npc.seqFrame = 0
                        }

                        if (animationType.animatingPrecedence == 2) {
                            npc.seqLoopCount = 0
                        }
                    } else if (animation == -1 || npc.seqId == -1 || getSeqType(animation).priority >= getSeqType(npc.seqId).priority) {
                        npc.pathTravelledLength = npc.pathLength
                        npc.seqLoopCount = 0
                        npc.seqId = animation
                        npc.seqFrame = 0
                        npc.seqDelay = animationDelay
                        npc.seqFrameTick = 0
                    }
                }

                if ((flag and 0x2) != 0) {
                    npc!!.faceY = CS2Interpreter.inPacket!!.readUnsignedShortLE()
                    npc.faceX = CS2Interpreter.inPacket!!.readUnsignedShortLEAdd()
                }
            }
        }
    }
}
