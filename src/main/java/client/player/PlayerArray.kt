package client.player

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object PlayerArray {

    /** Players by index; slot 2047 is the local player. */
    @JvmField
    var players: Array<PlayerEntity?>? = arrayOfNulls(2048)

    /**
     * Only the first localPlayerCount entries of localPlayerIndices are meaningful. The count runs
     * 0..2048.
     */
    @JvmField
    var localPlayerCount: Int = 0

    /** Indices of the players in view, `localPlayerCount` of them. */
    @JvmField
    var localPlayerIndices: IntArray? = IntArray(2048)

    /** Slots with a pending update block (players, and NPCs during an NPC update). */
    @JvmField
    var pendingUpdateSlots: IntArray? = IntArray(2048)

    @JvmStatic
    fun destroy() {
        // localPlayerCount is not reset, so readers must check the arrays for null.
        players = null
        localPlayerIndices = null
        pendingUpdateSlots = null
    }
}
