/*
 * Runs hook scripts. executeCS2 loads the script from the LRU cache or the script archive, fills
 * its locals from the hook's arguments, then hands off to run. run steps through the opcode array
 * and passes component opcodes to component. Both stacks, their pointers, the nesting depth and
 * the instruction budget are object fields that executeCS2 resets on each call, so scripts reached
 * through GOSUB push and pop on the same stacks as their caller. Any exception thrown while
 * running ends the whole hook and becomes a chat message naming the script id.
 */
package client.cs

import client.boot.Client
import client.cache.Js5Index
import client.cache.Js5NetSystem
import client.chat.ChatEffectCommands
import client.friends.LocalPlayerClanRank
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.net.PacketBit
import client.obj.InvType
import client.scene.SceneMapping
import client.ui.HookRequest
import client.ui.IfType
import client.ui.InterfaceArray
import client.varp.VarpState
import client.world3d.World3DHost

import kotlin.jvm.JvmField

/**
 * Client script VM (scripts from archive 12, see [ClientScript] for the file format) plus a few
 * unrelated holder fields that callers keep here.
 *
 * Stack machine with an int stack and a string stack. Branch operands are relative to the next
 * instruction. Comparisons pop b then a and test `a ? b`. Component instructions (1000..1699)
 * act on the hook's component when their operand is 0, or on the component whose uid is popped
 * first when the operand is 1. The opcodes are the constants below.
 *
 * Hook arguments (HookRequest.scriptArgs) are the script id followed by Int / JagString values;
 * the int placeholders EVENT_* and the string "event_opbase" are replaced by the event's values.
 */
object CS2Interpreter {
    const val PUSH_INT = 0
    const val GET_VARP = 1
    const val SET_VARP = 2
    const val PUSH_STRING = 3
    const val JUMP = 6
    const val IF_NE = 7
    const val IF_EQ = 8
    const val IF_LT = 9
    const val IF_GT = 10
    const val RETURN = 21
    const val GET_VARBIT = 25
    const val SET_VARBIT = 27
    const val IF_LE = 31
    const val IF_GE = 32
    const val LOAD_INT = 33
    const val STORE_INT = 34
    const val LOAD_STRING = 35
    const val STORE_STRING = 36
    const val JOIN_STRING = 37
    const val POP_INT = 38
    const val POP_STRING = 39
    const val GOSUB = 40
    const val ADD = 100
    const val SUB = 101
    const val MUL = 102
    const val DIV = 103
    const val MOD = 104
    const val AND = 105
    const val OR = 106
    const val CC_SETPOSITION = 1000
    const val CC_SETSIZE = 1001
    const val CC_SETHIDE = 1003
    const val CC_SETSCROLLPOS = 1100
    const val CC_SETCOLOUR = 1101
    const val CC_SETFILL = 1102
    const val CC_SETTRANS = 1103
    const val CC_SETGRAPHIC = 1105
    const val CC_SETMODEL = 1106
    const val CC_SETTEXT = 1300
    const val CC_SETOP = 1301
    const val CC_GETX = 1500
    const val CC_GETY = 1501
    const val CC_GETWIDTH = 1502
    const val CC_GETHEIGHT = 1503
    const val CC_GETHIDE = 1504
    const val CC_GETLAYER = 1505
    const val CC_GETTEXT = 1600
    const val MES = 3100
    const val CLIENTCLOCK = 3300
    const val INV_GETOBJ = 3301
    const val INV_GETNUM = 3302
    const val INV_TOTAL = 3303
    const val INV_SIZE = 3304
    const val APPEND_NUM = 4100
    const val TOSTRING = 4106
    const val CHAT_GETFILTER_PUBLIC = 5000
    const val CHAT_SETFILTER = 5001

    /**
     * executeCS2 replaces any int argument equal to one of these values with the event value, so a
     * literal argument with one of these values can never reach a script unchanged.
     */
    const val EVENT_MOUSE_X = Int.MIN_VALUE + 1
    const val EVENT_MOUSE_Y = Int.MIN_VALUE + 2
    const val EVENT_COMPONENT = Int.MIN_VALUE + 3
    const val EVENT_OP = Int.MIN_VALUE + 4
    const val EVENT_KEY_CODE = Int.MIN_VALUE + 5
    const val EVENT_KEY_CHAR = Int.MIN_VALUE + 6
    const val EVENT_CHILD_INDEX = Int.MIN_VALUE + 7

    /**
     * Matched by content with equalsJagString, so any string argument reading "event_opbase"
     * becomes request.stringArg.
     */
    private val EVENT_OPBASE: JagString = JagString.literal("event_opbase")

