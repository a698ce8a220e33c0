package client.camera

import client.gfx.Pix3D
import client.player.LocalPlayer
import client.scene.SceneTileHeights3D
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object CameraSmoothing {

    /** Viewport-relative result of [projectToScreen]; -1 when the point is not in view. */
    @JvmField
    var projectedScreenX: Int = -1

    @JvmField
    var projectedScreenY: Int = -1

    /** Projection centre inside the 512x334 game viewport. */
    private const val CENTER_X = 256
    private const val CENTER_Y = 167

    /**
     * Projects the point `height` units above the ground at fine (a, b), where a is on the
     * `SceneBaseZ.baseZ` axis and b on the `WorldBaseCoord.baseY` axis, using the camera position
     * (`cameraX` pairs with a, `cameraZ` with b), yaw and pitch.
     */
    @JvmStatic
    fun projectToScreen(a: Int, b: Int, height: Int) {
        projectedScreenX = -1
        projectedScreenY = -1
        // Only points from 128 to 13056 on each axis are projected, that is tiles 1 to 102 at 128
        // units per tile.
        if (a < 128 || b < 128 || a > 13056 || b > 13056) {
            return
        }
        val sin = Pix3D.sineTable ?: return
        val cos = Pix3D.cosineTable ?: return
        // getTileHeight takes b before a. The height is subtracted because y grows downward here.
        val ground = SceneTileHeights3D.getTileHeight(LocalPlayer.currentLevel, b, a) - height
        var x = a - CameraTarget.cameraX
        var y = ground - CameraTarget.cameraY
        var z = b - CameraTarget.cameraZ
        val yaw = CameraYawState.cameraYaw and 2047
        val pitch = CameraPitchState.cameraPitch and 2047
        // The shifts by 16 imply trig tables scaled by 65536.
        val t = (z * sin[yaw] + x * cos[yaw]) shr 16
        z = (z * cos[yaw] - x * sin[yaw]) shr 16
        x = t
        val t2 = (y * cos[pitch] - z * sin[pitch]) shr 16
        z = (y * sin[pitch] + z * cos[pitch]) shr 16
        y = t2
        // Points behind or very close to the camera stay at -1; this also keeps the division below
        // away from zero.
        if (z < 50) {
            return
        }
        // The shift by 9 is a focal length of 512. For example, x=100 and z=512 gives 256 + 100 =
        // 356.
        projectedScreenX = CENTER_X + (x shl 9) / z
        projectedScreenY = CENTER_Y + (y shl 9) / z
    }
}
