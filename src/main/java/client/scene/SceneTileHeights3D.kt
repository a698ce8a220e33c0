/*
 * Turns fine world coordinates (128 units per tile) into terrain heights and picks which plane to
 * draw, reading tileHeights and TileRenderState.tileRenderFlags. getTileHeight interpolates
 * between the four corner heights and returns 0 off the map. getTopLevel feeds the camera position
 * into getTileHeight to choose a plane. Both tables must be allocated before these calls; destroy
 * nulls tileHeights, so later calls throw.
 */
package client.scene

import client.camera.CameraTarget
import client.gfx.SpriteGroupLoader
import client.player.LocalPlayer
import client.worldlist.WorldListState
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Static scene state shared by the height, level and direction helpers below; destroy clears
 * most of it.
 */
object SceneTileHeights3D {

	@OriginalMember(owner = "client!ka", name = "Hc", descriptor = "I")
	var areaSoundVolume: Int = 127

	@OriginalMember(owner = "client!ka", name = "Ic", descriptor = "[[[I")
	var tileHeights: Array<Array<IntArray>>? = makeTileHeights()

	/**
	 * Index i gives the step (directionDeltaX[i], DIRECTION_DELTA_Y[i]): 0 is (1, 0), 1 is (0,
	 * -1), 2 is (-1, 0) and 3 is (0, 1).
	 */
	@OriginalMember(owner = "client!sd", name = "e", descriptor = "[I")
	var directionDeltaX: IntArray? = intArrayOf(1, 0, -1, 0)

	@OriginalMember(owner = "client!m", name = "f", descriptor = "[I")
	var DIRECTION_DELTA_Y: IntArray? = intArrayOf(0, -1, 0, 1)

	/**
	 * The grid is 105 by 105 per plane, so the corner at tileX + 1 still exists for the last tile,
	 * 103.
	 */
	private fun makeTileHeights(): Array<Array<IntArray>> {
		return Array(4) { Array(105) { IntArray(105) } }
	}

	@OriginalMember(owner = "client!m", name = "a", descriptor = "(IIII)I")
	fun getTileHeight(@OriginalArg(1) plane: Int, @OriginalArg(2) x: Int, @OriginalArg(3) y: Int): Int {
		val tileX = x shr 7
		val tileY = y shr 7
		if  (tileX >= 0 && tileY >= 0 && tileX <= 103 && tileY <= 103) {
			var level = plane
			val fracX = x and 0x7F
			if (plane < 3) {
				// bridge tiles take their height from the level above
				val b = (TileRenderState.tileRenderFlags!!)[1][tileX][tileY]
				if ((b.toInt() and 0x2) == 2) {
					level = plane + 1
				}
			}
			val fracY = y and 0x7F
			val heights = tileHeights!!
			// bilinear interpolation between the four corner heights
			val a = (fracX * (heights[level][tileX + 1][tileY]) + ((128 - fracX) * (heights[level][tileX][tileY])) shr 7)
			val b = (fracX * (heights[level][tileX + 1][tileY + 1]) + ((128 - fracX) * (heights[level][tileX][tileY + 1])) shr 7)
			return (a * (128 - fracY) + fracY * b shr 7)
		} else {
			return 0
		}
	}

	@OriginalMember(owner = "client!ka", name = "d", descriptor = "(B)V")
	fun destroy() {
		WorldListState.slBackSprites = null
		SpriteGroupLoader.spriteOffsetsX = null
		tileHeights = null
		directionDeltaX = null
		DIRECTION_DELTA_Y = null
	}

	@OriginalMember(owner = "client!ee", name = "a", descriptor = "(IIII)I")
	fun getTopLevelPlane(@OriginalArg(0) plane: Int, @OriginalArg(2) x: Int, @OriginalArg(3) y: Int): Int {
		// Flag 8 forces plane 0. Otherwise a set bridge bit on plane 1 lowers the plane by one.
		// Note these arrays are indexed [plane][x][y].
		return if ((((TileRenderState.tileRenderFlags!!)[plane][x][y].toInt()) and 8) == 0) {
			if (plane <= 0) {
				plane
			} else if ((((TileRenderState.tileRenderFlags!!)[1][x][y].toInt()) and 2) != 0) {
				plane - 1
			} else {
				plane
			}
		} else {
			0
		}
	}

	@OriginalMember(owner = "client!ha", name = "d", descriptor = "(I)I")
	fun getTopLevel(): Int {
		val height = getTileHeight(LocalPlayer.currentLevel, CameraTarget.cameraZ, CameraTarget.cameraX)
		// Example: height 1000 with cameraY 300 gives 700, which is under 800, so the current
		// level is kept if that tile has bit 4. Otherwise the result is 3.
		return if (height - CameraTarget.cameraY < 800 && ((TileRenderState.tileRenderFlags!!)[LocalPlayer.currentLevel][CameraTarget.cameraZ shr 7][CameraTarget.cameraX shr 7].toInt() and 0x4) != 0) LocalPlayer.currentLevel else 3
	}
}
