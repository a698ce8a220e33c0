package client.ui

import client.i18n.JagString
import client.net.Packet
import client.scene.CollisionMap
import client.util.HashTable
import client.varp.VarBitType
import client.varp.VarpState

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * One interface component (a file of the interfaces archive 3; group = interface id).
 *
 * Both formats share a common block; the static (CS1) format continues with its conditions and
 * scripts, the dynamic format (first byte 0xFF) with its hook scripts. All values big-endian,
 * strings are CP1252 bytes ended by a 0 byte:
 * ```
 * [dynamic only] u8 0xFF
 * u8  type            0 layer, 2 inventory, 3 rectangle, 4 text, 5 sprite, 6 model, 9 line
 * u16 contentType
 * s16 x, s16 y        relative to the parent layer
 * u16 width, u16 height
 * u16 layer           parent component's file id in the same interface, 0xFFFF = top level
 * u8  hidden          0/1
 * u16 scrollWidth, u16 scrollHeight   (scrollable layer content size; 0 = none)
 * s32 colour, s32 overColour          0xRRGGBB; overColour -1 = same as colour
 * u8  filled          rectangle: 0 outline, 1 filled
 * u8  transparency    0 opaque .. 255 invisible
 * s16 fontId          -1 none; 0 small, 1 plain 12, 2 bold
 * u8  textAlign       0 left, 1 centre, 2 right
 * u8  shadowed        0/1
 * str text, str overText              overText "" = same as text
 * s32 spriteId, s32 overSpriteId      group ids in the sprite archive 8, -1 none
 * s16 modelId         -1 none
 * s32 flags           event / option mask (the default when serverKeyTable has no entry)
 * u8  opCount, then opCount strings   right-click options ("" = none)
 * str targetVerb      verb shown while this component is selected as a target ("" = none)
 * if type == 2: u8 invPaddingX, u8 invPaddingY, u16 invId   (width*height slots of 32x32 px plus
 *               the padding, showing ClientInvCache inventory invId; 65535 = none, set by the server)
 * static:
 *   u8 buttonType     0 none, 1 ok, 2 target, 3 close, 4 toggle varp, 5 select varp, 6 continue
 *   u8 condCount, per condition: u8 op (2 <, 3 >, 4 !=, else ==), s32 value
 *   u8 scriptCount, per script: u16 wordCount, wordCount * s32 (CS1 opcodes and operands)
 * dynamic:
 *   u8 hookCount, per hook: u8 kind, u8 argCount, per arg: u8 tag (0 = s32 int, 1 = string)
 *     kind 0 load, 1 close, 2 mouse over, 3 mouse leave, 4 click, 5 timer (each tick)
 *     arg 0 is the client script id; the int placeholders of CS2Interpreter stand for
 *     event values.
 * ```
 */
class IfType {
    @JvmField
    var uid: Int = -1

    /** -1 for a component from the cache, otherwise its index among the parent's created children. */
    @JvmField
    var childIndex: Int = -1

    @JvmField
    var flags: Int = 0

    /** Children created at run time (dynamic components). */
    @JvmField
    var children: Array<IfType?>? = null

    @JvmField
    var dynamic: Boolean = false

    @JvmField
    var type: Int = 0

    @JvmField
    var contentType: Int = 0

    @JvmField
    var x: Int = 0

    @JvmField
    var y: Int = 0

    @JvmField
    var width: Int = 0

    @JvmField
    var height: Int = 0

    /** Parent component uid, -1 at the top level. */
    @JvmField
    var layer: Int = -1

    @JvmField
    var hidden: Boolean = false

    @JvmField
    var scrollX: Int = 0

    @JvmField
    var scrollY: Int = 0

    @JvmField
    var scrollWidth: Int = 0

    @JvmField
    var scrollHeight: Int = 0

    @JvmField
    var colour: Int = 0

    @JvmField
    var overColour: Int = -1

    @JvmField
    var filled: Boolean = false

    @JvmField
    var transparency: Int = 0

    @JvmField
    var fontId: Int = -1

    @JvmField
    var textAlign: Int = 0

    @JvmField
    var shadowed: Boolean = false

    @JvmField
    var text: JagString? = null

    @JvmField
    var overText: JagString? = null

    @JvmField
    var spriteId: Int = -1

    @JvmField
    var overSpriteId: Int = -1

    @JvmField
    var modelId: Int = -1

    @JvmField
    var ops: Array<JagString?>? = null

    @JvmField
    var targetVerb: JagString? = null

    @JvmField
    var buttonType: Int = 0

    @JvmField
    var invPaddingX: Int = 0

    @JvmField
    var invPaddingY: Int = 0

    /** The ClientInvCache inventory an inventory component shows (-1 none). */
    @JvmField
    var invId: Int = -1

    /** Inventory slots: object id + 1 (0 = empty) and stack counts. */
    @JvmField
    var invItems: IntArray? = null

    @JvmField
    var invItemCounts: IntArray? = null

    /** CS1 condition comparison ops and the values compared against. */
    @JvmField
    var condOps: IntArray? = null

    @JvmField
    var condValues: IntArray? = null

    /** CS1 scripts, one per condition (index) as read by CS1Evaluator. */
    @JvmField
    var condOperands: Array<IntArray?>? = null

    /** Load hook arguments (script id first), run when the interface opens. */
    @JvmField
    var onLoad: Array<Any?>? = null

    /** Close hook arguments, run by InterfaceLoader.runInterfaceCloseHooks. */
    @JvmField
    var onClose: Array<Any?>? = null

    @JvmField
    var onMouseOver: Array<Any?>? = null

