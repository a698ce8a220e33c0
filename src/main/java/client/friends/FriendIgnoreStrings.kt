/*
 * Keeps the friend and ignore lists as parallel arrays spread over several objects, with the
 * counts stored here, and bundles some login and scene helpers. addFriend, addIgnore and
 * removeFriend validate a Base37 name hash against those arrays, post a chat message on rejection,
 * otherwise update the arrays, stamp friendsListUpdatedCycle with the interface counter and write
 * an opcode plus the hash to OutboundPacket.outPacket. The same arrays must stay index-aligned,
 * because a slot's name, hash, world id and rank are matched by position. Unrelated helpers
 * compute minimap row bounds, decode map chunk terrain and prune server key entries. The message
 * strings are aliased into public fields, and freeLoginMessageStrings nulls them.
 */
package client.friends

import client.boot.GameShell
import client.cache.Js5NetSystem
import client.chat.ChatHuffman
import client.chat.OverheadText
import client.i18n.Base37Alphabet
import client.i18n.GermanLocalization
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.loc.LocationModelCache
import client.login.LoginMessageLines
import client.login.LoginMessagePool
import client.login.ServerKeyProperties
import client.map.MinimapRenderer
import client.net.OutboundPacket
import client.net.Packet
import client.net.WorldConnectionConfig
import client.player.LocalPlayer
import client.proj.ProjectileState
import client.scene.CollisionMap
import client.scene.SceneBaseZ
import client.ui.IfType
import client.ui.InterfaceArray

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

/**
 * Friend and ignore list handling, plus a set of login and chat message strings.
 */
object FriendIgnoreStrings {

    /**
     * Writes opcode 23 and the hash but leaves the local friend arrays and friendCount untouched,
     * unlike removeFriend; a zero hash sends nothing.
     */
    @OriginalMember(owner = "client!vc", name = "a", descriptor = "(JI)V")
    fun deleteFriend(friendHash: Long) {
        if (friendHash != 0L) {
            OutboundPacket.outPacket!!.writeByte(23)
            OutboundPacket.outPacket!!.writeLong(friendHash)
        }
    }

    /** Unlinks every server key entry whose top 16 key bits equal [worldId]. */
    @OriginalMember(owner = "client!pc", name = "c", descriptor = "(II)V")
    fun removeServerKeysForWorld(worldId: Int) {
        // Walks the table from its first entry with firstEntry and nextEntry, testing each entry
        // once.
        var entry = IfType.serverKeyTable!!.firstEntry() as ServerKeyProperties?
        while (entry != null) {
            // Shifts the 64-bit key right by 48 and masks to 16 bits, e.g. key 0x0003000000000005
            // yields 3, so it matches worldId 3 only.
            if (worldId.toLong() == entry.key ushr 48 and 0xffffL) {
                entry.unlink()
            }
            entry = IfType.serverKeyTable!!.nextEntry() as ServerKeyProperties?
        }
    }

