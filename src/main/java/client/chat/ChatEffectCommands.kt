/*
 * Holds the chat effect keywords, colour tags and `::` command strings as mutable JagString
 * fields, plus a 100-line chat history and a few chat mode counters, all in one shared object.
 * Several public fields are aliases that start out pointing at the same instance as a private
 * backing field. processCommand compares a typed command against these strings, runs local debug
 * actions for players with rights 2 or higher, and then writes the command into the outbound
 * packet. appendChatMessage pushes a new line onto the front of four parallel history arrays,
 * three held by OverheadText and one held here. destroy releases most of the strings and the
 * colour table, so the command and effect methods that read those fields should not run after it.
 */
package client.chat

import client.boot.GameShell
import client.gfx.SpriteGroupLoader
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.input.JavaMouseProvider
import client.net.IncomingPacketDispatcher
import client.net.OutboundPacket
import client.net.WorldConnectionConfig
import client.obj.ObjTypeCache
import client.scene.SceneCollisionMaps
import client.scene.SceneLoadState
import client.skill.Stats
import client.ui.IfType
import client.ui.InterfaceArray
import client.ui.InterfaceLoader
import client.world3d.World3DHost

import java.awt.Component
import java.awt.event.FocusListener
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Chat effect command strings, handling of `::` client commands, the game chatbox message history,
 * and chatbox mouse listener registration.
 */
public object ChatEffectCommands {

    /**
     * The three chat mode fields start at 0, and nothing in this object reads or changes them.
     */
    @OriginalMember(owner = "client!aa", name = "g", descriptor = "I")
    public var publicChatMode: Int = 0

    @OriginalMember(owner = "client!aa", name = "i", descriptor = "I")
    public var privateChatMode: Int = 0

    // clientcode: client!g.B
    @Suppress("CanBePrivate")
    @OriginalMember(owner = "client!g", name = "B", descriptor = "I")
    public var tradeChatMode: Int = 0

    /**
     * Starts at -1 rather than 0, and nothing in this object updates it.
     */
    @OriginalMember(owner = "client!ja", name = "z", descriptor = "I")
    public var lastChatboxScrollPos: Int = -1

    /**
     * Holds the fullMessage argument of appendChatMessage. Slot 0 is the newest line and slot 99
     * the oldest, and its 100 slots match the 99 downTo 1 shift loop, which indexes up to 99.
     */
    @OriginalMember(owner = "client!q", name = "Wc", descriptor = "[Lclient!ec;")
    public var chatMessages: Array<JagString?>? = arrayOfNulls(100)

    /**
     * Set to InterfaceArray.interfaceUpdateCounter on every append, so it is only meaningful when
     * compared against that counter.
     */
    @OriginalMember(owner = "client!c", name = "Pb", descriptor = "I")
    public var chatLastUpdateCycle: Int = 0

    /**
     * Six packed 24-bit RGB values with no alpha byte, starting with 0xFFFF00. destroy sets the
     * whole array to null.
     */
    @OriginalMember(owner = "client!j", name = "fb", descriptor = "[I")
    public var chatTextEffectColors: IntArray? = intArrayOf(
        0xFFFF00, 0xFF0000, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFFFFF,
    )

    /**
     * Two characters long, the same number that processCommand strips with substringFrom(2) before
     * it sends a command.
     */
    @OriginalMember(owner = "client!tb", name = "c", descriptor = "Lclient!ec;")
    public var COMMAND_PREFIX: JagString? = JagString.literal("::")

    @OriginalMember(owner = "client!tb", name = "t", descriptor = "Lclient!ec;")
    public var MENU_TARGET_ARROW_WHITE: JagString? = JagString.literal(" -> <col=ffffff>")

    @OriginalMember(owner = "client!tb", name = "u", descriptor = "Lclient!ec;")
    public var COL_GREEN_TAG: JagString? = JagString.literal("<col=00ff00>")

    @OriginalMember(owner = "client!ce", name = "i", descriptor = "Lclient!ec;")
    public var STR_NOCLIP_COMMAND: JagString? = JagString.literal("::noclip")

    @OriginalMember(owner = "client!ma", name = "b", descriptor = "Lclient!ec;")
    @JvmField
    public var STR_CMD_FPSON: JagString? = JagString.literal("::fpson")

    @OriginalMember(owner = "client!wa", name = "T", descriptor = "Lclient!ec;")
    public var STR_BR_TAG: JagString? = JagString.literal("<br>")

    @OriginalMember(owner = "client!qd", name = "ab", descriptor = "Lclient!ec;")
    public var STR_BR_OPEN_PAREN: JagString? = JagString.literal("<br>(")

    @OriginalMember(owner = "client!ha", name = "y", descriptor = "Lclient!ec;")
    public var STR_MOD_ICON: JagString? = JagString.literal("<img=0>")

    @OriginalMember(owner = "client!uf", name = "k", descriptor = "Lclient!ec;")
    public var STR_PLAYER_MOD_ICON: JagString? = JagString.literal("<img=1>")