    /** Upper bound on instructions per hook, so a looping script cannot hang the client. */
    private const val MAX_INSTRUCTIONS = 500000

    /**
     * GOSUB raises depth before running the callee and throws once it passes this, so calls can
     * nest at most 50 deep below the hook script.
     */
    private const val MAX_DEPTH = 50

    /**
     * loadScript reads file 0 of the group named by the script id from this index; while it is
     * null, only scripts already in the cache can run.
     */
    @JvmField
    var js5ClientScriptIndex: Js5Index? = null

    /** The models archive (7). */
    @JvmField
    var js5Models: Js5Index? = null

    /** The inbound game packet buffer (byte and bit reads). */
    @JvmField
    var inPacket: PacketBit? = PacketBit(5000)

    /**
     * Neither stack is bounds-checked: overflow or underflow throws an index exception, which
     * executeCS2 catches and reports like any other script error.
     */
    private val intStack = IntArray(1000)
    private val stringStack = arrayOfNulls<JagString>(1000)
    /**
     * isp and ssp index the next free slot. budget counts down across the hook script and every
     * script it calls.
     */
    private var isp = 0
    private var ssp = 0
    private var depth = 0
    private var budget = 0

    /** Runs the hook script described by [request]. Errors end the script with a chat message. */
    fun executeCS2(request: HookRequest) {
        // The hook is dropped without a message when there are no arguments or the first is not an
        // Int script id.
        val args = request.scriptArgs ?: return
        if (args.isEmpty()) return
        val scriptId = args[0] as? Int ?: return
        val script = loadScript(scriptId) ?: return
        isp = 0
        ssp = 0
        depth = 0
        budget = MAX_INSTRUCTIONS
        // Sized to the larger of the local and argument counts, so every argument fits even when
        // the header gives fewer locals than arguments.
        val intLocals = IntArray(maxOf(script.intLocalCount, script.intArgCount))
        val stringLocals = arrayOfNulls<JagString>(maxOf(script.stringLocalCount, script.stringArgCount))
        var il = 0
        var sl = 0
        // Ints and strings fill their own local arrays in order, and any beyond the array size are
        // dropped. For example, [5, EVENT_MOUSE_X, "x", 7] gives int locals [mouseDeltaX, 7] and
        // string locals ["x"].
        for (i in 1 until args.size) {
            val a = args[i]
            if (a is Int) {
                val v = when (a) {
                    EVENT_MOUSE_X -> request.mouseDeltaX
                    EVENT_MOUSE_Y -> request.mouseDeltaY
                    EVENT_COMPONENT -> request.widget?.uid ?: -1
                    EVENT_OP -> request.intArg
                    EVENT_KEY_CODE -> request.keyCode
                    EVENT_KEY_CHAR -> request.keyChar
                    EVENT_CHILD_INDEX -> request.widget?.childIndex ?: -1
                    else -> a
                }
                if (il < intLocals.size) intLocals[il++] = v
            } else if (a is JagString) {
                val v = if (a.equalsJagString(EVENT_OPBASE)) request.stringArg else a
                if (sl < stringLocals.size) stringLocals[sl++] = v
            }
        }
        // Catches the instruction limit, the depth limit, missing scripts, unknown opcodes and
        // stack index errors alike. The stacks are left as they are until the next call resets
        // them.
        try {
            run(script, intLocals, stringLocals, request)
        } catch (e: Exception) {
            InterfaceArray.addChatMessage(
                JagStringConcat.concatStrings(ChatEffectCommands.CS_ERROR_PREFIX, World3DHost.intToString(scriptId)),
                0,
                null,
            )
        }
    }

    /**
     * Cache keys are the script id widened to Long. On a miss the decoded script is stored, and
     * with no cache every call decodes the file again.
     */
    private fun loadScript(id: Int): ClientScript? {
        val cache = ClientScript.clientScriptCache
        val cached = cache?.get(id.toLong()) as ClientScript?
        if (cached != null) return cached
        val data = js5ClientScriptIndex?.getFile(id, 0) ?: return null
        val script = ClientScript.decode(data)
        cache?.put(id.toLong(), script)
        return script
    }