    /**
     * Scans the minimap image for runs of zero pixels and stores, per row, the
     * start and width of the first run.
     *
     * Rows 0..32 (columns 0..33) go to `MinimapRenderer.compassRowStartOffsets` (start) and
     * `Js5NetSystem.compassRowWidths` (width). Rows 5..155 (columns 25..171, skipping the
     * top-left 35x35 corner) go to `MinimapRenderer.minimapRowStartOffsets` (start,
     * relative to column 25) and `ProjectileState.minimapRowWidths` (width).
     */
    @OriginalMember(owner = "client!pc", name = "a", descriptor = "(B)V")
    fun computeMinimapMaskBounds() {
        // Fresh arrays are built on each call; 33 slots for rows 0..32 and 151 slots for rows
        // 5..155.
        Js5NetSystem.compassRowWidths = IntArray(33)
        MinimapRenderer.compassRowStartOffsets = IntArray(33)
        ProjectileState.minimapRowWidths = IntArray(151)
        MinimapRenderer.minimapRowStartOffsets = IntArray(151)
        var minX: Int
        var maxX = 0

        // First 33 rows, columns 0..33
        for (y in 0..32) {
            // 999 is a sentinel meaning no zero pixel has been seen yet in this row; it lies
            // outside every column scanned.
            minX = 999
            maxX = 0
            for (x in 0..33) {
                if (MinimapRenderer.minimapImage!!.pixels[x + MinimapRenderer.minimapImage!!.width * y].toInt() == 0) {
                    if (minX == 999) minX = x
                } else if (minX != 999) {
                    // The first non-zero pixel after a run ends it; e.g. zeros at x=10..20 then a
                    // non-zero pixel at 21 give start 10 and width 21-10=11.
                    maxX = x
                    break
                }
            }
            MinimapRenderer.compassRowStartOffsets!![y] = minX
            Js5NetSystem.compassRowWidths!![y] = maxX - minX
        }

        // Rows 5..155, columns 25..171, ignoring the top-left corner
        for (y in 5..155) {
            minX = 999
            maxX = 0
            for (x in 25..171) {
                // Pixels with both x and y at most 34 count as non-zero, so in rows 5..34 a run
                // can only start at column 35 or later.
                if (MinimapRenderer.minimapImage!!.pixels[x + MinimapRenderer.minimapImage!!.width * y].toInt() == 0 && (x > 34 || y > 34)) {
                    if (minX == 999) minX = x
                } else if (minX != 999) {
                    maxX = x
                    break
                }
            }
            // Row y is stored at y-5 and the start is made relative to column 25; e.g. row 5 with
            // zeros from x=40 to 150 stores start 15 and width 111 at index 0.
            MinimapRenderer.minimapRowStartOffsets!![y - 5] = minX - 25
            ProjectileState.minimapRowWidths!![y - 5] = maxX - minX
        }
    }

    /**
     * Decodes the terrain portion of a map chunk: clears one collision flag bit over
     * the 64×64 area on all four planes, then reads a terrain tile for every
     * `(plane, x, y)` of the chunk from [data].
     *
     * - `baseX` / `baseY` — the chunk's origin in the collision maps.
     * - `collisionMaps` — the per-plane flag buffers to update.
     */
    @OriginalMember(owner = "client!pc", name = "a", descriptor = "([BIIII[Lclient!qf;I)V")
    fun decodeMapChunkTerrain(data: ByteArray?, baseZ: Int, baseY: Int, offset: Int, collisionMaps: Array<CollisionMap?>, baseX: Int) {
        // Clear bit 0x1000000 for the 64×64 area at (baseX, baseY) on each of
        // the 4 planes. Only cells with coordinates 1..102 are touched.
        val clearMask = 0xfeffffff.toInt()
        // Planes 0..3 index collisionMaps directly, so the array must hold at least four non-null
        // maps.
        for (p in 0..3) {
            for (dx in 0..63) {
                for (dy in 0..63) {
                    // Only cells whose absolute coordinates lie in 1..102 are cleared; e.g. with
                    // baseX 64 only dx 0..38 qualify on that axis.
                    if (dx + baseX > 0 && dx + baseX < 103 && baseY + dy > 0 && baseY + dy < 103) {
                        collisionMaps[p]!!.flags[dx + baseX]!![dy + baseY] =
                            collisionMaps[p]!!.flags[dx + baseX]!![dy + baseY] and clearMask
                    }
                }
            }
        }
        // Walk the 4 planes × 64×64 terrain tiles, dispatching to
        // readTerrainTile for each slot.
        val packet = Packet(data)
        // One Packet is shared across all 4×64×64 = 16384 calls, so the tiles consume it strictly
        // in plane, then x, then y order.
        for (p in 0..3) {
            for (lx in 0..63) {
                for (ly in 0..63) {
                    SceneBaseZ.readTerrainTile(packet, p, baseZ, 0, baseY + ly, baseX + lx, offset)
                }
            }
        }
    }