    /**
     * Private backing instance that exists here only to seed CHAT_EFFECT_WAVE and
     * CHAT_EFFECT_WAVE2. Both aliases hold this same object, but assigning a new value to one
     * alias leaves the other pointing at the old one.
     */
    @OriginalMember(owner = "client!j", name = "Vb", descriptor = "Lclient!ec;")
    private var CHAT_EFFECT_WAVE_RAW: JagString? = JagString.literal("wave:")

    @OriginalMember(owner = "client!j", name = "Wb", descriptor = "Lclient!ec;")
    public var CHAT_EFFECT_WAVE: JagString? = CHAT_EFFECT_WAVE_RAW

    @OriginalMember(owner = "client!j", name = "cc", descriptor = "Lclient!ec;")
    public var CHAT_EFFECT_WAVE2: JagString? = CHAT_EFFECT_WAVE_RAW

    @OriginalMember(owner = "client!a", name = "a", descriptor = "Lclient!ec;")
    public var STR_ARROW_SEPARATOR: JagString? = JagString.literal(" -> ")

    // clientcode: client!ja.b
    @OriginalMember(owner = "client!ja", name = "b", descriptor = "Lclient!ec;")
    public var RECT_DEBUG_STRING: JagString? = JagString.literal("rect_debug=")

    @OriginalMember(owner = "client!jf", name = "d", descriptor = "Lclient!ec;")
    public var CMD_FPS_OFF: JagString? = JagString.literal("::fpsoff")

    /**
     * The same pattern of one private literal and two public aliases repeats for glow3, flash3,
     * white, flash2, yellow, cyan, glow2, purple, green, shake, slide, red, flash1, wave2 and
     * glow1.
     */
    @OriginalMember(owner = "client!r", name = "t", descriptor = "Lclient!ec;")
    private var STR_GLOW3_INNER: JagString? = JagString.literal("glow3:")

    // clientcode: client!r.c
    @OriginalMember(owner = "client!r", name = "c", descriptor = "Lclient!ec;")
    public var STR_GLOW3: JagString? = STR_GLOW3_INNER

    @OriginalMember(owner = "client!r", name = "i", descriptor = "Lclient!ec;")
    public var STR_GLOW3_2: JagString? = STR_GLOW3_INNER

    // clientcode: client!df.l
    @OriginalMember(owner = "client!df", name = "l", descriptor = "Lclient!ec;")
    @JvmField
    public var STR_GLOW3_DE: JagString? = JagString.literal("leuchten3:")

    @OriginalMember(owner = "client!qd", name = "Bb", descriptor = "Lclient!ec;")
    public var STR_COL_X: JagString? = JagString.literal("</col> x")

    @OriginalMember(owner = "client!ad", name = "h", descriptor = "Lclient!ec;")
    private var STR_FLASH3: JagString? = JagString.literal("flash3:")

    @OriginalMember(owner = "client!ad", name = "a", descriptor = "Lclient!ec;")
    public var STR_FLASH3_2: JagString? = STR_FLASH3

    @OriginalMember(owner = "client!ad", name = "b", descriptor = "Lclient!ec;")
    public var STR_FLASH3_3: JagString? = STR_FLASH3

    @OriginalMember(owner = "client!ad", name = "e", descriptor = "Lclient!ec;")
    public var STR_COL_GREEN: JagString? = JagString.literal("<col=80ff00>")

    @OriginalMember(owner = "client!ad", name = "k", descriptor = "Lclient!ec;")
    public var STR_LEUCHTEN2: JagString? = JagString.literal("leuchten2:")

    @OriginalMember(owner = "client!ad", name = "z", descriptor = "Lclient!ec;")
    private var STR_WHITE: JagString? = JagString.literal("white:")

    @OriginalMember(owner = "client!ad", name = "y", descriptor = "Lclient!ec;")
    public var STR_WHITE_2: JagString? = STR_WHITE

    @OriginalMember(owner = "client!ad", name = "A", descriptor = "Lclient!ec;")
    public var STR_WHITE_3: JagString? = STR_WHITE

    @OriginalMember(owner = "client!kb", name = "c", descriptor = "Lclient!ec;")
    public var STR_PERCENT_3: JagString? = JagString.literal("%3")

    @OriginalMember(owner = "client!kb", name = "m", descriptor = "Lclient!ec;")
    public var CHAT_EFFECT_BLINK3: JagString? = JagString.literal("blinken3:")

    @OriginalMember(owner = "client!kb", name = "n", descriptor = "Lclient!ec;")
    public var CS_ERROR_PREFIX: JagString? = JagString.literal("Clientscript error in: ")

    /**
     * The colon-wrapped tokens (chalreq, duelreq, assist, clan, trade, tradereq) are plain
     * literals and are not shared with any alias.
     */
    @OriginalMember(owner = "client!cb", name = "kb", descriptor = "Lclient!ec;")
    public var STR_CHALLENGE_REQ: JagString? = JagString.literal(":chalreq:")

