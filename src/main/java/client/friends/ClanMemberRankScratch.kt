/*
 * Finds a visible player whose name matches a typed name, walks toward them and writes one of four
 * action packets carrying their index, or posts a not-found chat message. The two fields are
 * unrelated scratch state, and destroy clears nothing.
 */
package client.friends

import client.i18n.GermanLocalization
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.net.OutboundPacket
import client.player.LocalPlayer
import client.player.PlayerArray
import client.scene.RoutePathfinder
import client.ui.InterfaceArray

object ClanMemberRankScratch {

    var lastUpdatedClanMemberRank: Byte = 0
    var noiseBufferCursor: Int = 0

    fun destroy() {
    }

    fun playerActionByName(actionIndex: Int, playerName: JagString) {
        // Converts the typed name to safe-name form and then display form so it compares like
        // stored names; this same form appears in the not-found message.
        val normalizedName = playerName.toSafeName().toDisplayName()
        var found = false
        // Scans only the first localPlayerCount entries of localPlayerIndices, skipping empty
        // slots and players with no name.
        for (i in 0 until PlayerArray.localPlayerCount) {
            val player = PlayerArray.players!![PlayerArray.localPlayerIndices!![i]] ?: continue
            val playerNameForMatch = player.name ?: continue

            if (playerNameForMatch.equalsIgnoreCase(normalizedName)) {
                // The walk is requested before any packet is written, from the local player's
                // first path tile toward the target's first path tile.
                RoutePathfinder.findPathAndSendWalk(
                    false,
                    0,
                    LocalPlayer.localPlayer!!.pathX!![0],
                    0,
                    1,
                    player.pathY[0],
                    LocalPlayer.localPlayer!!.pathY!![0],
                    0,
                    player.pathX[0],
                    1,
                    2
                )
                found = true
                // Each handled index writes its own opcode and short encoding of the player index.
                // Any other actionIndex still walks and counts as found, but writes no packet.
                when (actionIndex) {
                    7 -> {
                        OutboundPacket.outPacket!!.writeByte(138)
                        OutboundPacket.outPacket!!.writeShortAdd(PlayerArray.localPlayerIndices!![i])
                    }

                    4 -> {
                        OutboundPacket.outPacket!!.writeByte(81)
                        OutboundPacket.outPacket!!.writeShortLEAdd(PlayerArray.localPlayerIndices!![i])
                    }

                    1 -> {
                        OutboundPacket.outPacket!!.writeByte(35)
                        OutboundPacket.outPacket!!.writeShortLE(PlayerArray.localPlayerIndices!![i])
                    }

                    6 -> {
                        OutboundPacket.outPacket!!.writeByte(193)
                        OutboundPacket.outPacket!!.writeShort(PlayerArray.localPlayerIndices!![i])
                    }
                }
                // Stops at the first match, so when names repeat only the earliest listed player
                // is acted on.
                break
            }
        }

        if (!found) {
            InterfaceArray.addChatMessage(
                JagStringConcat.concatStrings(arrayOf(GermanLocalization.playerNotFoundAlias, normalizedName)),
                0,
                GermanLocalization.STR_EMPTY
            )
        }
    }
}
