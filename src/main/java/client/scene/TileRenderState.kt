/*
 * Holds render flags for 4 planes of 104 by 104 tiles and one 104 by 104 table of update cycles,
 * both built at initialization. destroy nulls the flags but leaves tileLastUpdateCycle set.
 */
package client.scene

import client.cs.CS1Evaluator
import client.map.MinimapRenderer
import client.varp.VarPlayerType
import org.openrs2.deob.annotation.OriginalMember

object TileRenderState {

	/**
	 * SceneTileHeights3D reads bits 2, 4 and 8 of these bytes to choose planes and heights.
	 */
	@OriginalMember(owner = "client!ab", name = "v", descriptor = "[[[B")
	var tileRenderFlags: Array<Array<ByteArray>>? = makeTileRenderFlags()

	@OriginalMember(owner = "client!f", name = "tb", descriptor = "[[I")
	var tileLastUpdateCycle: Array<IntArray>? = makeTileLastUpdateCycle()

	private fun makeTileRenderFlags(): Array<Array<ByteArray>> {
		return Array(4) { Array(104) { ByteArray(104) } }
	}

	private fun makeTileLastUpdateCycle(): Array<IntArray> {
		return Array(104) { IntArray(104) }
	}

	@OriginalMember(owner = "client!ab", name = "a", descriptor = "(I)V")
	fun destroy() {
		CS1Evaluator.cs1IntLocals = null
		tileRenderFlags = null
		VarPlayerType.varPlayerTypeCache = null
		MinimapRenderer.mapEdgeSprite = null
	}
}
