package client.player

import client.i18n.JagString
import client.net.WorldConnectionConfig
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * LocalPlayer.currentLevel is the index into SceneCollisionMaps.sceneCollisionMaps that route
 * searches use. destroy clears only the entity reference, so the index, level, rights and run
 * energy keep their values.
 */
object LocalPlayer {

    /** The local player; it also sits in `PlayerArray.players[2047]`. */
    @JvmField
    var localPlayer: PlayerEntity? = null

    /** The local player's index as the server numbers players. */
    @JvmField
    var localPlayerIndex: Int = -1

    @JvmField
    var currentLevel: Int = 0

    /**
     * Set by the start words (0 English, 1 German) and by the login answer: one value with
     * WorldConnectionConfig.playerRights, which the command handler reads.
     */
    var playerRights: Int
        get() = WorldConnectionConfig.playerRights
        set(value) {
            // There is no backing field, so both names always read and write one value.
            WorldConnectionConfig.playerRights = value
        }

    @JvmField
    var runEnergy: Int = 0

    /**
     * The flag sprite index (0..7) for a world's activity text. No activity table is known, so
     * every world gets flag 0.
     */
    @JvmStatic
    fun getActivityFlagIndex(activity: JagString): Int {
        return 0
    }

    @JvmStatic
    fun destroy() {
        // The entity stays in PlayerArray.players[2047] until that array is released too.
        localPlayer = null
    }
}