    @OriginalMember(owner = "client!jd", name = "L", descriptor = "Lclient!ec;")
    public var CHAT_EFFECT_BLINK1: JagString? = JagString.literal("blinken1:")

    @OriginalMember(owner = "client!kf", name = "a", descriptor = "Lclient!ec;")
    public var STR_NPC_MENU_COLOR: JagString? = JagString.literal(" -> <col=ffff00>")

    @OriginalMember(owner = "client!fc", name = "H", descriptor = "Lclient!ec;")
    private var STR_FLASH2: JagString? = JagString.literal("flash2:")

    @OriginalMember(owner = "client!fc", name = "u", descriptor = "Lclient!ec;")
    public var chatEffectFlash2: JagString? = STR_FLASH2

    @OriginalMember(owner = "client!fc", name = "G", descriptor = "Lclient!ec;")
    public var chatEffectFlash2b: JagString? = STR_FLASH2

    @OriginalMember(owner = "client!vc", name = "U", descriptor = "Lclient!ec;")
    public var chatEffectJlvCmd: JagString? = JagString.literal("jlv")

    @OriginalMember(owner = "client!gb", name = "x", descriptor = "Lclient!ec;")
    public var COL_ORANGE2: JagString? = JagString.literal("<col=ff7000>")

    @OriginalMember(owner = "client!jb", name = "q", descriptor = "Lclient!ec;")
    public var TAG_LIGHT_GREEN_COL: JagString? = JagString.literal("<col=c0ff00>")

    @OriginalMember(owner = "client!sc", name = "Y", descriptor = "Lclient!ec;")
    public var STR_PERCENT: JagString? = JagString.literal("%")

    // clientcode: client!sc.bb
    @Suppress("ObjectPropertyName")
    @OriginalMember(owner = "client!sc", name = "bb", descriptor = "Lclient!ec;")
    public var emptyJagString: JagString? = JagString.literal("")

    // clientcode: client!sc.cb
    @OriginalMember(owner = "client!sc", name = "cb", descriptor = "Lclient!ec;")
    public var chatEffectJoltCmd: JagString? = JagString.literal("jolt")

    // clientcode: client!fb.T
    @OriginalMember(owner = "client!fb", name = "T", descriptor = "Lclient!ec;")
    public var STR_AU: JagString? = JagString.literal("au")

    // clientcode: client!pa.p
    @OriginalMember(owner = "client!pa", name = "p", descriptor = "Lclient!ec;")
    public var duelReqCmd: JagString? = JagString.literal(":duelreq:")

    @OriginalMember(owner = "client!sc", name = "mb", descriptor = "Lclient!ec;")
    private var chatYellowCmd: JagString? = JagString.literal("yellow:")

    @OriginalMember(owner = "client!sc", name = "jb", descriptor = "Lclient!ec;")
    public var chatYellowCmdAlias1: JagString? = chatYellowCmd

    @OriginalMember(owner = "client!sc", name = "yb", descriptor = "Lclient!ec;")
    public var chatYellowCmdAlias2: JagString? = chatYellowCmd

    @OriginalMember(owner = "client!ve", name = "v", descriptor = "Lclient!ec;")
    private var chatCyanCmd: JagString? = JagString.literal("cyan:")

    // clientcode: client!ve.l
    @OriginalMember(owner = "client!ve", name = "l", descriptor = "Lclient!ec;")
    public var chatCyanCmdAlias: JagString? = chatCyanCmd

    @OriginalMember(owner = "client!ve", name = "s", descriptor = "Lclient!ec;")
    public var chatCyanCmdAlias2: JagString? = chatCyanCmd

    @OriginalMember(owner = "client!ve", name = "o", descriptor = "Lclient!ec;")
    public var leadingSpaceYellowTag: JagString? = JagString.literal(" <col=ffff00>")

    @OriginalMember(owner = "client!te", name = "e", descriptor = "Lclient!ec;")
    private var glow2CmdDefault: JagString? = JagString.literal("glow2:")

    @OriginalMember(owner = "client!te", name = "p", descriptor = "Lclient!ec;")
    public var glow2Cmd: JagString? = glow2CmdDefault

    @OriginalMember(owner = "client!te", name = "t", descriptor = "Lclient!ec;")
    public var glow2CmdMod: JagString? = glow2CmdDefault

    @OriginalMember(owner = "client!te", name = "j", descriptor = "Lclient!ec;")
    public var COL_YELLOW_TAG: JagString? = JagString.literal("<col=ffff00>")

    @OriginalMember(owner = "client!se", name = "T", descriptor = "Lclient!ec;")
    private var chatPurpleCmd: JagString? = JagString.literal("purple:")

    @OriginalMember(owner = "client!se", name = "S", descriptor = "Lclient!ec;")
    public var chatPurpleCmdAlias: JagString? = chatPurpleCmd

    @OriginalMember(owner = "client!se", name = "Y", descriptor = "Lclient!ec;")
    public var chatPurpleCmdAlias2: JagString? = chatPurpleCmd

