/*
 * Holds one shared boolean, set through setScenePickAltBranch and put back to false by destroy.
 */
package client.scene

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object ScenePickFlags {

    @JvmField
    var scenePickAltBranch: Boolean = false

    @JvmStatic
    fun setScenePickAltBranch(value: Boolean) {
        scenePickAltBranch = value
    }

    @JvmStatic
    fun destroy() {
        scenePickAltBranch = false
    }
}
