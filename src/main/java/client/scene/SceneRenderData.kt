/*
 * Shared overlay grids that start null; readTerrainTile writes them and buildTileColours reads
 * them, and both skip a grid that is null.
 */
package client.scene

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Per-tile overlay ids, shapes and rotations, [level][x][z], filled by SceneBaseZ.readTerrainTile. */
object SceneRenderData {

    @JvmField
    var tileOverlayIds: Array<Array<ByteArray>>? = null

    /**
     * Holds (op - 2 + map rotation) and 3, so each value is in 0..3.
     */
    @JvmField
    var tileOverlayRotation: Array<Array<ByteArray>>? = null

    @JvmField
    var tileOverlayShape: Array<Array<ByteArray>>? = null

    @JvmField
    var worldSelectOpen: Boolean = false

    @JvmStatic
    fun destroy() {
        tileOverlayIds = null
        tileOverlayRotation = null
        tileOverlayShape = null
    }
}