    @JvmField
    var onMouseLeave: Array<Any?>? = null

    @JvmField
    var onClick: Array<Any?>? = null

    @JvmField
    var onTimer: Array<Any?>? = null

    /** MinimapRenderer.lastWidgetTick of the last frame that drew this component. */
    @JvmField
    var lastDrawCycle: Int = -1

    /** Redraw slot (index into the tab rectangle arrays) it was last drawn in. */
    @JvmField
    var drawSlot: Int = 0

    fun decodeStatic(packet: Packet) {
        dynamic = false
        decodeCommon(packet)
        buttonType = packet.readUnsignedByte()
        val condCount = packet.readUnsignedByte()
        // The arrays stay null when there are no conditions, and callers must handle that.
        if (condCount > 0) {
            condOps = IntArray(condCount)
            condValues = IntArray(condCount)
            for (i in 0 until condCount) {
                condOps!![i] = packet.readUnsignedByte()
                condValues!![i] = packet.readInt()
            }
        }
        val scriptCount = packet.readUnsignedByte()
        if (scriptCount > 0) {
            condOperands = arrayOfNulls(scriptCount)
            for (i in 0 until scriptCount) {
                // Each script is length-prefixed, so scripts of different sizes can be read in one
                // pass.
                val words = packet.readUnsignedShort()
                val script = IntArray(words)
                for (w in 0 until words) {
                    script[w] = packet.readInt()
                }
                condOperands!![i] = script
            }
        }
    }

    fun decodeDynamic(packet: Packet) {
        // The marker byte is consumed without being checked, so callers must have seen 0xFF
        // already.
        packet.readUnsignedByte() // the 0xFF marker
        dynamic = true
        decodeCommon(packet)
        val hookCount = packet.readUnsignedByte()
        for (i in 0 until hookCount) {
            val kind = packet.readUnsignedByte()
            val argCount = packet.readUnsignedByte()
            val args = arrayOfNulls<Any?>(argCount)
            for (a in 0 until argCount) {
                // Tag 1 reads a string. Any other tag reads an s32.
                args[a] = if (packet.readUnsignedByte() == 1) packet.readString() else packet.readInt()
            }
            // Unknown hook kinds are read in full and dropped, which keeps the stream aligned for
            // the next hook.
            when (kind) {
                0 -> onLoad = args
                1 -> onClose = args
                2 -> onMouseOver = args
                3 -> onMouseLeave = args
                4 -> onClick = args
                // A repeated kind replaces the earlier arguments.
                5 -> onTimer = args
            }
        }
    }

    private fun decodeCommon(packet: Packet) {
        type = packet.readUnsignedByte()
        contentType = packet.readUnsignedShort()
        x = packet.readShort()
        y = packet.readShort()
        width = packet.readUnsignedShort()
        height = packet.readUnsignedShort()
        val parent = packet.readUnsignedShort()
        // The parent keeps this component's interface id (high 16 bits) and replaces the file id.
        // For example, uid 5 << 16 | 3 with parent 1 gives 5 << 16 | 1. uid must be set before
        // decoding.
        layer = if (parent == 0xFFFF) -1 else (uid and 0xFFFF.inv()) + parent
        hidden = packet.readUnsignedByte() == 1
        scrollWidth = packet.readUnsignedShort()
        scrollHeight = packet.readUnsignedShort()
        colour = packet.readInt()
        overColour = packet.readInt()
        filled = packet.readUnsignedByte() == 1
        transparency = packet.readUnsignedByte()
        fontId = packet.readShort()
        textAlign = packet.readUnsignedByte()
        shadowed = packet.readUnsignedByte() == 1
        text = packet.readString()
        // Empty strings are read as null so that callers fall back to the base value.
        overText = nonEmpty(packet.readString())
        spriteId = packet.readInt()
        overSpriteId = packet.readInt()
        modelId = packet.readShort()
        flags = packet.readInt()
        val opCount = packet.readUnsignedByte()
        if (opCount > 0) {
            ops = arrayOfNulls(opCount)
            for (i in 0 until opCount) {
                ops!![i] = nonEmpty(packet.readString())
            }
        }
        targetVerb = nonEmpty(packet.readString())
        if (type == 2) {
            invPaddingX = packet.readUnsignedByte()
            invPaddingY = packet.readUnsignedByte()
            // 65535 is stored as -1, meaning no inventory.
            invId = packet.readUnsignedShort().let { if (it == 65535) -1 else it }
            // Each of the width * height cells is one slot, so the slot arrays are sized to match
            // the grid.
            invItems = IntArray(width * height)
            invItemCounts = IntArray(width * height)
        }
    }

    private fun nonEmpty(s: JagString): JagString? = if (s.length == 0) null else s

    companion object {
        /** Per-component server overrides of [flags], keyed (uid shl 32) + childIndex. */
        @JvmField
        var serverKeyTable: HashTable? = HashTable(512)

        /** Redraw requests per top-level slot, parallel to the tab rectangle arrays. */
        @JvmField
        var widgetRedrawFlags: BooleanArray? = BooleanArray(100)

        /** Reads a varbit: its bits of the base varp, shifted down. */
        @JvmStatic
        fun getVarBitValue(varBitId: Int): Int {
            val varBit = VarBitType.getVarBitType(varBitId)
            // The mask table is indexed by the bit span endBit - startBit. The varp is shifted
            // down before masking, so the result starts at bit 0.
            val mask = CollisionMap.POWER_OF_TWO_MASKS!![varBit.endBit - varBit.startBit]
            return (VarpState.varps!![varBit.baseVar] shr varBit.startBit) and mask
        }
    }
}
