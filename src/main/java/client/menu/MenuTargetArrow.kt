/*
 * Holds hint-arrow placement values and draws the arrow sprite over the scene. drawHintArrow turns
 * a tile position into world units, projects it, then reads the screen position back from
 * CameraSmoothing, so projection must happen before that read.
 */
package client.menu

import client.boot.Client
import client.cache.Crc32State
import client.cache.Js5MasterProvider
import client.camera.CameraSmoothing
import client.camera.CameraTarget
import client.gfx.SpriteGroupLoader
import client.i18n.GermanLocalization
import client.scene.SceneBaseZ
import client.scene.SceneRenderData
import client.scene.WorldBaseCoord
import client.ui.InterfaceAnimation

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object MenuTargetArrow {
    @OriginalMember(owner = "client!pf", name = "L", descriptor = "I")
    var hintArrowType: Int = 0

    /**
     * Added after the tile difference is shifted left by 7, so it is an offset inside a 128-unit
     * tile: a difference of 3 with an offset of 64 gives 448.
     */
    @OriginalMember(owner = "client!te", name = "v", descriptor = "I")
    var hintArrowTileYOffset: Int = 0

    @OriginalMember(owner = "client!tb", name = "a", descriptor = "(I)V")
    fun destroy() {
        Js5MasterProvider.js5MapTerrainProvider = null
        SceneRenderData.tileOverlayShape = null
        Crc32State.crcTable = null
        SceneRenderData.tileOverlayRotation = null
    }

    /**
     * Draws only when hintType is 2. The sprite sits 12 pixels left of and 28 pixels above the
     * projected point, shifted by the caller's x and y.
     */
    @OriginalMember(owner = "client!ja", name = "a", descriptor = "(III)V")
    fun drawHintArrow(@OriginalArg(0) x: Int, @OriginalArg(1) y: Int) {
        if (InterfaceAnimation.hintType == 2) {
            CameraSmoothing.projectToScreen(
                (GermanLocalization.hintArrowTileX - SceneBaseZ.baseZ shl 7) + CameraTarget.hintArrowTileXOffset,
                (-WorldBaseCoord.baseY + SceneBaseZ.mapRegionCenterZ shl 7) + hintArrowTileYOffset,
                hintArrowType * 2
            )
            // Blinks: drawn for 10 of every 20 cycles.
            if (CameraSmoothing.projectedScreenX > -1 && Client.gameCycle % 20 < 10) {
                SpriteGroupLoader.headIconHintSprites!![0]!!.draw(x + CameraSmoothing.projectedScreenX - 12, y - (-CameraSmoothing.projectedScreenY + 28))
            }
        }
    }
}