    /**
     * Validates a name hash and, if every check passes, appends it to the ignore arrays and sends
     * opcode 38 with the hash.
     */
    @OriginalMember(owner = "client!da", name = "a", descriptor = "(IJ)V")
    fun addIgnore(nameHash: Long) {
        if (nameHash == 0L) {
            return
        }

        // The ignore cap is a fixed 100, with no membership exception as in addFriend.
        if (FriendIgnoreStrings.ignoreCount >= 100) {
            InterfaceArray.addChatMessage(FriendIgnoreStrings.ignoreListFullAlias, 0, GermanLocalization.STR_EMPTY)
            return
        }

        // The decoded display name is used only in the rejection messages; the stored name is
        // decoded again below.
        val name = Base37Alphabet.decodeBase37Name(nameHash)!!.toDisplayName()
        run {
            var i = 0
            while (i < FriendIgnoreStrings.ignoreCount) {
                // Duplicate detection compares hashes, not display names.
                if (GermanLocalization.ignoreNameHashes!![i] != nameHash) {
                    i++
                } else {
                    InterfaceArray.addChatMessage(JagStringConcat.concatStrings(*arrayOf(name, FriendIgnoreStrings.STR_ALREADY_ON_IGNORE_2)), 0, GermanLocalization.STR_EMPTY)
                    return
                }
            }
        }

        run {
            var i = 0
            while (i < FriendIgnoreStrings.friendCount) {
                // A name on the friend list must be removed there before it can be ignored.
                if (LocationModelCache.friendNameHashes!![i] != nameHash) {
                    i++
                } else {
                    InterfaceArray.addChatMessage(JagStringConcat.concatStrings(*arrayOf(LoginMessageLines.STR_PLEASE_REMOVE_2, name, FriendIgnoreStrings.friendListFirstAlias)), 0, GermanLocalization.STR_EMPTY)
                    return
                }
            }
        }

        // The local player's name is compared after the other checks, so a self-hash that is also
        // listed reports the earlier message.
        if (name.equalsJagString(LocalPlayer.localPlayer!!.name)) {
            InterfaceArray.addChatMessage(FriendIgnoreStrings.cantIgnoreSelfText, 0, GermanLocalization.STR_EMPTY)
            return
        }

        GermanLocalization.ignoreNameHashes!![FriendIgnoreStrings.ignoreCount] = nameHash
        // The post-increment happens after both arrays are written, so the hash and the name land
        // at the same index.
        OverheadText.ignoreDisplayNames!![FriendIgnoreStrings.ignoreCount++] = Base37Alphabet.decodeBase37Name(nameHash)
        FriendIgnoreStrings.friendsListUpdatedCycle = InterfaceArray.interfaceUpdateCounter

        OutboundPacket.outPacket!!.writeByte(38)
        OutboundPacket.outPacket!!.writeLong(nameHash)
    }

    /**
     * After this runs, the public aliases are null, so addIgnore's messages pass null to
     * addChatMessage; the canvas reference is cleared too.
     */
    @OriginalMember(owner = "client!pc", name = "b", descriptor = "(B)V")
    fun freeLoginMessageStrings() {
        FriendIgnoreStrings.ignoreListFullAlias = null
        FriendIgnoreStrings.keyDown = null
        FriendIgnoreStrings.friendLoggedInDe = null
        FriendIgnoreStrings.ignoreListFullText = null
        FriendIgnoreStrings.subscribeTextDe = null
        FriendIgnoreStrings.accountDisabledDe = null
        FriendIgnoreStrings.connectingUpdateServerDe = null
        FriendIgnoreStrings.STR_CANT_IGNORE_SELF = null
        FriendIgnoreStrings.cantIgnoreSelfText = null
        FriendIgnoreStrings.friendListFirstText = null
        FriendIgnoreStrings.friendListFirstAlias = null
        FriendIgnoreStrings.assistReqCmd = null
        GameShell.Companion.canvas = null
    }

