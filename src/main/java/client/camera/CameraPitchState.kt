package client.camera

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object CameraPitchState {

    /** Camera pitch on the 2048-unit circle (128 looks down at a shallow angle, 383 steeply). */
    @JvmField
    var cameraPitch: Int = 128

    /**
     * Tile on the `WorldBaseCoord.baseY` axis the camera is pointed at by a scripted camera, or 0
     * when unset; its partner on the other axis is `SceneBaseZ.baseSceneX`.
     */
    @JvmField
    var cameraAutoWalkTarget: Int = 0

    /**
     * Pitch and target keep their values; nothing is reset.
     */
    @JvmStatic
    fun destroy() {
    }
}