    @OriginalMember(owner = "client!se", name = "V", descriptor = "Lclient!ec;")
    public var COL_WHITE_TAG: JagString? = JagString.literal("<col=ffffff>")

    @OriginalMember(owner = "client!fb", name = "K", descriptor = "Lclient!ec;")
    private var STR_GREEN_COLON: JagString? = JagString.literal("green:")

    @OriginalMember(owner = "client!fb", name = "z", descriptor = "Lclient!ec;")
    public var chatEffectGreen: JagString? = STR_GREEN_COLON

    @OriginalMember(owner = "client!fb", name = "L", descriptor = "Lclient!ec;")
    public var chatEffectGreen2: JagString? = STR_GREEN_COLON

    @OriginalMember(owner = "client!fb", name = "v", descriptor = "Lclient!ec;")
    public var COL_ORANGE: JagString? = JagString.literal("<col=ff9040>")

    @OriginalMember(owner = "client!fb", name = "U", descriptor = "Lclient!ec;")
    public var COL_WHITE_SPACE: JagString? = JagString.literal(" <col=ffffff>")

    @OriginalMember(owner = "client!pb", name = "T", descriptor = "Lclient!ec;")
    public var closeColTagAlt: JagString? = JagString.literal(")</col>")

    @OriginalMember(owner = "client!pb", name = "Y", descriptor = "Lclient!ec;")
    private var chatShakeCmd: JagString? = JagString.literal("shake:")

    @OriginalMember(owner = "client!pb", name = "qb", descriptor = "Lclient!ec;")
    public var chatShakeCmdAlias: JagString? = chatShakeCmd

    @OriginalMember(owner = "client!pb", name = "xb", descriptor = "Lclient!ec;")
    public var chatShakeCmdDefault: JagString? = chatShakeCmd

    @OriginalMember(owner = "client!pb", name = "nb", descriptor = "Lclient!ec;")
    private var chatSlideCmd: JagString? = JagString.literal("slide:")

    @OriginalMember(owner = "client!pb", name = "pb", descriptor = "Lclient!ec;")
    public var chatSlideCmdAlias: JagString? = chatSlideCmd

    @OriginalMember(owner = "client!pb", name = "tb", descriptor = "Lclient!ec;")
    public var chatSlideCmdDefault: JagString? = chatSlideCmd

    @OriginalMember(owner = "client!mc", name = "i", descriptor = "Lclient!ec;")
    public var chatShakeCmdDe: JagString? = JagString.literal("schütteln:")

    @OriginalMember(owner = "client!pe", name = "s", descriptor = "Lclient!ec;")
    public var chatWaveCmdDe: JagString? = JagString.literal("welle:")

    @OriginalMember(owner = "client!nd", name = "u", descriptor = "Lclient!ec;")
    private var chatRedCmd: JagString? = JagString.literal("red:")

    @OriginalMember(owner = "client!nd", name = "d", descriptor = "Lclient!ec;")
    public var chatRedCmdAlias: JagString? = chatRedCmd

    @OriginalMember(owner = "client!nd", name = "r", descriptor = "Lclient!ec;")
    public var chatRedCmdDefault: JagString? = chatRedCmd

    @OriginalMember(owner = "client!sf", name = "d", descriptor = "Lclient!ec;")
    public var chatColorRedCmdAlt: JagString? = JagString.literal("mn")

    // clientcode: client!gf.n
    @OriginalMember(owner = "client!gf", name = "n", descriptor = "Lclient!ec;")
    public var COL_MENU_SEPARATOR: JagString? = JagString.literal(" -> <col=ff9040>")

    // clientcode: client!uf.n
    @OriginalMember(owner = "client!uf", name = "n", descriptor = "Lclient!ec;")
    public var STR_ASSIST_PREFIX: JagString? = JagString.literal(":assist:")

    @OriginalMember(owner = "client!de", name = "p", descriptor = "Lclient!ec;")
    private var STR_FLASH1_BACKING: JagString? = JagString.literal("flash1:")

    @OriginalMember(owner = "client!de", name = "h", descriptor = "Lclient!ec;")
    public var STR_FLASH1: JagString? = STR_FLASH1_BACKING

    @OriginalMember(owner = "client!de", name = "i", descriptor = "Lclient!ec;")
    public var STR_FLASH1_ALT: JagString? = STR_FLASH1_BACKING

    @OriginalMember(owner = "client!de", name = "v", descriptor = "Lclient!ec;")
    public var STR_CLAN_PREFIX: JagString? = JagString.literal(":clan:")

    @OriginalMember(owner = "client!da", name = "w", descriptor = "Lclient!ec;")
    public var STR_LEVEL_COLOR_ORANGE: JagString? = JagString.literal("<col=ffb000>")

    // clientcode: client!ee.S
    @OriginalMember(owner = "client!ee", name = "S", descriptor = "Lclient!ec;")
    public var COL_WHITE_SLASH: JagString? = JagString.literal("<col=ffffff> / ")