    /** Sends a friend-add packet for [value] carrying [name]'s Base37 hash. */
    @OriginalMember(owner = "client!nd", name = "a", descriptor = "(ILclient!ec;B)V")
    fun sendAddFriend(value: Int, name: JagString) {
        // Opcode 205 carries value through writeByteSub and the name's Base37 hash as a
        // little-endian long, unlike the big-endian writeLong used elsewhere here.
        OutboundPacket.outPacket!!.writeByte(205)
        OutboundPacket.outPacket!!.writeByteSub(value)
        OutboundPacket.outPacket!!.writeLongLE(name.nameToLong())
    }

    /**
     * Validates a name hash and, if every check passes, appends it to the friend arrays and sends
     * opcode 28 with the hash.
     */
    @OriginalMember(owner = "client!na", name = "a", descriptor = "(IJ)V")
    fun addFriend(nameHash: Long) {
        if (nameHash == 0L) return
        // The 100-entry cap applies unless loginFlag is 1; e.g. with 150 friends and loginFlag 1
        // this check passes and the next one decides.
        if (FriendIgnoreStrings.friendCount >= 100 && WorldConnectionConfig.loginFlag != 1) {
            InterfaceArray.addChatMessage(GermanLocalization.FRIEND_LIST_FULL, 0, GermanLocalization.STR_EMPTY)
            return
        }
        // 200 is the hard cap, matching the 200-slot friendDisplayNames and friendRanks arrays.
        if (FriendIgnoreStrings.friendCount >= 200) {
            InterfaceArray.addChatMessage(GermanLocalization.FRIEND_LIST_FULL, 0, GermanLocalization.STR_EMPTY)
            return
        }
        val name = Base37Alphabet.decodeBase37Name(nameHash)!!.toDisplayName()
        // Reject duplicates already on the friend list.
        for (j in 0 until FriendIgnoreStrings.friendCount) {
            if (LocationModelCache.friendNameHashes!![j] == nameHash) {
                InterfaceArray.addChatMessage(JagStringConcat.concatStrings(name, LoginMessagePool.alreadyOnFriendListText), 0, GermanLocalization.STR_EMPTY)
                return
            }
        }
        // Reject names currently on the ignore list.
        for (j in 0 until FriendIgnoreStrings.ignoreCount) {
            if (GermanLocalization.ignoreNameHashes!![j] == nameHash) {
                InterfaceArray.addChatMessage(JagStringConcat.concatStrings(LoginMessageLines.STR_PLEASE_REMOVE_3, name, GermanLocalization.STR_FROM_IGNORE_LIST_FIRST), 0, GermanLocalization.STR_EMPTY)
                return
            }
        }
        // Refuse to add the local player.
        if (name.equalsJagString(LocalPlayer.localPlayer!!.name)) {
            InterfaceArray.addChatMessage(FriendIgnoreStrings.STR_CANT_ADD_SELF_2, 0, GermanLocalization.STR_EMPTY)
            return
        }
        // A new slot starts with world id 0 and rank 0; the count is raised only after all four
        // arrays are filled.
        FriendIgnoreStrings.friendDisplayNames!![FriendIgnoreStrings.friendCount] = name
        LocationModelCache.friendNameHashes!![FriendIgnoreStrings.friendCount] = nameHash
        ChatHuffman.friendWorldIds!![FriendIgnoreStrings.friendCount] = 0
        FriendIgnoreStrings.friendRanks!![FriendIgnoreStrings.friendCount] = 0
        FriendIgnoreStrings.friendsListUpdatedCycle = InterfaceArray.interfaceUpdateCounter
        FriendIgnoreStrings.friendCount++
        OutboundPacket.outPacket!!.writeByte(28)
        OutboundPacket.outPacket!!.writeLong(nameHash)
    }

    /**
     * Matches case-insensitively against stored display names rather than hashes, and a null name
     * is never treated as ignored.
     */
    @OriginalMember(owner = "client!q", name = "a", descriptor = "(BLclient!ec;)Z")
    fun isOnIgnoreList(name: JagString?): Boolean {
        if (name == null) {
            return false
        }

        for (i in 0 until FriendIgnoreStrings.ignoreCount) {
            if (name.equalsIgnoreCase(OverheadText.ignoreDisplayNames!![i])) {
                return true
            }
        }

        return false
    }

