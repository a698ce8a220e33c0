/*
 * Keeps the client's view of each inventory's slot contents as two parallel arrays, item ids and
 * counts, in one shared hash table keyed by inventory id. setInvSlot creates an entry on first
 * write and grows its arrays so that any slot index fits. getInvItemId and clearInvItems only read
 * or reset entries that already exist. clearInv unlinks a whole entry, and initInvCache swaps in
 * an empty table, which drops every entry.
 */
package client.obj

import client.util.HashTable
import client.util.Linkable

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!pc")
public class ClientInvCache : Linkable() {

    /**
     * Indexed like itemIds; an empty slot holds id -1 and count 0, and a new entry starts with one
     * such slot.
     */
    @OriginalMember(owner = "client!pc", name = "u", descriptor = "[I")
    @JvmField
    public var itemCounts: IntArray = IntArray(1)

    @OriginalMember(owner = "client!pc", name = "w", descriptor = "[I")
    @JvmField
    public var itemIds: IntArray = intArrayOf(-1)

    public companion object {

        @JvmStatic
        @OriginalMember(owner = "client!kd", name = "a", descriptor = "(III)I")
        public fun getInvItemId(@OriginalArg(1) slot: Int, @OriginalArg(2) invId: Int): Int {
            // An unknown inventory and an out-of-range slot, negative included, both give -1, so
            // callers cannot tell them apart.
            val inv = invCache!!.get(invId) as ClientInvCache? ?: return -1
            return if (slot in inv.itemIds.indices) inv.itemIds[slot] else -1
        }

        @OriginalMember(owner = "client!oe", name = "a", descriptor = "(II)V")
        public fun clearInvItems(@OriginalArg(0) invId: Int) {
            val inv = invCache!!.get(invId) as ClientInvCache? ?: return

            // The array length is kept; only the contents go back to empty.
            for (i in inv.itemIds.indices) {
                inv.itemIds[i] = -1
                inv.itemCounts[i] = 0
            }
        }

        @OriginalMember(owner = "client!kb", name = "a", descriptor = "(I)V")
        public fun initInvCache() {
            invCache = HashTable(32)
        }

        @OriginalMember(owner = "client!gb", name = "a", descriptor = "(BI)V")
        public fun clearInv(@OriginalArg(1) invId: Int) {
            val inv = invCache!!.get(invId) as ClientInvCache? ?: return
            // After unlinking, a later setInvSlot for this id builds a fresh one-slot entry.
            inv.unlink()
        }

        @OriginalMember(owner = "client!f", name = "a", descriptor = "(IIIII)V")
        public fun setInvSlot(@OriginalArg(0) invId: Int, @OriginalArg(1) slot: Int, @OriginalArg(3) count: Int, @OriginalArg(4) itemId: Int) {
            var inv = invCache!!.get(invId) as ClientInvCache?
            if (inv == null) {
                inv = ClientInvCache()
                invCache!!.put(invId, inv)
            }

            // Grow the slot arrays, filling the new gap with empty slots
            if (slot >= inv.itemIds.size) {
                // Example: with arrays of size 1 and slot 4, the new arrays have size 5, index 0
                // is copied, indexes 1 to 3 become empty, and index 4 is written below.
                val newItemIds = IntArray(slot + 1)
                val newItemCounts = IntArray(slot + 1)

                for (i in inv.itemIds.indices) {
                    newItemIds[i] = inv.itemIds[i]
                    newItemCounts[i] = inv.itemCounts[i]
                }

                for (i in inv.itemIds.size until slot) {
                    newItemIds[i] = -1
                    newItemCounts[i] = 0
                }

                inv.itemCounts = newItemCounts
                inv.itemIds = newItemIds
            }

            inv.itemIds[slot] = itemId
            inv.itemCounts[slot] = count
        }

        @OriginalMember(owner = "client!ee", name = "Q", descriptor = "Lclient!wc;")
        public var invCache: HashTable? = HashTable(32)
    }
}
