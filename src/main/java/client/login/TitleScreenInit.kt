package client.login

import client.cache.Js5Index
import client.gfx.Pix32
import client.gfx.Pix8
import client.gfx.ScrollbarArchive
import client.gfx.SpriteSetLoader
import client.i18n.JagString

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Holds the title screen's sprites and loads them from the sprites archive by name: the 765x503
 * background "title" (split into TitleBackgroundSprite.titleLeftHalfSprite, columns 0..381, and
 * ScrollbarArchive.titleRightHalfSprite, the rest), "logo", "titlebox" and "titlebutton".
 * A group the archive does not name is replaced by a plain stand-in (or left out).
 */
public object TitleScreenInit {
    /** Width of the left half of the title background. */
    public const val LEFT_HALF_WIDTH: Int = 382

    /**
     * Null until loaded; a 1x1 image stands in when the archive has no such group.
     */
    @JvmField
    public var titleLogoSprite: Pix32? = null

    @JvmField
    public var titleBoxSprite: Pix8? = null

    @JvmField
    public var titleButtonSprite: Pix8? = null

    /** True once [loadTitleAssets] has finished. */
    @JvmField
    public var titleAssetsLoaded: Boolean = false

    /**
     * The name used both to look up the background's group and to pick the sprite within it.
     */
    @JvmField
    public var STR_TITLE: JagString? = JagString.literal("title")

    /**
     * Loads whatever is still missing; false while a group is not yet available. A null [index]
     * puts stand-ins in place at once.
     */
    @JvmStatic
    public fun loadTitleAssets(index: Js5Index?): Boolean {
        // Once every sprite is in place, later calls return at once; only destroy clears the flag.
        if (titleAssetsLoaded) {
            return true
        }
        // Set when some group is not yet available. Sprites already set are skipped, so repeated
        // calls fetch only what is still missing.
        var pending = false
        val empty = LoginMessageLines.EMPTY_STRING!!
        // splitBackground always sets both halves together, so if either is missing both are
        // rebuilt.
        if (TitleBackgroundSprite.titleLeftHalfSprite == null || ScrollbarArchive.titleRightHalfSprite == null) {
            if (groupOf(index, STR_TITLE) == -1) {
                splitBackground(null)
            } else {
                val full = SpriteSetLoader.loadSpriteByName(index!!, empty, STR_TITLE!!)
                // A null from the loader means the group is not ready yet. The call is retried on
                // the next invocation.
                if (full == null) pending = true else splitBackground(full)
            }
        }
        if (titleLogoSprite == null) {
            // With no "logo" group, a 1x1 Pix32 takes its place, so the field is non-null and this
            // step counts as done.
            titleLogoSprite = if (groupOf(index, LoginMessageLines.STR_LOGO) == -1) Pix32(1, 1) else SpriteSetLoader.loadSpriteByName(index!!, empty, LoginMessageLines.STR_LOGO!!)
            if (titleLogoSprite == null) pending = true
        }
        if (titleBoxSprite == null) {
            val group = groupOf(index, LoginMessageLines.SPRITE_NAME_TITLEBOX)
            // An empty Pix8 takes the place of a missing group.
            titleBoxSprite = if (group == -1) Pix8() else SpriteSetLoader.loadSprite8(index!!, group)
            if (titleBoxSprite == null) pending = true
        }
        if (titleButtonSprite == null) {
            val group = groupOf(index, LoginMessageLines.STR_TITLEBUTTON)
            titleButtonSprite = if (group == -1) Pix8() else SpriteSetLoader.loadSprite8(index!!, group)
            if (titleButtonSprite == null) pending = true
        }
        // True only when no step is still pending.
        titleAssetsLoaded = !pending
        return titleAssetsLoaded
    }

    /** The group named [name]; -1 without an index or when the index has no such group. */
    private fun groupOf(index: Js5Index?, name: JagString?): Int = if (index == null || name == null) -1 else index.getGroupIdByName(name)

    /** Splits the full background at [LEFT_HALF_WIDTH]; without one, two near-black halves. */
    private fun splitBackground(full: Pix32?) {
        // The full frame is 765x503, so the right half is 765 - 382 = 383 columns wide.
        val width = 765
        val height = 503
        val left = Pix32(LEFT_HALF_WIDTH, height)
        val right = Pix32(width - LEFT_HALF_WIDTH, height)
        // 1 rather than 0, so the colour-keyed draws still paint the halves.
        left.pixels.fill(1)
        right.pixels.fill(1)
        if (full != null) {
            for (y in 0 until full.height) {
                // The source offsets place the sprite inside the frame. Rows that fall outside
                // 0..502 are dropped.
                val fy = y + full.offsetY
                if (fy < 0 || fy >= height) {
                    continue
                }
                for (x in 0 until full.width) {
                    val fx = x + full.offsetX
                    val rgb = full.pixels[x + y * full.width]
                    // Source colour 0 is transparent and is skipped, so those pixels keep the fill
                    // value 1.
                    if (fx < 0 || fx >= width || rgb == 0) {
                        continue
                    }
                    // For example, fx 400 lands in the right half at column 400 - 382 = 18.
                    if (fx < LEFT_HALF_WIDTH) {
                        left.pixels[fx + fy * left.width] = rgb
                    } else {
                        right.pixels[fx - LEFT_HALF_WIDTH + fy * right.width] = rgb
                    }
                }
            }
        }
        TitleBackgroundSprite.titleLeftHalfSprite = left
        ScrollbarArchive.titleRightHalfSprite = right
    }

    /**
     * The two halves are stored on other objects and are not cleared here. With STR_TITLE null, a
     * later load finds no group for the background.
     */
    @JvmStatic
    public fun destroy() {
        titleLogoSprite = null
        titleBoxSprite = null
        titleButtonSprite = null
        titleAssetsLoaded = false
        STR_TITLE = null
    }
}
