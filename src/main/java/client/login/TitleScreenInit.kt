package client.login

import client.cache.Js5Index
import client.gfx.Js5SpriteLoader
import client.gfx.Pix32
import client.gfx.Pix8
import client.gfx.ScrollbarArchive
import client.i18n.JagString

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Holds the title screen's sprites and loads them from the sprites archive by name: the 765x503
 * background "title" (split into TitleBackgroundSprite.titleLeftHalfSprite, columns 0..381, and
 * ScrollbarArchive.scrollbarImage, the rest), "logo", "titlebox" and "titlebutton".
 * A group the archive does not name is replaced by a plain stand-in (or left out).
 */
public object TitleScreenInit {
    /** Width of the left half of the title background. */
    public const val LEFT_HALF_WIDTH: Int = 382

    @JvmField
    public var titleLogoSprite: Pix32? = null

    @JvmField
    public var titleBoxSprite: Pix8? = null

    @JvmField
    public var titleButtonSprite: Pix8? = null

    /** True once [loadTitleAssets] has finished. */
    @JvmField
    public var titleAssetsLoaded: Boolean = false

    @JvmField
    public var STR_TITLE: JagString? = JagString.literal("title")

    /**
     * Loads whatever is still missing; false while a group is not yet available. A null [index]
     * puts stand-ins in place at once.
     */
    @JvmStatic
    public fun loadTitleAssets(index: Js5Index?): Boolean {
        if (titleAssetsLoaded) {
            return true
        }
        var pending = false
        if (TitleBackgroundSprite.titleLeftHalfSprite == null || ScrollbarArchive.scrollbarImage == null) {
            val frames = loadPix32(index, STR_TITLE)
            when {
                frames == null -> pending = true
                frames.isEmpty() || frames[0] == null -> splitBackground(null)
                else -> splitBackground(frames[0])
            }
        }
        if (titleLogoSprite == null) {
            val frames = loadPix32(index, LoginMessageLines.STR_LOGO)
            when {
                frames == null -> pending = true
                frames.isEmpty() || frames[0] == null -> titleLogoSprite = Pix32(1, 1)
                else -> titleLogoSprite = frames[0]
            }
        }
        if (titleBoxSprite == null) {
            val frames = loadPix8(index, LoginMessageLines.SPRITE_NAME_TITLEBOX)
            if (frames == null) pending = true else titleBoxSprite = frames.firstOrNull() ?: Pix8()
        }
        if (titleButtonSprite == null) {
            val frames = loadPix8(index, LoginMessageLines.STR_TITLEBUTTON)
            if (frames == null) pending = true else titleButtonSprite = frames.firstOrNull() ?: Pix8()
        }
        titleAssetsLoaded = !pending
        return titleAssetsLoaded
    }

    /** The frames of the named group; empty when the index has no such group, null while pending. */
    private fun loadPix32(index: Js5Index?, name: JagString?): Array<Pix32?>? {
        if (index == null || name == null) {
            return arrayOf()
        }
        val group = index.getGroupIdByName(name)
        if (group == -1) {
            return arrayOf()
        }
        return Js5SpriteLoader.loadPix32Sprites(index, group, 0)
    }

    private fun loadPix8(index: Js5Index?, name: JagString?): Array<Pix8?>? {
        if (index == null || name == null) {
            return arrayOf()
        }
        val group = index.getGroupIdByName(name)
        if (group == -1) {
            return arrayOf()
        }
        return Js5SpriteLoader.loadPix8Sprites(index, group, 0)
    }

    /** Splits the full background at [LEFT_HALF_WIDTH]; without one, two near-black halves. */
    private fun splitBackground(full: Pix32?) {
        val width = 765
        val height = 503
        val left = Pix32(LEFT_HALF_WIDTH, height)
        val right = Pix32(width - LEFT_HALF_WIDTH, height)
        // 1 rather than 0, so the colour-keyed draws still paint the halves.
        left.pixels.fill(1)
        right.pixels.fill(1)
        if (full != null) {
            for (y in 0 until full.height) {
                val fy = y + full.offsetY
                if (fy < 0 || fy >= height) {
                    continue
                }
                for (x in 0 until full.width) {
                    val fx = x + full.offsetX
                    val rgb = full.pixels[x + y * full.width]
                    if (fx < 0 || fx >= width || rgb == 0) {
                        continue
                    }
                    if (fx < LEFT_HALF_WIDTH) {
                        left.pixels[fx + fy * left.width] = rgb
                    } else {
                        right.pixels[fx - LEFT_HALF_WIDTH + fy * right.width] = rgb
                    }
                }
            }
        }
        TitleBackgroundSprite.titleLeftHalfSprite = left
        ScrollbarArchive.scrollbarImage = right
    }

    @JvmStatic
    public fun destroy() {
        titleLogoSprite = null
        titleBoxSprite = null
        titleButtonSprite = null
        titleAssetsLoaded = false
        STR_TITLE = null
    }
}