    private fun run(script: ClientScript, intLocals: IntArray, stringLocals: Array<JagString?>, request: HookRequest) {
        val opcodes = script.opcodes
        val operands = script.intOperands
        var pc = 0
        // Running past the last instruction returns just as RETURN does.
        while (pc < opcodes.size) {
            if (--budget < 0) throw IllegalStateException("instruction limit")
            val op = opcodes[pc]
            val k = operands[pc]
            // pc moves on before the instruction runs, so jump offsets count from the next
            // instruction and PUSH_STRING reads its operand at pc - 1.
            pc++
            when (op) {
                PUSH_INT -> intStack[isp++] = k
                // A null varp array throws here, and out-of-range ids throw too; both become the
                // script error message.
                GET_VARP -> intStack[isp++] = VarpState.varps!![k]
                SET_VARP -> VarpState.varps!![k] = intStack[--isp]
                PUSH_STRING -> stringStack[ssp++] = script.stringOperands[pc - 1]
                JUMP -> pc += k
                IF_NE, IF_EQ, IF_LT, IF_GT, IF_LE, IF_GE -> {
                    val b = intStack[--isp]
                    val a = intStack[--isp]
                    val taken = when (op) {
                        IF_NE -> a != b
                        IF_EQ -> a == b
                        IF_LT -> a < b
                        IF_GT -> a > b
                        IF_LE -> a <= b
                        else -> a >= b
                    }
                    if (taken) pc += k
                }
                RETURN -> return
                GET_VARBIT -> intStack[isp++] = IfType.getVarBitValue(k)
                // writeVarbit takes the popped value first and the varbit id from the operand
                // second.
                SET_VARBIT -> SceneMapping.writeVarbit(intStack[--isp], k)
                LOAD_INT -> intStack[isp++] = intLocals[k]
                STORE_INT -> intLocals[k] = intStack[--isp]
                LOAD_STRING -> stringStack[ssp++] = stringLocals[k]
                STORE_STRING -> stringLocals[k] = stringStack[--ssp]
                JOIN_STRING -> {
                    // Takes the top k strings, deepest first, and pushes one joined string, with
                    // nulls becoming empty strings. For example, a stack ending "a", "b", "c" with
                    // k = 3 ends with "abc".
                    ssp -= k
                    val parts = arrayOfNulls<JagString>(k)
                    for (i in 0 until k) parts[i] = stringStack[ssp + i] ?: JagString.literal("")
                    stringStack[ssp++] = JagStringConcat.concatStrings(*parts)
                }
                // Only moves the pointer; nothing is cleared.
                POP_INT -> isp--
                POP_STRING -> ssp--
                GOSUB -> {
                    // The callee's arguments are the top values, deepest first: with intArgCount 2
                    // and a stack ending 4, 9, calleeInts is [4, 9]. Whatever the callee leaves on
                    // the shared stacks is what the caller sees after the return. depth goes back
                    // down only on a normal return.
                    val callee = loadScript(k) ?: throw IllegalStateException("missing script $k")
                    if (++depth > MAX_DEPTH) throw IllegalStateException("recursion")
                    val calleeInts = IntArray(maxOf(callee.intLocalCount, callee.intArgCount))
                    val calleeStrings = arrayOfNulls<JagString>(maxOf(callee.stringLocalCount, callee.stringArgCount))
                    isp -= callee.intArgCount
                    for (i in 0 until callee.intArgCount) calleeInts[i] = intStack[isp + i]
                    ssp -= callee.stringArgCount
                    for (i in 0 until callee.stringArgCount) calleeStrings[i] = stringStack[ssp + i]
                    run(callee, calleeInts, calleeStrings, request)
                    depth--
                }
                ADD, SUB, MUL, DIV, MOD, AND, OR -> {
                    val b = intStack[--isp]
                    val a = intStack[--isp]
                    intStack[isp++] = when (op) {
                        ADD -> a + b
                        SUB -> a - b
                        MUL -> a * b
                        // Division or modulo by zero pushes 0 instead of throwing.
                        DIV -> if (b == 0) 0 else a / b
                        MOD -> if (b == 0) 0 else a % b
                        AND -> a and b
                        else -> a or b
                    }
                }
                MES -> InterfaceArray.addChatMessage(stringStack[--ssp], 0, null)
                CLIENTCLOCK -> intStack[isp++] = Client.gameCycle
                // Pops the slot, then the component uid. A missing component, missing items or a
                // slot out of range pushes -1 for GETOBJ and 0 for GETNUM. Otherwise GETOBJ pushes
                // the stored value minus one, so a stored 0 also reads as -1.
                INV_GETOBJ, INV_GETNUM -> {
                    val slot = intStack[--isp]
                    val c = ChatEffectCommands.getComponent(intStack[--isp])
                    val items = c?.invItems
                    intStack[isp++] = if (items == null || slot !in items.indices) {
                        if (op == INV_GETOBJ) -1 else 0
                    } else if (op == INV_GETOBJ) {
                        items[slot] - 1
                    } else {
                        // Assumes the counts array exists whenever invItems does.
                        c.invItemCounts!![slot]
                    }
                }
                INV_TOTAL -> {
                    // Pops the obj, then the inventory id: the obj's count over the inventory's slots.
                    val obj = intStack[--isp]
                    val total = LocalPlayerClanRank.getInvItemCount(intStack[--isp], obj)
                    intStack[isp++] = total
                }
                INV_SIZE -> {
                    // Pops an inventory id and pushes the size of its InvType.
                    val size = InvType.getInvType(intStack[--isp]).size
                    intStack[isp++] = size
                }
                APPEND_NUM -> {
                    // The number is popped before the string, so the script pushes the string
                    // first.
                    val n = intStack[--isp]
                    val s = stringStack[--ssp]
                    stringStack[ssp++] = JagStringConcat.concatStrings(s, World3DHost.intToString(n))
                }
                TOSTRING -> stringStack[ssp++] = World3DHost.intToString(intStack[--isp])
                CHAT_GETFILTER_PUBLIC -> intStack[isp++] = ChatEffectCommands.publicChatMode
                // Pops in reverse, so the script pushes public, then private, then trade.
                CHAT_SETFILTER -> {
                    ChatEffectCommands.tradeChatMode = intStack[--isp]
                    ChatEffectCommands.privateChatMode = intStack[--isp]
                    ChatEffectCommands.publicChatMode = intStack[--isp]
                }
                else -> {
                    // Opcodes 1000..1699 without a case above go to component, and any other
                    // unknown opcode ends the script.
                    if (op in 1000..1699) {
                        component(op, k, request)
                    } else {
                        throw IllegalStateException("opcode $op")
                    }
                }
            }
        }
    }