    /**
     * Removes only the first slot with this hash; if none matches, nothing changes and no packet
     * is sent.
     */
    @OriginalMember(owner = "client!f", name = "a", descriptor = "(JI)V")
    fun removeFriend(nameHash: Long) {
        if (nameHash == 0L) {
            return
        }
        for (i in 0 until FriendIgnoreStrings.friendCount) {
            if (LocationModelCache.friendNameHashes!![i] == nameHash) {
                // Decrementing first bounds the shift loop so j+1 never passes the old last index;
                // e.g. count 3 and index 0 copy slot 1 to 0 and slot 2 to 1.
                --FriendIgnoreStrings.friendCount
                for (j in i until FriendIgnoreStrings.friendCount) {
                    FriendIgnoreStrings.friendDisplayNames!![j] = FriendIgnoreStrings.friendDisplayNames!![j + 1]
                    ChatHuffman.friendWorldIds!![j] = ChatHuffman.friendWorldIds!![j + 1]
                    LocationModelCache.friendNameHashes!![j] = LocationModelCache.friendNameHashes!![j + 1]
                    FriendIgnoreStrings.friendRanks!![j] = FriendIgnoreStrings.friendRanks!![j + 1]
                }
                // Only a successful removal stamps the update cycle and writes opcode 135.
                FriendIgnoreStrings.friendsListUpdatedCycle = InterfaceArray.interfaceUpdateCounter
                OutboundPacket.outPacket!!.writeByte(135)
                OutboundPacket.outPacket!!.writeLong(nameHash)
                return
            }
        }
    }

    /**
     * Number of filled slots in the friend arrays, from 0 to 200.
     */
    @OriginalMember(owner = "client!aa", name = "f", descriptor = "I")
    var friendCount = 0

    /**
     * Set to InterfaceArray.interfaceUpdateCounter on every add or removal, marking the point at
     * which the list last changed.
     */
    @OriginalMember(owner = "client!aa", name = "l", descriptor = "I")
    var friendsListUpdatedCycle = 0

    /**
     * Display names indexed like LocationModelCache.friendNameHashes; slots at or beyond
     * friendCount may hold stale names after removeFriend.
     */
    @OriginalMember(owner = "client!bf", name = "m", descriptor = "[Lclient!ec;")
    var friendDisplayNames: Array<JagString?>? = arrayOfNulls<JagString>(200)

    /**
     * German text refusing to add oneself as a friend.
     */
    @OriginalMember(owner = "client!jb", name = "m", descriptor = "Lclient!ec;")
    var FRIEND_SELF_ADD: JagString? = JagString.literal("Sie können sich selbst nicht auf Ihre Freunde-Liste setzen!")

    /**
     * Per-friend rank, kept aligned with the other friend arrays and reset to 0 on add.
     */
    @OriginalMember(owner = "client!ad", name = "u", descriptor = "[I")
    var friendRanks: IntArray? = IntArray(200)

    /**
     * Number of filled ignore slots; addIgnore keeps it at or below 100.
     */
    @OriginalMember(owner = "client!pb", name = "W", descriptor = "I")
    var ignoreCount = 0

    /**
     * German counterpart of friendLoggedInText.
     */
    @OriginalMember(owner = "client!pc", name = "s", descriptor = "Lclient!ec;")
    var friendLoggedInDe: JagString? = JagString.literal(" loggt sich ein.")

    @OriginalMember(owner = "client!fe", name = "S", descriptor = "Lclient!ec;")
    private var STR_HAS_LOGGED_IN: JagString? = JagString.literal(" has logged in.")

    /**
     * Holds the same reference STR_HAS_LOGGED_IN had at initialization; reassigning either field
     * later does not change the other.
     */
    @OriginalMember(owner = "client!fe", name = "K", descriptor = "Lclient!ec;")
    var friendLoggedInText: JagString? = STR_HAS_LOGGED_IN

