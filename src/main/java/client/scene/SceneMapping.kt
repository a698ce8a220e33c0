/*
 * Holds map archive ids, map key and map data arrays, along with several helpers. The helpers pick
 * a color tag from a level difference, remove an ignore entry and report it on the outgoing
 * packet, queue a disk write request before starting the provider thread, and write a value into a
 * bit range of a varp. The helpers share no state with one another beyond the global arrays they
 * touch.
 */
package client.scene

import client.cache.Js5MasterProvider
import client.cache.Js5NetProviderRequest
import client.chat.ChatEffectCommands
import client.chat.OverheadText
import client.friends.FriendIgnoreStrings
import client.i18n.GermanLocalization
import client.i18n.JagString
import client.net.FileStream
import client.net.OutboundPacket
import client.proj.ProjectileState
import client.ui.InterfaceArray
import client.varp.VarBitType
import client.varp.VarpState

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Scene map region archive mapping and related helpers.
 */
object SceneMapping {
    @OriginalMember(owner = "client!ec", name = "x", descriptor = "[[[I")
    @JvmField
    var regionMapArchiveIds: Array<Array<IntArray?>?>? = makeRegionMapArchiveIds()

    @OriginalMember(owner = "client!ja", name = "o", descriptor = "[[I")
    var mapXteaKeys: Array<IntArray>? = null

    @OriginalMember(owner = "client!de", name = "c", descriptor = "[[B")
    var sceneMapData: Array<ByteArray>? = null

    @OriginalMember(owner = "client!de", name = "m", descriptor = "I")
    var cameraYawOffset = 0

    @OriginalMember(owner = "client!de", name = "o", descriptor = "[I")
    var removedNpcSlots: IntArray? = IntArray(1000)

    @OriginalMember(owner = "client!de", name = "s", descriptor = "I")
    var crossX = 0

    @OriginalMember(owner = "client!de", name = "t", descriptor = "Z")
    var animateWidgets = false

    /**
     * Builds 4 levels of a 13 by 13 grid, with every id starting at 0.
     */
    private fun makeRegionMapArchiveIds(): Array<Array<IntArray?>?> {
        val ids = arrayOfNulls<Array<IntArray?>>(4)
        for (i in ids.indices) {
            ids[i] = Array(13) { IntArray(13) }
        }
        return ids
    }

    /**
     * Returns a color tag based on the level difference between the player and an NPC or between two players.
     */
    @OriginalMember(owner = "client!de", name = "a", descriptor = "(III)Lclient!ec;")
    fun getLevelDifferenceColor(@OriginalArg(0) compareLevel: Int, @OriginalArg(2) localLevel: Int): JagString? {
        // Branches are tested from the most negative outward, so the first match wins. For
        // example, local 50 against 55 gives -5, which fails < -6 and matches < -3. A difference
        // of 0 falls through to yellow.
        val levelDiff = localLevel - compareLevel
        return when {
            levelDiff < -9 -> GermanLocalization.COL_RED_TAG
            levelDiff < -6 -> ChatEffectCommands.COL_REDORANGE_TAG
            levelDiff < -3 -> ChatEffectCommands.COL_ORANGE2
            levelDiff < 0 -> ChatEffectCommands.STR_LEVEL_COLOR_ORANGE
            levelDiff > 9 -> ChatEffectCommands.COL_GREEN_TAG
            levelDiff > 6 -> ChatEffectCommands.TAG_GREEN_COL
            levelDiff > 3 -> ChatEffectCommands.STR_COL_GREEN
            levelDiff > 0 -> ChatEffectCommands.TAG_LIGHT_GREEN_COL
            else -> ChatEffectCommands.COL_YELLOW_TAG
        }
    }

    /**
     * Releases the map data and varps.
     */
    @OriginalMember(owner = "client!de", name = "a", descriptor = "(B)V")
    fun destroy() {

        // Release map-related data and variable arrays to free memory.
        removedNpcSlots = null
        sceneMapData = null
        VarpState.varps = null
    }

    /**
     * Removes a target from the player's ignore list by its name hash.
     */
    @OriginalMember(owner = "client!de", name = "a", descriptor = "(IJ)V")
    fun removeIgnore(@OriginalArg(1) nameHash: Long) {
        // A zero hash is never looked up.
        if (nameHash == 0L) {
            return
        }

        for (i in 0 until FriendIgnoreStrings.ignoreCount) {
            if (nameHash == GermanLocalization.ignoreNameHashes!![i]) {
                // The count drops before shifting, so j+1 reaches the old last index. With count 5
                // and a match at 1, entries 2..4 move to 1..3, and slot 4 keeps a stale copy
                // beyond the count.
                --FriendIgnoreStrings.ignoreCount

                // Shift remaining entries to maintain the ignore list order.
                for (j in i until FriendIgnoreStrings.ignoreCount) {
                    GermanLocalization.ignoreNameHashes!![j] = GermanLocalization.ignoreNameHashes!![j + 1]
                    OverheadText.ignoreDisplayNames!![j] = OverheadText.ignoreDisplayNames!![j + 1]
                }

                FriendIgnoreStrings.friendsListUpdatedCycle = InterfaceArray.interfaceUpdateCounter
                // Writes a byte followed by the 8-byte hash. The break means only the first
                // matching entry is removed.
                OutboundPacket.outPacket!!.writeByte(239)
                OutboundPacket.outPacket!!.writeLong(nameHash)
                break
            }
        }
    }

    /**
     * Queues a request carrying the data for the given key and store, then starts the provider thread.
     */
    @OriginalMember(owner = "client!de", name = "a", descriptor = "(Lclient!tb;I[BI)V")
    fun queueDiskWrite(@OriginalArg(0) store: FileStream?, @OriginalArg(1) key: Int, @OriginalArg(2) data: ByteArray?) {
        val request = Js5NetProviderRequest()
        request.data = data
        request.key = key.toLong()
        request.store = store
        request.operationType = 0

        val requestList = ProjectileState.diskRequestQueue

        // Additions are serialized with any other code that locks on the same queue object.
        synchronized(requestList!!) {
            ProjectileState.diskRequestQueue!!.addTail(request)
        }

        Js5MasterProvider.startJs5ProviderThread()
    }

    /**
     * Writes a value into the bits of its base varp covered by the varbit.
     */
    @OriginalMember(owner = "client!wf", name = "a", descriptor = "(IBI)V")
    fun writeVarbit(@OriginalArg(0) value: Int, @OriginalArg(2) varId: Int) {
        val varbitType = VarBitType.getVarBitType(varId)
        val baseVar = varbitType.baseVar
        val endBit = varbitType.endBit
        val startBit = varbitType.startBit
        // The table is indexed by the field width endBit - startBit.
        val mask = CollisionMap.POWER_OF_TWO_MASKS!![endBit - startBit]
        // Values outside 0..mask, negatives included, are written as 0.
        val writeValue = if (value in 0..mask) value else 0
        val frameMask = mask shl startBit

        // Only the field bits are cleared and refilled, and the other bits of the varp keep their
        // values. For example, if mask were 7 with startBit 4, frameMask would be 0x70, and
        // writing 5 would set those bits to 0x50.
        VarpState.varps!![baseVar] = VarpState.varps!![baseVar] and frameMask.inv() or (writeValue shl startBit and frameMask)
    }
}