    private fun component(op: Int, k: Int, request: HookRequest) {
        // With operand 1 the uid is popped before any values, so it must be pushed last, above
        // them.
        val c: IfType = (if (k == 1) ChatEffectCommands.getComponent(intStack[--isp]) else request.widget)
            ?: throw IllegalStateException("no component")
        // Getters return here and never call invalidateComponent. Only the setters below reach it.
        if (op >= 1500) {
            when (op) {
                CC_GETX -> intStack[isp++] = c.x
                CC_GETY -> intStack[isp++] = c.y
                CC_GETWIDTH -> intStack[isp++] = c.width
                CC_GETHEIGHT -> intStack[isp++] = c.height
                CC_GETHIDE -> intStack[isp++] = if (c.hidden) 1 else 0
                CC_GETLAYER -> intStack[isp++] = c.layer
                CC_GETTEXT -> stringStack[ssp++] = c.text
                else -> throw IllegalStateException("opcode $op")
            }
            return
        }
        when (op) {
            CC_SETPOSITION -> {
                // Each pair pops the second value first, so scripts push x then y, width then
                // height, and scrollX then scrollY.
                c.y = intStack[--isp]
                c.x = intStack[--isp]
            }
            CC_SETSIZE -> {
                c.height = intStack[--isp]
                c.width = intStack[--isp]
            }
            CC_SETHIDE -> c.hidden = intStack[--isp] == 1
            CC_SETSCROLLPOS -> {
                c.scrollY = intStack[--isp]
                c.scrollX = intStack[--isp]
            }
            CC_SETCOLOUR -> c.colour = intStack[--isp]
            CC_SETFILL -> c.filled = intStack[--isp] == 1
            CC_SETTRANS -> c.transparency = intStack[--isp]
            CC_SETGRAPHIC -> c.spriteId = intStack[--isp]
            CC_SETMODEL -> c.modelId = intStack[--isp]
            CC_SETTEXT -> c.text = stringStack[--ssp]
            CC_SETOP -> {
                val text = stringStack[--ssp]
                // Op numbers 1..10 map to indices 0..9. Any other number is ignored, but its text
                // is still popped. The array grows to index + 1 and keeps its earlier entries: ops
                // of size 2 set with op 5 becomes size 5, with ops[4] = text.
                val index = intStack[--isp] - 1
                if (index in 0..9) {
                    if (c.ops == null || c.ops!!.size <= index) {
                        c.ops = c.ops?.copyOf(index + 1) ?: arrayOfNulls(index + 1)
                    }
                    c.ops!![index] = text
                }
            }
            else -> throw IllegalStateException("opcode $op")
        }
        // Runs after every successful setter so that the changed component is marked for refresh.
        Js5NetSystem.invalidateComponent(c)
    }

    /**
     * After this, scripts that are not cached load as null, and executeCS2 returns without running
     * them.
     */
    fun destroy() {
        js5ClientScriptIndex = null
        js5Models = null
        inPacket = null
    }
}
