/*
 * Turns the palettized sprite data that other loaders leave in shared decode state into Pix32
 * images, one per sprite in the group, and then clears that state. The array is returned rather
 * than stored. compassSprites is a separate slot that only destroy touches here.
 */
package client.map

import client.cache.Js5MasterIndexFile
import client.font.FontMetrics
import client.friends.ClanName
import client.gfx.Pix32
import client.gfx.SpriteGroupLoader
import client.gfx.SpriteSetLoader
import client.login.LoginMessageLines

import org.openrs2.deob.annotation.OriginalMember

object MinimapCompass {
    @OriginalMember(owner = "client!a", name = "b", descriptor = "[Lclient!h;")
    var compassSprites: Array<Pix32>? = null

    @OriginalMember(owner = "client!a", name = "a", descriptor = "(I)[Lclient!h;")
    fun loadSprites(): Array<Pix32> {
        // All sprites share one inner size, and only offsets, visible size and pixels vary by
        // index.
        val spriteCount = SpriteGroupLoader.spriteGroupCount
        val sprites = Array(spriteCount) { Pix32() }
        for (index in 0 until spriteCount) {
            val sprite = sprites[index]
            sprite.innerWidth = Js5MasterIndexFile.spriteAtlasWidth
            sprite.innerHeight = SpriteSetLoader.spriteAtlasHeight
            sprite.offsetX = SpriteGroupLoader.spriteOffsetsX!![index]
            sprite.offsetY = LoginMessageLines.spriteOffsetsY!![index]
            sprite.width = ClanName.spriteWidths!![index]
            sprite.height = FontMetrics.spriteHeights!![index]
            // Pixel count is height times width, so a 20 by 15 sprite gets 300 entries.
            val pixelCount = sprite.height * sprite.width
            val source = SpriteGroupLoader.spriteGroupPixels!![index]
            sprite.pixels = IntArray(pixelCount)
            for (pixelIndex in 0 until pixelCount) {
                // Masking with 255 reads the signed source byte as an unsigned palette index, so
                // byte -1 maps to entry 255.
                sprite.pixels!![pixelIndex] = SpriteGroupLoader.fontPalette!![source!![pixelIndex].toInt() and 255]
            }
        }
        // Runs only after every sprite is copied, since each loop pass reads the shared decode
        // arrays.
        SpriteGroupLoader.clearSpriteDecodeState()
        return sprites
    }

    @OriginalMember(owner = "client!a", name = "b", descriptor = "(I)V")
    fun destroy() {
        compassSprites = null
    }
}
