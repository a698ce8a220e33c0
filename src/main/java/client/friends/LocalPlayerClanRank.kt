/*
 * Sums item counts in a cached inventory, and clears a few static references on destroy.
 */
package client.friends

import client.input.MouseWheelProvider
import client.obj.ClientInvCache
import client.player.PlayerAppearance
import java.awt.Image

object LocalPlayerClanRank {

    var localPlayerClanRank: Byte = 0
    var loadingBarImage: Image? = null

    /**
     * Returns 0 when the inventory is not cached or itemId is -1. Otherwise it adds the counts of
     * every slot holding itemId, so two slots with 3 and 5 give 8.
     */
    fun getInvItemCount(invId: Int, itemId: Int): Int {
        val cache = ClientInvCache.invCache!!.get(invId) as ClientInvCache? ?: return 0
        if (itemId == -1) return 0

        var total = 0
        val length = cache.itemCounts.size
        for (slot in 0 until length) {
            if (cache.itemIds[slot] == itemId) {
                total += cache.itemCounts[slot]
            }
        }
        return total
    }

    fun destroy() {
        PlayerAppearance.bodyPartSlots = null
        loadingBarImage = null
        MouseWheelProvider.mouseWheelProvider = null
    }
}
