/*
 * Decides whether an interface component's CS1 conditions all hold. evaluateCS1 runs one int array
 * of the component's condOperands as a small program: each opcode reads a game value (skill
 * levels, experience, varps, inventory contents, position, run energy, weight) and folds it into a
 * running total, using an operator chosen by the opcode before it. evaluateWidgetConditions runs
 * that once per entry in condOps and compares each result with the matching condValues entry.
 */
package client.cs

import client.chat.ChatEffectCommands
import client.obj.ObjTypeCache
import client.player.LocalPlayer
import client.scene.SceneBaseZ
import client.scene.WorldBaseCoord
import client.skill.SkillBaseLevels
import client.skill.SkillExperience
import client.skill.Stats
import client.ui.IfType
import client.varp.VarpState
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * CS1 interface-script evaluator: evaluates a widget's change conditions.
 */
object CS1Evaluator {

    /** @see client!ab.s */
    @OriginalMember(owner = "client!ab", name = "s", descriptor = "[I")
    var cs1IntLocals: IntArray? = null

    /**
     * Runs the CS1 operand script for condition [condIndex]; returns -2 if there is no such
     * script and -1 if evaluation fails.
     */
    @OriginalMember(owner = "client!wd", name = "a", descriptor = "(BLclient!f;I)I")
    fun evaluateCS1(@OriginalArg(1) widget: IfType, @OriginalArg(2) condIndex: Int): Int {
        val condOpsAll = widget.condOperands ?: return -2
        if (condIndex >= condOpsAll.size) return -2
        // Any runtime failure, such as a null state array or an operand index out of range, makes
        // the whole evaluation return -1.
        try {
            val ops = condOpsAll[condIndex]
            var pendingOp = 0
            var result = 0
            var pc = 0
            while (true) {
                // Opcode 0 ends the script; every other opcode takes its operands from the
                // following array slots through pc++.
                val opcode = ops!![pc++]
                var value = 0
                var nextOp = 0
                if (opcode == 0) break
                if (opcode == 1) value = SkillBaseLevels.skillLevelsCurrent!![ops[pc++]]
                // Opcodes 15, 16 and 17 add no value of their own; they set the operator for the
                // next value: 1 subtract, 2 divide, 3 multiply.
                if (opcode == 15) nextOp = 1
                if (opcode == 2) value = SkillBaseLevels.skillLevelsBase!![ops[pc++]]
                if (opcode == 3) value = SkillExperience.skillExperience!![ops[pc++]]
                if (opcode == 16) nextOp = 2
                if (opcode == 17) nextOp = 3
                if (opcode == 4) {
                    val interfaceId = ops[pc++]
                    // The component id keeps the interface id in its high 16 bits: interface 5,
                    // component 3 gives 327683.
                    var comp = (interfaceId shl 16) + ops[pc++]
                    var component = ChatEffectCommands.getComponent(comp)
                    val invId = ops[pc++]
                    if (invId != -1 && (!ObjTypeCache.getObjType(invId).membersOnly || ObjTypeCache.membersWorld)) {
                        var slot = 0
                        while (slot < component!!.invItems!!.size) {
                            // Slots hold item id plus one, so invId + 1 is matched, and counts
                            // from every matching slot are summed.
                            if (component.invItems!![slot] == invId + 1) value += component.invItemCounts!![slot]
                            ++slot
                        }
                    }
                }
                if (opcode == 5) value = VarpState.varps!![ops[pc++]]
                if (opcode == 6) {
                    // Reads the experience table at the skill's base level minus one.
                    value = Stats.xpForLevel!![SkillBaseLevels.skillLevelsBase!![ops[pc++]] - 1]
                }
                if (opcode == 7) {
                    val varpValue = VarpState.varps!![ops[pc++]]
                    // Multiplies before dividing, so 93750 gives 9375000 / 46875 = 200.
                    value = varpValue * 100 / 46875
                }
                if (opcode == 8) {
                    value = LocalPlayer.localPlayer!!.rights
                }
                if (opcode == 9) {
                    var skillId = 0
                    // Adds up the base levels of the first 25 skills, skipping any that are not
                    // enabled.
                    while (skillId < 25) {
                        if (Stats.skillEnabled!![skillId]) {
                            value += SkillBaseLevels.skillLevelsBase!![skillId]
                        }
                        ++skillId
                    }
                }
                if (opcode == 10) {
                    val interfaceId = ops[pc++]
                    var comp = (interfaceId shl 16) + ops[pc++]
                    var component = ChatEffectCommands.getComponent(comp)
                    val invId = ops[pc++]
                    if (invId != -1 && (!ObjTypeCache.getObjType(invId).membersOnly || ObjTypeCache.membersWorld)) {
                        var slot = 0
                        while (slot < component!!.invItems!!.size) {
                            if (invId + 1 == component.invItems!![slot]) {
                                // Any slot holding the item sets this large value, which makes it
                                // act as a presence flag.
                                value = 999999999
                                break
                            }
                            ++slot
                        }
                    }
                }
                if (opcode == 11) {
                    value = LocalPlayer.runEnergy
                }
                if (opcode == 12) {
                    value = Stats.carriedWeight
                }
                if (opcode == 13) {
                    val curVar = VarpState.varps!![ops[pc++]]
                    val highbit = ops[pc++]
                    // Tests one bit of the varp: 5 with bit 2 gives 1, with bit 1 gives 0.
                    value = if ((curVar and (1 shl highbit)) == 0) 0 else 1
                }
                if (opcode == 14) {
                    val varBitId = ops[pc++]
                    value = IfType.getVarBitValue(varBitId)
                }
                if (opcode == 18) {
                    value = WorldBaseCoord.baseY + (LocalPlayer.localPlayer!!.fineY shr 7)
                }
                if (opcode == 19) {
                    value = SceneBaseZ.baseZ + (LocalPlayer.localPlayer!!.fineX shr 7)
                }
                if (opcode == 20) {
                    value = ops[pc++]
                }
                // Folds the value in with the pending operator, then resets it to addition. Ops
                // [1, s, 15, 20, 5, 0] give current level of s minus 5. Integer division by zero
                // is skipped, leaving the result unchanged.
                if (nextOp == 0) {
                    if (pendingOp == 0) result += value
                    if (pendingOp == 1) result -= value
                    if (pendingOp == 2 && value != 0) result /= value
                    if (pendingOp == 3) result *= value
                    pendingOp = 0
                } else {
                    pendingOp = nextOp
                }
            }
            return result
        } catch (e: Exception) {
            return -1
        }
    }

    /**
     * @see client!ma.a
     */
    @JvmStatic
    @OriginalMember(owner = "client!ma", name = "a", descriptor = "(Lclient!f;I)Z")
    fun evaluateWidgetConditions(@OriginalArg(0) widget: IfType): Boolean {
        if (widget.condOps == null) {
            return false
        } else {
            // With an empty condOps the loop does nothing and the method returns true.
            for (cond in 0 until widget.condOps!!.size) {
                val varValue = evaluateCS1(widget, cond)
                val paramValue = widget.condValues!![cond]
                // Op 2 requires the script value below the stored value, op 3 above it, op 4
                // different from it, and any other op equal to it; the first failed test returns
                // false.
                if (widget.condOps!![cond] == 2) {
                    if (varValue >= paramValue) return false
                } else if (widget.condOps!![cond] == 3) {
                    if (paramValue >= varValue) return false
                } else if (widget.condOps!![cond] == 4) {
                    if (varValue == paramValue) return false
                } else if (paramValue != varValue) {
                    return false
                }
            }
            return true
        }
    }
}
