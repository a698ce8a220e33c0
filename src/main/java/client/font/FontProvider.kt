package client.font

import client.cache.Js5Index
import client.gfx.Js5SpriteLoader
import client.gfx.Pix32
import client.gfx.Pix8
import client.gfx.SpriteGroupLoader
import client.gfx.SpriteSetLoader
import client.i18n.JagString
import client.map.MinimapCompass

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Holds the loaded fonts. A font named N is the sprite group N of the sprites archive (256 frames,
 * frame i = glyph of byte i) plus the metrics file 0 of group N of the font-metrics archive:
 * u8 version 0, 256 u8 advances, u8 ascent, u8 descent.
 */
public object FontProvider {
    @JvmField
    public var fontBold: SoftwareFont? = null

    @JvmField
    public var fontPlain12: SoftwareFont? = null

    @JvmField
    public var fontPlain11: SoftwareFont? = null

    @JvmField
    public var debugFont: SoftwareFont? = null

    /** The icons that `<img=n>` draws (the "mod_icons" sprite group). */
    @JvmField
    public var modIcons: Array<Pix8?>? = null

    @JvmField
    public var FONT_PLAIN_11: JagString? = JagString.literal("p11_full")

    @JvmField
    public var FONT_PLAIN_12: JagString? = JagString.literal("p12_full")

    @JvmField
    public var FONT_BOLD_12: JagString? = JagString.literal("b12_full")

    /** All frames of a sprite group as Pix32s, or null while the file is not available. */
    @JvmStatic
    public fun loadPix32Group(fileId: Int, index: Js5Index, groupId: Int): Array<Pix32>? {
        // The frames are built from the shared decode state that loadSpriteFile has just filled.
        return if (SpriteSetLoader.loadSpriteFile(groupId, index, fileId)) MinimapCompass.loadSprites() else null
    }

    /** One font by name, or null while its sprite group or metrics are not available. */
    @JvmStatic
    public fun loadFont(sprites: Js5Index, metrics: Js5Index, name: JagString): SoftwareFont? {
        // Metrics are fetched first. When they are missing, the sprite group is never decoded and
        // no shared state is left behind.
        val metricsGroup = metrics.getGroupIdByName(name)
        val metricsData = metrics.getFile(metricsGroup, 0) ?: return null
        val spriteGroup = sprites.getGroupIdByName(name)
        // The glyphs are always file 0 of the group.
        if (!SpriteSetLoader.loadSpriteFile(spriteGroup, sprites, 0)) {
            return null
        }
        // This consumes and releases the state loaded just above, so nothing may decode between
        // the two calls.
        return SoftwareFont.fromSpriteState(metricsData)
    }

    /**
     * Loads the fonts still missing (plain 11 also becomes the debug font and the small font),
     * and the icons when they are available. True once all three fonts are loaded.
     */
    @JvmStatic
    public fun loadFonts(sprites: Js5Index, metrics: Js5Index): Boolean {
        // Each font loads only while it is still null, so repeated calls retry just the ones not
        // yet available.
        if (fontPlain11 == null) {
            fontPlain11 = loadFont(sprites, metrics, FONT_PLAIN_11!!)
            // debugFont and FontSmall.fontSmall share this instance, and they stay null until it
            // loads.
            debugFont = fontPlain11
            FontSmall.fontSmall = fontPlain11
        }
        if (fontPlain12 == null) {
            fontPlain12 = loadFont(sprites, metrics, FONT_PLAIN_12!!)
        }
        if (fontBold == null) {
            fontBold = loadFont(sprites, metrics, FONT_BOLD_12!!)
        }
        // The icons do not count toward the return value. Until they load, `<img=n>` tags take no
        // width and draw nothing.
        if (modIcons == null && SpriteGroupLoader.STR_MOD_ICONS != null) {
            val group = sprites.getGroupIdByName(SpriteGroupLoader.STR_MOD_ICONS!!)
            // A group id of -1 is skipped and the icons stay null.
            if (group != -1) {
                modIcons = Js5SpriteLoader.loadPix8Sprites(sprites, group, 0)
            }
        }
        return fontPlain11 != null && fontPlain12 != null && fontBold != null
    }

    @JvmStatic
    public fun destroy() {
        fontBold = null
        fontPlain12 = null
        fontPlain11 = null
        debugFont = null
        modIcons = null
        // The names are nulled as well, so loadFonts cannot run after this without failing on its
        // !!.
        FONT_PLAIN_11 = null
        FONT_PLAIN_12 = null
        FONT_BOLD_12 = null
    }
}
