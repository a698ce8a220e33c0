/*
 * Holds two 25-slot per-skill level arrays, allocated at initialization, and a destroy method that
 * releases them together with a ground-item name, the client script cache and the shell draw area.
 */
package client.skill

import client.boot.GameShell
import client.cs.ClientScript
import client.obj.GroundItemState

import org.openrs2.deob.annotation.OriginalMember

object SkillBaseLevels {

    @OriginalMember(owner = "client!ha", name = "F", descriptor = "[I")
    var skillLevelsBase: IntArray? = IntArray(25)

    @OriginalMember(owner = "client!te", name = "a", descriptor = "[I")
    var skillLevelsCurrent: IntArray? = IntArray(25)

    /**
     * After this call both arrays are null, so any later reader must allow for null.
     */
    @OriginalMember(owner = "client!ha", name = "a", descriptor = "(B)V")
    fun destroy() {
        GroundItemState.selectedItemName = null
        ClientScript.clientScriptCache = null
        GameShell.drawArea = null
        skillLevelsBase = null
        skillLevelsCurrent = null
    }
}
