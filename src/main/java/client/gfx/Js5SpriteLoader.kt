package client.gfx

import client.cache.Js5Index
import client.cache.Js5MasterIndexFile
import client.font.FontMetrics
import client.friends.ClanName
import client.i18n.JagString
import client.login.LoginMessageLines
import client.map.MinimapCompass

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Loads sprite groups from a Js5Index into Pix8 or Pix32 arrays. The file is decoded by
 * LoginScreen.decodeSpriteGroup into the shared state of SpriteGroupLoader and its neighbours, then
 * copied out here, and the shared state is released.
 */
public object Js5SpriteLoader {
    /** While positive, a lost connection logs out instead of reconnecting (SceneLoadState). */
    @JvmField
    public var chatDelay: Int = 0

    /** All frames of the named sprite group as Pix8s, or null while the file is not available. */
    @JvmStatic
    public fun loadPix8Sprites(fileName: JagString, groupName: JagString, index: Js5Index): Array<Pix8?>? {
        val groupId = index.getGroupIdByName(groupName)
        // The file id is looked up within the group just resolved.
        val fileId = index.getFileIdByName(fileName, groupId)
        return loadPix8Sprites(index, groupId, fileId)
    }

    /** All frames of file [fileId] of group [groupId] as Pix8s, or null while it is not available. */
    @JvmStatic
    public fun loadPix8Sprites(index: Js5Index, groupId: Int, fileId: Int): Array<Pix8?>? {
        if (!SpriteSetLoader.loadSpriteFile(groupId, index, fileId)) {
            return null
        }
        return buildPix8Sprites()
    }

    /** All frames of file [fileId] of group [groupId] as Pix32s, or null while it is not available. */
    @JvmStatic
    public fun loadPix32Sprites(index: Js5Index, groupId: Int, fileId: Int): Array<Pix32?>? {
        if (!SpriteSetLoader.loadSpriteFile(groupId, index, fileId)) {
            return null
        }
        // MinimapCompass.loadSprites builds every frame from the shared state and releases it.
        return arrayOf<Pix32?>(*MinimapCompass.loadSprites())
    }

    /** All frames of the named sprite group as Pix32s, or null while the file is not available. */
    @JvmStatic
    public fun loadPix32Sprites(fileName: JagString, groupName: JagString, index: Js5Index): Array<Pix32?>? {
        val groupId = index.getGroupIdByName(groupName)
        val fileId = index.getFileIdByName(fileName, groupId)
        return loadPix32Sprites(index, groupId, fileId)
    }

    /** Copies the shared decode state into Pix8s, then releases it. */
    @JvmStatic
    public fun buildPix8Sprites(): Array<Pix8?> {
        // Frame size and palette are shared by the whole group. Only the offsets, sizes and pixels
        // differ per frame.
        val count = SpriteGroupLoader.spriteGroupCount
        val sprites = arrayOfNulls<Pix8>(count)
        for (i in 0 until count) {
            val pix = Pix8()
            pix.innerWidth = Js5MasterIndexFile.spriteAtlasWidth
            pix.innerHeight = SpriteSetLoader.spriteAtlasHeight
            pix.offsetX = SpriteGroupLoader.spriteOffsetsX!![i]
            pix.offsetY = LoginMessageLines.spriteOffsetsY!![i]
            pix.width = ClanName.spriteWidths!![i]
            pix.height = FontMetrics.spriteHeights!![i]
            // Every sprite gets the same palette array reference.
            pix.palette = SpriteGroupLoader.fontPalette!!
            // Each pixel array is taken over by reference before the shared state is cleared.
            pix.pixels = SpriteGroupLoader.spriteGroupPixels!![i]!!
            sprites[i] = pix
        }
        // Clearing must come after the loop, which reads every shared array with !!.
        SpriteGroupLoader.clearSpriteDecodeState()
        return sprites
    }

    @JvmStatic
    public fun destroy() {
        chatDelay = 0
    }
}

/**
 * Kotlin cannot call the synthetic setter of a Kotlin property, so SpriteGroupLoader's
 * `LoginMessageLines.setSpriteOffsetsY(null)` resolves to this extension.
 */
public fun LoginMessageLines.setSpriteOffsetsY(v: IntArray?) {
    LoginMessageLines.spriteOffsetsY = v
}

/** As [setSpriteOffsetsY], for `ClanName.setSpriteWidths(null)`. */
public fun ClanName.setSpriteWidths(v: IntArray?) {
    ClanName.spriteWidths = v
}