    @OriginalMember(owner = "client!ad", name = "c", descriptor = "Lclient!ec;")
    private var STR_CANT_ADD_SELF: JagString? = JagString.literal("You can't add yourself to your own friend list")

    /**
     * Posted by addFriend when the hash decodes to the local player's name.
     */
    @OriginalMember(owner = "client!ad", name = "n", descriptor = "Lclient!ec;")
    var STR_CANT_ADD_SELF_2: JagString? = STR_CANT_ADD_SELF

    @OriginalMember(owner = "client!ac", name = "H", descriptor = "Lclient!ec;")
    private var STR_ALREADY_ON_IGNORE: JagString? = JagString.literal(" is already on your ignore list")

    /** Alias of [STR_ALREADY_ON_IGNORE]; appended after a name in [addIgnore]. */
    @OriginalMember(owner = "client!ac", name = "O", descriptor = "Lclient!ec;")
    @JvmField
    var STR_ALREADY_ON_IGNORE_2: JagString? = STR_ALREADY_ON_IGNORE

    /**
     * A 112-entry flag array; freeLoginMessageStrings sets it to null.
     */
    @OriginalMember(owner = "client!pc", name = "z", descriptor = "[Z")
    var keyDown: BooleanArray? = BooleanArray(112)

    /** Shown when the ignore list already holds 100 names. */
    @OriginalMember(owner = "client!pc", name = "A", descriptor = "Lclient!ec;")
    private var ignoreListFullText: JagString? = JagString.literal("Your ignore list is full. Max of 100 users.")

    @OriginalMember(owner = "client!pc", name = "B", descriptor = "I")
    var dragItemSourceSlot = 0

    /** German "Contacting update server..." text. */
    @OriginalMember(owner = "client!pc", name = "C", descriptor = "Lclient!ec;")
    var connectingUpdateServerDe: JagString? = JagString.literal("Verbindung mit Update-Server...")

    /** German members-only prompt text. */
    @OriginalMember(owner = "client!pc", name = "D", descriptor = "Lclient!ec;")
    var subscribeTextDe: JagString? = JagString.literal("Bitte starten Sie eine Mitgliedschaft")

    /** Alias of [ignoreListFullText]; used by [addIgnore]. */
    @OriginalMember(owner = "client!pc", name = "E", descriptor = "Lclient!ec;")
    var ignoreListFullAlias: JagString? = ignoreListFullText

    /**
     * Holds the base string for cantIgnoreSelfText; nulling it in freeLoginMessageStrings does not
     * clear the alias, which keeps its own reference.
     */
    @OriginalMember(owner = "client!g", name = "C", descriptor = "Lclient!ec;")
    private var STR_CANT_IGNORE_SELF: JagString? = JagString.literal("You can't add yourself to your own ignore list")

    /** Shown when the local player tries to ignore themselves. */
    @OriginalMember(owner = "client!g", name = "U", descriptor = "Lclient!ec;")
    var cantIgnoreSelfText: JagString? = STR_CANT_IGNORE_SELF

    /** German account-disabled message. */
    @OriginalMember(owner = "client!pc", name = "G", descriptor = "Lclient!ec;")
    var accountDisabledDe: JagString? = JagString.literal("Ihr Spielkonto wurde deaktiviert.")

    /** ` from your friend list first` suffix appended after a player name
     * when trying to ignore someone who is on the friend list. */
    @OriginalMember(owner = "client!nd", name = "c", descriptor = "Lclient!ec;")
    private var friendListFirstText: JagString? = JagString.literal(" from your friend list first")

    /** Alias of [friendListFirstText]; used by [addIgnore]. */
    @OriginalMember(owner = "client!nd", name = "s", descriptor = "Lclient!ec;")
    var friendListFirstAlias: JagString? = friendListFirstText

    /**
     * A literal command token; freeLoginMessageStrings clears it with the message strings.
     */
    @OriginalMember(owner = "client!nd", name = "x", descriptor = "Lclient!ec;")
    var assistReqCmd: JagString? = JagString.literal(":assistreq:")
}
