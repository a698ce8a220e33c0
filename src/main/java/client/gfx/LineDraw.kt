/*
 * Draws a vertical scrollbar into the PixelRect target from two end sprites, a filled track and a
 * bevelled thumb whose length and position scale with the visible share of the content. destroy
 * separately clears two references held by other objects.
 */
package client.gfx

import client.font.FontProvider
import client.scene.SceneMapping

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object LineDraw {
    @JvmStatic
    @OriginalMember(owner = "client!ec", name = "a", descriptor = "(I)V")
    public fun destroy() {
        FontProvider.debugFont = null
        SceneMapping.regionMapArchiveIds = null
    }

    @JvmStatic
    @OriginalMember(owner = "client!ec", name = "a", descriptor = "(BIIIII)V")
    public fun drawScrollbar(@OriginalArg(1) scrollPosition: Int, @OriginalArg(2) y: Int, @OriginalArg(3) x: Int, @OriginalArg(4) contentHeight: Int, @OriginalArg(5) viewHeight: Int) {
        ScrollbarArchive.scrollbarSprites!![0]!!.draw(x, y)
        ScrollbarArchive.scrollbarSprites!![1]!!.draw(x, y + viewHeight - 16)
        PixelRect.fillRect(x, y + 16, 16, viewHeight - 32, ScrollbarArchive.SCROLLBAR_TRACK_COLOR)

        // Thumb length is the view's share of the track, which is 32 pixels shorter than the view:
        // viewHeight 100 with contentHeight 400 gives 100*68/400 = 17.
        var thumbHeight = viewHeight * (viewHeight - 32) / contentHeight
        if (thumbHeight < 8) {
            thumbHeight = 8
        }

        // contentHeight must differ from viewHeight, or this divides by zero. With the numbers
        // above, scrollPosition 300 gives 300*51/300 = 51, so the thumb ends at 16+51+17 = 84,
        // flush with the bottom sprite.
        val thumbY = scrollPosition * (viewHeight - thumbHeight - 32) / (contentHeight - viewHeight)
        PixelRect.fillRect(x, thumbY + y + 16, 16, thumbHeight, 5063219)
        PixelRect.drawVerticalLine(x, y + thumbY + 16, thumbHeight, 7759444)
        PixelRect.drawVerticalLine(x + 1, thumbY + 16 + y, thumbHeight, 7759444)
        PixelRect.drawHorizontalLine(x, y + thumbY + 16, 16, 7759444)
        PixelRect.drawHorizontalLine(x, thumbY + y + 17, 16, 7759444)
        PixelRect.drawVerticalLine(x + 15, y + 16 + thumbY, thumbHeight, 3353893)
        PixelRect.drawVerticalLine(x + 14, y + thumbY + 17, thumbHeight - 1, 3353893)
        PixelRect.drawHorizontalLine(x, y + thumbY + thumbHeight + 15, 16, 3353893)
        PixelRect.drawHorizontalLine(x + 1, thumbHeight + 14 + y + thumbY, 15, 3353893)
    }
}
