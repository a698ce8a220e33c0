/*
 * Holds sprite-related state in one singleton: JagString name literals, the decoded sprite group
 * pixels with offset and palette arrays, JS5 loading fields, and button and error texts for the
 * login screen. Its methods only assign null. destroy drops many of these references at once.
 * clearSpriteDecodeState resets only the per-decode buffers, including three that live in
 * LoginMessageLines, ClanName and FontMetrics. Two public texts take their values from private
 * strings when the object is initialized, so the order in which those fields are declared matters.
 */
package client.gfx

import client.cache.Js5Provider
import client.font.FontMetrics
import client.friends.ClanName
import client.i18n.JagString
import client.login.LoginMessageLines
import client.net.PrivilegedRequest

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object SpriteGroupLoader {

	/**
	 * Each name field from here on is built once, when the object is initialized. A field that
	 * destroy sets to null stays null, since nothing in this object rebuilds it.
	 */
	@OriginalMember(owner = "client!ha", name = "I", descriptor = "Lclient!ec;")
	var STR_MAPMARKER: JagString? = JagString.literal("mapmarker")

	@OriginalMember(owner = "client!ab", name = "t", descriptor = "Lclient!ec;")
	var STR_ME: JagString? = JagString.literal("me")

	@OriginalMember(owner = "client!e", name = "J", descriptor = "Lclient!ec;")
	var STR_COMPASS: JagString? = JagString.literal("compass")

	@OriginalMember(owner = "client!eb", name = "h", descriptor = "Lclient!ec;")
	var STR_HITMARKS: JagString? = JagString.literal("hitmarks")

	@JvmField
	@OriginalMember(owner = "client!ac", name = "T", descriptor = "Lclient!ec;")
	var STR_HEADICONS_PRAYER: JagString? = JagString.literal("headicons_prayer")

	@OriginalMember(owner = "client!oc", name = "a", descriptor = "Lclient!ec;")
	var SPRITE_NAME_HEADICONS_PK: JagString? = JagString.literal("headicons_pk")

	@JvmField
	@OriginalMember(owner = "client!ac", name = "Y", descriptor = "Lclient!ec;")
	var STR_HEADICONS_HINT: JagString? = JagString.literal("headicons_hint")

	@OriginalMember(owner = "client!sa", name = "m", descriptor = "Lclient!ec;")
	var STR_HUFFMAN: JagString? = JagString.literal("huffman")

	@OriginalMember(owner = "client!hc", name = "g", descriptor = "Lclient!ec;")
	var STR_CROSS: JagString? = JagString.literal("cross")

	@OriginalMember(owner = "client!sf", name = "k", descriptor = "[Lclient!h;")
	var headIconHintSprites: Array<Pix32?>? = null

	@OriginalMember(owner = "client!da", name = "R", descriptor = "Lclient!ec;")
	var STR_MAPSCENE: JagString? = JagString.literal("mapscene")

	@OriginalMember(owner = "client!te", name = "l", descriptor = "Lclient!ec;")
	var STR_MAPBACK: JagString? = JagString.literal("mapback")

	@OriginalMember(owner = "client!ab", name = "w", descriptor = "Lclient!ec;")
	var STR_MAPEDGE: JagString? = JagString.literal("mapedge")

	@OriginalMember(owner = "client!tb", name = "o", descriptor = "Lclient!ec;")
	var MAPFUNCTION_SPRITE_NAME: JagString? = JagString.literal("mapfunction")

	@JvmField
	@OriginalMember(owner = "client!ue", name = "u", descriptor = "Lclient!ec;")
	var MAPDOTS_ARCHIVE_NAME: JagString? = JagString.literal("mapdots")

	@OriginalMember(owner = "client!ra", name = "f", descriptor = "Lclient!ec;")
	var STR_NAV: JagString? = JagString.literal("nav")

	@OriginalMember(owner = "client!kb", name = "A", descriptor = "Lclient!ec;")
	var SPRITE_NAME_SL_BACK: JagString? = JagString.literal("sl_back")

	@JvmField
	@OriginalMember(owner = "client!jc", name = "R", descriptor = "Lclient!ec;")
	var SPRITE_NAME_SL_FLAGS: JagString? = JagString.literal("sl_flags")

	@OriginalMember(owner = "client!ud", name = "Y", descriptor = "Lclient!ec;")
	var SCROLLBAR_SPRITE_NAME: JagString? = JagString.literal("scrollbar")

	@OriginalMember(owner = "client!fc", name = "A", descriptor = "Lclient!ec;")
	var STR_MOD_ICONS: JagString? = JagString.literal("mod_icons")

	@OriginalMember(owner = "client!kb", name = "l", descriptor = "Lclient!ec;")
	var SPRITE_NAME_RUNES: JagString? = JagString.literal("runes")

	@OriginalMember(owner = "client!qf", name = "N", descriptor = "Lclient!ec;")
	var STR_SL_BUTTON: JagString? = JagString.literal("sl_button")

	@OriginalMember(owner = "client!ja", name = "p", descriptor = "Lclient!ec;")
	var SPRITE_NAME_SL_ARROWS: JagString? = JagString.literal("sl_arrows")

	@JvmField
	@OriginalMember(owner = "client!nb", name = "z", descriptor = "I")
	var spriteGroupCount = 0

	@OriginalMember(owner = "client!va", name = "t", descriptor = "[[B")
	var spriteGroupPixels: Array<ByteArray?>? = null

	@OriginalMember(owner = "client!ha", name = "G", descriptor = "I")
	var spriteBufferIndex = 0

	@JvmField
	@OriginalMember(owner = "client!o", name = "Db", descriptor = "[Lclient!h;")
	var mapMarkerSprites: Array<Pix32?>? = null

	@JvmField
	@OriginalMember(owner = "client!nb", name = "I", descriptor = "[Z")
	var js5GroupLoaded: BooleanArray? = null

	@JvmField
	@OriginalMember(owner = "client!nb", name = "L", descriptor = "Lclient!cc;")
	var privilegedRequest: PrivilegedRequest? = null

	@JvmField
	@OriginalMember(owner = "client!nb", name = "N", descriptor = "Lclient!ga;")
	var js5Sprites: Js5Provider? = null

	/**
	 * Starts as a fresh Object instance that no other field refers to; destroy sets it to null.
	 */
	@JvmField
	@OriginalMember(owner = "client!nb", name = "s", descriptor = "Ljava/lang/Object;")
	var js5Lock: Any? = Any()

	@JvmField
	@OriginalMember(owner = "client!nb", name = "t", descriptor = "Lclient!ec;")
	var YELLOW_STAR_V: JagString? = JagString.literal("<col=ffff00>|")

	@JvmField
	@OriginalMember(owner = "client!nb", name = "C", descriptor = "Z")
	var redrawChatbox = false

	/**
	 * Starts as an array of 250 null entries rather than as null. destroy replaces the whole array
	 * reference with null; it does not clear the entries one by one.
	 */
	@JvmField
	@OriginalMember(owner = "client!nb", name = "O", descriptor = "[[B")
	var js5QueuedData: Array<ByteArray?>? = arrayOfNulls(250)

	@OriginalMember(owner = "client!ka", name = "Qc", descriptor = "[I")
	var spriteOffsetsX: IntArray? = null

	@OriginalMember(owner = "client!eb", name = "C", descriptor = "[I")
	var fontPalette: IntArray? = null

	/**
	 * Must stay declared above loginErrorMessage. Kotlin runs object property initializers in
	 * source order, so if this field were moved below, loginErrorMessage would read it while it is
	 * still null and start out null.
	 */
	@OriginalMember(owner = "client!nb", name = "B", descriptor = "Lclient!ec;")
	private var STR_UNEXPECTED_LOGIN_RESPONSE: JagString? = JagString.literal("Unexpected loginserver response.")

	@OriginalMember(owner = "client!nb", name = "M", descriptor = "Lclient!ec;")
	private var STR_CANCEL: JagString? = JagString.literal("Cancel")

	/**
	 * Copies the reference STR_CANCEL holds at initialization, which works only because STR_CANCEL
	 * is declared earlier. After that the two fields are independent, which is why destroy sets
	 * each of them to null separately.
	 */
	@JvmField
	@OriginalMember(owner = "client!nb", name = "D", descriptor = "Lclient!ec;")
	var cancelButtonText: JagString? = STR_CANCEL

	@JvmField
	@OriginalMember(owner = "client!nb", name = "E", descriptor = "Lclient!ec;")
	var loginErrorMessage: JagString? = STR_UNEXPECTED_LOGIN_RESPONSE

	@JvmField
	@OriginalMember(owner = "client!nb", name = "F", descriptor = "I")
	var rectDebug = 0

	@JvmField
	@OriginalMember(owner = "client!nb", name = "G", descriptor = "Lclient!ec;")
	var loginButtonText: JagString? = JagString.literal("Einloggen")

	/**
	 * Nulls the sprite group pixels, part of the name strings, the login texts, privilegedRequest
	 * and every js5-named field. Other name fields, the sprite arrays, the decode buffers other
	 * than spriteGroupPixels, and counters such as spriteGroupCount keep their values. Fields
	 * nulled here read as null afterwards.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!nb", name = "d", descriptor = "(I)V")
	fun destroy() {
		spriteGroupPixels = null
		STR_MAPSCENE = null
		STR_MAPBACK = null
		SCROLLBAR_SPRITE_NAME = null
		STR_SL_BUTTON = null
		SPRITE_NAME_SL_FLAGS = null
		STR_HUFFMAN = null
		SPRITE_NAME_HEADICONS_PK = null
		cancelButtonText = null
		STR_UNEXPECTED_LOGIN_RESPONSE = null
		loginButtonText = null
		STR_CANCEL = null
		js5Sprites = null
		js5QueuedData = null
		js5GroupLoaded = null
		privilegedRequest = null
		loginErrorMessage = null
		YELLOW_STAR_V = null
		js5Lock = null
	}

	@OriginalMember(owner = "client!nb", name = "K", descriptor = "I")
	const val MAX_MENU_OPTIONS = 50

	/**
	 * Drops the sprite offsets, sizes, pixels and palette so they are rebuilt on the next
	 * decode.
	 */
	@OriginalMember(owner = "client!ka", name = "c", descriptor = "(B)V")
	fun clearSpriteDecodeState() {
		// Three of the six buffers belong to other objects and are cleared through their setters.
		// Each step only stores null, so the order of these assignments makes no difference.
		// spriteGroupPixels is also cleared by destroy.
		spriteOffsetsX = null
		LoginMessageLines.setSpriteOffsetsY(null)
		spriteGroupPixels = null
		ClanName.setSpriteWidths(null)
		FontMetrics.setSpriteHeights(null)
		fontPalette = null
	}
}