    @OriginalMember(owner = "client!ud", name = "ab", descriptor = "Lclient!ec;")
    public var QA_OP_TEST_CMD: JagString? = JagString.literal("::qa_op_test")

    @OriginalMember(owner = "client!ud", name = "cb", descriptor = "Lclient!ec;")
    public var CHAT_MOD_ICON_TAG: JagString? = JagString.literal("<img=0>")

    @OriginalMember(owner = "client!mc", name = "n", descriptor = "Lclient!ec;")
    public var clientDropCmd: JagString? = JagString.literal("::clientdrop")

    @OriginalMember(owner = "client!tc", name = "f", descriptor = "Lclient!ec;")
    public var chatEffectCmd5: JagString? = JagString.literal("swe")

    @OriginalMember(owner = "client!tc", name = "h", descriptor = "Lclient!ec;")
    public var leadingSpaceGreenTag: JagString? = JagString.literal(" <col=00ff80>")

    @OriginalMember(owner = "client!tc", name = "n", descriptor = "Lclient!ec;")
    public var COL_REDORANGE_TAG: JagString? = JagString.literal("<col=ff3000>")

    @OriginalMember(owner = "client!tc", name = "o", descriptor = "Lclient!ec;")
    public var STR_PERCENT_5: JagString? = JagString.literal("%5")

    @OriginalMember(owner = "client!jc", name = "U", descriptor = "Lclient!ec;")
    @JvmField
    public var TAG_END_COL: JagString? = JagString.literal("</col>")

    /**
     * destroy nulls CMD_TRADE but leaves CMD_TRADEREQ set.
     */
    @OriginalMember(owner = "client!jc", name = "gb", descriptor = "Lclient!ec;")
    @JvmField
    public var CMD_TRADE: JagString? = JagString.literal(":trade:")

    @OriginalMember(owner = "client!qc", name = "f", descriptor = "Lclient!ec;")
    @JvmField
    public var CMD_TRADEREQ: JagString? = JagString.literal(":tradereq:")

    @OriginalMember(owner = "client!g", name = "L", descriptor = "Lclient!ec;")
    public var STR_ERRORTEST: JagString? = JagString.literal("::errortest")

    /**
     * processCommand matches this with a case-sensitive prefix test, unlike the other commands,
     * and hard-codes its 12-character length as the offset where the argument starts.
     */
    @OriginalMember(owner = "client!ua", name = "k", descriptor = "Lclient!ec;")
    public var RECT_DEBUG_CMD: JagString? = JagString.literal("::rect_debug")

    // clientcode: client!fb.F
    @OriginalMember(owner = "client!fb", name = "F", descriptor = "Lclient!ec;")
    public var STR_PERCENT_2: JagString? = JagString.literal("%2")

    // clientcode: client!fb.N
    @OriginalMember(owner = "client!fb", name = "N", descriptor = "Lclient!ec;")
    public var STR_PERCENT_4: JagString? = JagString.literal("%4")

    @OriginalMember(owner = "client!we", name = "o", descriptor = "Lclient!ec;")
    private var STR_CHAT_EFFECT_WAVE2_INNER: JagString? = JagString.literal("wave2:")

    // clientcode: client!we.k
    @OriginalMember(owner = "client!we", name = "k", descriptor = "Lclient!ec;")
    public var STR_CHAT_EFFECT_WAVE2_COPY: JagString? = STR_CHAT_EFFECT_WAVE2_INNER

    // clientcode: client!we.u
    @OriginalMember(owner = "client!we", name = "u", descriptor = "Lclient!ec;")
    public var STR_CHAT_EFFECT_WAVE2: JagString? = STR_CHAT_EFFECT_WAVE2_INNER

    // clientcode: client!we.r
    @OriginalMember(owner = "client!we", name = "r", descriptor = "Lclient!ec;")
    public var STR_CHAT_EFFECT_BLINKEN2: JagString? = JagString.literal("blinken2:")

    // clientcode: client!we.I
    @OriginalMember(owner = "client!we", name = "I", descriptor = "Lclient!ec;")
    public var STR_COLOR_WHITE_DE: JagString? = JagString.literal("weiss:")

    // clientcode: client!mb.r
    @OriginalMember(owner = "client!mb", name = "r", descriptor = "Lclient!ec;")
    public var STR_BLUEGREEN_DE: JagString? = JagString.literal("blaugrün:")

    // clientcode: client!aa.n
    @OriginalMember(owner = "client!aa", name = "n", descriptor = "Lclient!ec;")
    public var STR_GC_COMMAND: JagString? = JagString.literal("::gc")

    // clientcode: client!v.o
    @OriginalMember(owner = "client!v", name = "o", descriptor = "Lclient!ec;")
    public var STR_WAVE2_PREFIX: JagString? = JagString.literal("welle2:")

    // clientcode: client!oe.l
    @OriginalMember(owner = "client!oe", name = "l", descriptor = "Lclient!ec;")
    public var COL_GREENCYAN_TAG: JagString? = JagString.literal("<col=00ff80>")

