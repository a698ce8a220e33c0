/*
 * Holds a 25-slot per-skill experience array that destroy releases.
 */
package client.skill

import org.openrs2.deob.annotation.OriginalMember

object SkillExperience {

    @OriginalMember(owner = "client!cb", name = "db", descriptor = "[I")
    var skillExperience: IntArray? = IntArray(25)

    @OriginalMember(owner = "client!cb", name = "e", descriptor = "(I)V")
    fun destroy() {
        // Any later reader must allow for null.
        skillExperience = null
    }
}