    /**
     * The character set string is escaped for Kotlin: the backslash-quote gives a double quote,
     * the backslash-dollar gives a literal dollar sign, and the double backslash gives one
     * backslash. chatAlphabetPublic shares this instance, and destroy nulls both.
     */
    @OriginalMember(owner = "client!na", name = "x", descriptor = "Lclient!ec;")
    private var CHAT_ALPHABET: JagString? =
        JagString.literal("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"£\$%^&*()-_=+[{]};:'@#~,<.>/?\\| ")

    @OriginalMember(owner = "client!na", name = "i", descriptor = "Lclient!ec;")
    public var chatAlphabetPublic: JagString? = CHAT_ALPHABET

    @OriginalMember(owner = "client!na", name = "m", descriptor = "Lclient!ec;")
    public var MENU_TARGET_ARROW_CYAN: JagString? = JagString.literal(" -> <col=00ffff>")

    @OriginalMember(owner = "client!nd", name = "w", descriptor = "Lclient!ec;")
    public var COL_YELLOW_TAG_2: JagString? = JagString.literal("<col=ffff00>")

    @OriginalMember(owner = "client!wd", name = "o", descriptor = "Lclient!ec;")
    public var chatColorHelCmd: JagString? = JagString.literal("hel")

    // clientcode: client!i.c
    @OriginalMember(owner = "client!i", name = "c", descriptor = "I")
    public var chatMessageCount: Int = 0

    // clientcode: client!i.i
    @OriginalMember(owner = "client!i", name = "i", descriptor = "Lclient!ec;")
    public var TAG_CHAT_PROMPT: JagString? = JagString.literal(" ->")

    // clientcode: client!i.o
    @OriginalMember(owner = "client!i", name = "o", descriptor = "Lclient!ec;")
    public var TAG_GREEN_COL: JagString? = JagString.literal("<col=40ff00>")

    // clientcode: client!i.q
    @OriginalMember(owner = "client!i", name = "q", descriptor = "Lclient!ec;")
    public var STR_PERCENT_1: JagString? = JagString.literal("%1")

    // clientcode: client!e.u
    @OriginalMember(owner = "client!e", name = "u", descriptor = "Lclient!ec;")
    public var STR_GLOW1: JagString? = JagString.literal("leuchten1:")

    // clientcode: client!gb.C
    @OriginalMember(owner = "client!gb", name = "C", descriptor = "Lclient!ec;")
    private var STR_GLOW1_EN: JagString? = JagString.literal("glow1:")

    // clientcode: client!gb.A
    @OriginalMember(owner = "client!gb", name = "A", descriptor = "Lclient!ec;")
    public var chatEffectGlow1: JagString? = STR_GLOW1_EN

    // clientcode: client!gb.B
    @OriginalMember(owner = "client!gb", name = "B", descriptor = "Lclient!ec;")
    public var chatEffectGlow1b: JagString? = STR_GLOW1_EN

    /**
     * Registers the one JavaMouseProvider.mouseProvider object as the mouse, mouse-motion and
     * focus listener of the given component, so events of all three kinds reach the same provider.
     * Each cast throws if the provider is null or does not implement that interface, and the
     * failure happens partway through, leaving the listeners already added in place.
     */
    @OriginalMember(owner = "client!sc", name = "a", descriptor = "(ILjava/awt/Component;)V")
    public fun addMouseListeners(@OriginalArg(1) component: Component) {
        component.addMouseListener(JavaMouseProvider.mouseProvider as MouseListener)
        component.addMouseMotionListener(JavaMouseProvider.mouseProvider as MouseMotionListener)
        component.addFocusListener(JavaMouseProvider.mouseProvider as FocusListener)
    }

    /**
     * Sets most of the string fields and chatTextEffectColors to null so the objects can be
     * collected. Each alias is cleared separately because nulling a backing field does not change
     * the fields that share its instance. Fields such as COMMAND_PREFIX, STR_NOCLIP_COMMAND,
     * STR_CMD_FPSON, CMD_TRADEREQ, RECT_DEBUG_STRING and chatMessages keep their values.
     * processCommand dereferences RECT_DEBUG_CMD with !!, so calling it for a rights-2 player
     * after this throws a NullPointerException.
     */
    @OriginalMember(owner = "client!sc", name = "c", descriptor = "(B)V")
    public fun destroy() {
        chatYellowCmdAlias2 = null
        chatYellowCmdAlias1 = null
        chatYellowCmd = null
        chatCyanCmdAlias2 = null
        chatCyanCmdAlias = null
        chatCyanCmd = null
        leadingSpaceYellowTag = null
        glow2Cmd = null
        glow2CmdMod = null
        glow2CmdDefault = null
        COL_YELLOW_TAG = null
        chatPurpleCmd = null
        chatPurpleCmdAlias = null
        chatPurpleCmdAlias2 = null
        COL_WHITE_TAG = null
        STR_GREEN_COLON = null
        chatEffectGreen = null
        chatEffectGreen2 = null
        COL_ORANGE = null
        COL_WHITE_SPACE = null
        closeColTagAlt = null
        chatShakeCmd = null
        chatShakeCmdAlias = null
        chatShakeCmdDefault = null
        chatSlideCmd = null
        chatSlideCmdAlias = null
        chatSlideCmdDefault = null
        chatShakeCmdDe = null
        chatWaveCmdDe = null
        chatRedCmd = null
        chatRedCmdAlias = null
        chatRedCmdDefault = null
        chatColorRedCmdAlt = null
        COL_MENU_SEPARATOR = null
        STR_ASSIST_PREFIX = null
        STR_FLASH1_BACKING = null
        STR_FLASH1 = null
        STR_FLASH1_ALT = null
        STR_CLAN_PREFIX = null
        STR_LEVEL_COLOR_ORANGE = null
        COL_WHITE_SLASH = null
        QA_OP_TEST_CMD = null
        CHAT_MOD_ICON_TAG = null
        clientDropCmd = null
        chatEffectCmd5 = null
        leadingSpaceGreenTag = null
        COL_REDORANGE_TAG = null
        STR_PERCENT_5 = null
        TAG_END_COL = null
        CMD_TRADE = null
        STR_ERRORTEST = null
        RECT_DEBUG_CMD = null
        STR_PERCENT_2 = null
        STR_PERCENT_4 = null
        STR_CHAT_EFFECT_WAVE2_INNER = null
        STR_CHAT_EFFECT_WAVE2_COPY = null
        STR_CHAT_EFFECT_WAVE2 = null
        STR_CHAT_EFFECT_BLINKEN2 = null
        STR_COLOR_WHITE_DE = null
        STR_BLUEGREEN_DE = null
        STR_GC_COMMAND = null
        STR_WAVE2_PREFIX = null
        COL_GREENCYAN_TAG = null
        CHAT_ALPHABET = null
        chatAlphabetPublic = null
        MENU_TARGET_ARROW_CYAN = null
        COL_YELLOW_TAG_2 = null
        chatColorHelCmd = null
        TAG_CHAT_PROMPT = null
        STR_PERCENT_1 = null
        TAG_GREEN_COL = null
        STR_PERCENT = null
        emptyJagString = null
        chatEffectJoltCmd = null
        STR_GLOW1 = null
        chatTextEffectColors = null
    }

    /**
     * Looks up one interface component from a packed id and loads its parent group on demand. It
     * returns null when the load fails, and it can also return null after a successful load if
     * that child slot is empty.
     */
    @OriginalMember(owner = "client!sc", name = "c", descriptor = "(II)Lclient!f;")
    public fun getComponent(@OriginalArg(0) interfaceId: Int): IfType? {
        // The high 16 bits give the group and the low 16 bits give the child. For example,
        // 0x00A20005 gives parentId 162 and childId 5.
        val parentId = interfaceId shr 16
        val childId = interfaceId and 0xffff
        // The || short-circuits, so the child slot is only read when the group array exists. A
        // missing group or a missing child both trigger the same load attempt.
        if (InterfaceArray.interfaces!![parentId] == null || InterfaceArray.interfaces!![parentId]!![childId] == null) {
            if (!InterfaceLoader.loadInterface(parentId)) {
                return null
            }
        }
        return InterfaceArray.interfaces!![parentId]!![childId]
    }

    @OriginalMember(
        owner = "client!sc",
        name = "a",
        descriptor = "(IIIIIIII)V",
    )
    /**
     * Loads an interface group if needed and then draws the whole group array through
     * IncomingPacketDispatcher.drawInterface.
     */
    public fun renderInterfaceComponents(
        @OriginalArg(0) interfaceId: Int,
        @OriginalArg(1) x: Int,
        @OriginalArg(2) y: Int,
        @OriginalArg(3) width: Int,
        @OriginalArg(4) height: Int,
        @OriginalArg(5) scrollX: Int,
        @OriginalArg(6) scrollY: Int,
    ) {
        // An interface that cannot be loaded draws nothing and reports no error to the caller.
        if (!InterfaceLoader.loadInterface(interfaceId)) {
            return
        }
        // The arguments are passed in the order drawInterface expects, not in this method's
        // own order. Keep the mapping if either signature changes.
        IncomingPacketDispatcher.drawInterface(
            InterfaceArray.interfaces!![interfaceId]!!,
            scrollY,
            x,
            y,
            scrollX,
            height,
            width,
            -1,
        )
    }

    @JvmStatic
    @OriginalMember(owner = "client!vf", name = "a", descriptor = "(Lclient!ec;I)V")
    public fun processCommand(@OriginalArg(0) command: JagString) {
        // Players below rights 2 skip every local command, and their input goes straight to the
        // packet write at the end.
        if (WorldConnectionConfig.playerRights >= 2) {
            if (command.equalsIgnoreCase(STR_GC_COMMAND)) {
                System.gc()
            }

            if (command.equalsIgnoreCase(clientDropCmd)) {
                // Debug command: force the map load to complete.
                SceneLoadState.finishMapLoad()
            }

            if (command.equalsIgnoreCase(STR_CMD_FPSON)) {
                GameShell.fpsOverlay = true
            }

            if (command.equalsIgnoreCase(CMD_FPS_OFF)) {
                GameShell.fpsOverlay = false
            }

            if (command.equalsIgnoreCase(STR_NOCLIP_COMMAND)) {
                // Zeroes the collision flag entries for x and z from 1 to 102 on all four levels.
                // Row and column 0, and any index above 102, keep their flags.
                for (level in 0..3) {
                    for (x in 1..102) {
                        for (z in 1..102) {
                            SceneCollisionMaps.sceneCollisionMaps!![level]!!.flags[x]!![z] = 0
                        }
                    }
                }
            }

            // The check fires only when worldType is 2. The exception leaves this method before
            // the packet write, so the server never sees ::errortest.
            if (command.equalsIgnoreCase(STR_ERRORTEST) && WorldConnectionConfig.worldType == 2) {
                throw RuntimeException()
            }

            // This is a prefix match and case-sensitive, unlike the equalsIgnoreCase checks around
            // it. Offset 12 is the length of "::rect_debug", so "::rect_debug 5" parses " 5",
            // trims it, and sets rectDebug to 5. The result is echoed back as "rect_debug=5".
            if (command.startsWith(RECT_DEBUG_CMD!!)) {
                // The case-sensitive prefix test means "::RECT_DEBUG" does not match, and
                // "::rect_debugx" does match and hands "x" to parseIntBase10.
                SpriteGroupLoader.rectDebug = command.substringFrom(12).trim().parseIntBase10()
                InterfaceArray.addChatMessage(
                    JagStringConcat.concatStrings(RECT_DEBUG_STRING, World3DHost.intToString(SpriteGroupLoader.rectDebug)),
                    0,
                    null,
                )
            }

            if (command.equalsIgnoreCase(QA_OP_TEST_CMD)) {
                // Only sets displayFps to true. Nothing in this method sets it back to false.
                ObjTypeCache.displayFps = true
            }

            // A new literal is built on each call instead of a stored field. Each use flips
            // debugMenuCoords and echoes the new state into the chat box.
            if (command.equalsIgnoreCase(JagString.literal("::coords"))) {
                ObjTypeCache.debugMenuCoords = !ObjTypeCache.debugMenuCoords
                InterfaceArray.addChatMessage(
                    if (ObjTypeCache.debugMenuCoords) JagString.literal("Debug coords: ON")
                    else JagString.literal("Debug coords: OFF"),
                    0,
                    null,
                )
                // The only early return, so ::coords is handled locally and never sent to the
                // server.
                return
            }
        }

        // Opcode 89, followed by a length byte, followed by the command text with its first two
        // characters removed.
        OutboundPacket.outPacket!!.writeByte(89)
        // The length byte counts the characters after the two-character prefix, plus one. For
        // "::gc" (4 characters) it writes 3, and the string written is "gc".
        OutboundPacket.outPacket!!.writeByte(command.length() - 1)
        OutboundPacket.outPacket!!.writeString(command.substringFrom(2))
    }

    @JvmStatic
    @OriginalMember(
        owner = "client!o",
        name = "a",
        descriptor = "(Lclient!ec;ZILclient!ec;Lclient!ec;)V",
    )
    /**
     * Adds a line to the front of four parallel 100-entry history arrays: OverheadText's types,
     * sender names and messages, and this object's chatMessages. The oldest line falls off the
     * end, and all four arrays stay index-aligned.
     */
    public fun appendChatMessage(
        @OriginalArg(0) sender: JagString?,
        @OriginalArg(2) messageType: Int,
        @OriginalArg(3) message: JagString?,
        @OriginalArg(4) fullMessage: JagString?,
    ) {
        // The loop runs downward so each slot is copied before it is overwritten. An upward loop
        // would copy slot 0 into every slot. After the loop, slot 1 holds the previous slot 0, and
        // the old slot 99 is gone.
        for (i in 99 downTo 1) {
            OverheadText.chatMessageTypes!![i] = OverheadText.chatMessageTypes!![i - 1]
            OverheadText.chatSenderNames!![i] = OverheadText.chatSenderNames!![i - 1]
            OverheadText.chatMessages!![i] = OverheadText.chatMessages!![i - 1]
            chatMessages!![i] = chatMessages!![i - 1]
        }

        // Stamps the append with the current interface update counter so code that reads
        // chatLastUpdateCycle can tell when the history last changed.
        chatLastUpdateCycle = InterfaceArray.interfaceUpdateCounter
        OverheadText.chatSenderNames!![0] = sender
        // The counter is bumped for each new line whatever its type.
        Stats.chatMessageCount++
        OverheadText.chatMessageTypes!![0] = messageType
        // message goes into OverheadText.chatMessages and fullMessage into this object's
        // chatMessages, so the two texts for the same line sit at the same index in different
        // arrays.
        OverheadText.chatMessages!![0] = message
        chatMessages!![0] = fullMessage
    }
}
