/*
 * Receives server packets from the game stream one at a time, decodes each by opcode and writes
 * the results into the client's shared state objects: players, skills, inventories, interfaces,
 * ground items, locs, audio and camera. readPacket keeps a partly received packet across calls in
 * pendingOpcode and pendingSize, fills CS2Interpreter.inPacket, calls dispatch and then checks
 * that the handler consumed exactly the payload. It also defines two entity types that packets
 * spawn, spot animations and projectiles, which advanceSpotAnims ticks. A queue of at most 50
 * sound effects is filled by PLAY_POSITIONAL_SOUND and drained by playQueuedSounds as the sounds
 * load. resetPacketState clears a pending partial header when the stream is replaced.
 */
package client.net

import client.anim.AnimationProvider
import client.anim.SeqType
import client.audio.AudioMixer
import client.audio.MusicTrackState
import client.audio.PcmMixing
import client.audio.SfxChannel
import client.audio.SoundEffectIds
import client.audio.SoundVolumeOptions
import client.audio.WaveLoader
import client.boot.Client
import client.boot.GameShell
import client.cache.Js5Index
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.camera.CameraPitchState
import client.camera.CameraTarget
import client.camera.CameraYawState
import client.chat.ChatEffectCommands
import client.chat.ChatHuffman
import client.chat.OverheadText
import client.cs.CS2Interpreter
import client.entity.AnimatedLoc
import client.entity.Entity
import client.friends.ClanMember
import client.friends.ClanMemberArray
import client.friends.ClanName
import client.friends.ClanOwnerName
import client.friends.FriendIgnoreStrings
import client.friends.LocalPlayerClanRank
import client.i18n.Base37Alphabet
import client.i18n.GermanLocalization
import client.i18n.JagStringConcat
import client.loc.LocShapeLayerLut
import client.loc.LocSpawned
import client.loc.LocationModelCache
import client.login.LoginScreen
import client.menu.GameInput
import client.menu.MenuBuilder
import client.menu.MenuTargetArrow
import client.model.SoftwareModel
import client.npc.NpcRepository
import client.obj.ClientInvCache
import client.obj.GroundItemState
import client.obj.ObjStackEntity
import client.player.LocalPlayer
import client.player.PlayerArray
import client.player.PlayerEntity
import client.proj.ProjectileState
import client.proj.SpotAnimEntityList
import client.proj.SpotAnimTypeCache
import client.scene.SceneBaseZ
import client.scene.SceneLoadState
import client.scene.WorldBaseCoord
import client.skill.SkillBaseLevels
import client.skill.SkillExperience
import client.skill.Stats
import client.ui.ComponentPointer
import client.ui.IfChildLookup
import client.ui.IfType
import client.ui.InterfaceAnimation
import client.ui.InterfaceArray
import client.ui.InterfaceLoader
import client.util.LinkList
import client.varp.VarBitType
import client.varp.VarPlayerType
import client.varp.VarpState
import java.io.IOException
import kotlin.jvm.JvmField

/**
 * Every handler reads its fields in wire order even when the target object is missing, because
 * readPacket rejects a packet whose cursor does not end exactly at its size.
 */
object IncomingPacketDispatcher {

    /** The interfaces archive (set by the asset loader, read by InterfaceLoader). */
    @JvmField var js5InterfaceIndex: Js5Index? = null

    /** Per level, y, x: tile occlusion values (4 x 105 x 105 once allocated). */
    @JvmField var tileOcclusionMap: Array<Array<ByteArray>>? = null

    /**
     * Draws the components of one interface whose parent is `layer` (-1: the top level), clipped
     * to (x, y, width, height) and placed at x - scrollX + component.x, y - scrollY + component.y.
     * The drawing itself is MenuBuilder.drawInterface, which takes the same parameters.
     */
    fun drawInterface(
        components: Array<IfType?>,
        scrollY: Int,
        x: Int,
        y: Int,
        scrollX: Int,
        height: Int,
        width: Int,
        layer: Int,
    ) {
        // Passes every argument through unchanged and in the same order.
        MenuBuilder.drawInterface(components, scrollY, x, y, scrollX, height, width, layer)
    }

    /** Opcode of the packet being received, or -1 between packets. */
    private var pendingOpcode = -1

    /** Payload size of [pendingOpcode], or -1 / -2 while its byte / short length is still to come. */
    private var pendingSize = 0

    /**
     * Receives one server packet from GameStreamConnection.gameStream: u8 opcode, then a u8 (size
     * -1) or u16 (size -2) length when IncomingPacket.packetSizes says so, then the payload, which
     * lands in CS2Interpreter.inPacket at offset 0 (IncomingPacket.packetSize bytes,
     * IncomingPacket.currentPacketOpcode set), and hands it to [dispatch]. Returns false when no
     * whole packet has arrived yet; a partly received packet is kept for the next call. Throws
     * IOException when the stream fails, RuntimeException for an unknown opcode or a payload whose
     * size does not match what its handler read (layouts: stubs/server/PACKETS.md).
     */
    fun readPacket(): Boolean {
        // With no logged-in stream there is nothing to read, and this is reported the same way as
        // a packet that has not arrived yet.
        val stream = GameStreamConnection.gameStream ?: return false
        var available = stream.available()
        // ClientStream.available returns -1 only after close, and that case becomes an IOException
        // for the caller.
        if (available < 0) throw IOException("game stream closed")
        // `available` is reduced locally as header bytes are consumed, so the final check compares
        // only payload bytes.
        if (pendingOpcode == -1) {
            if (available < 1) return false
            pendingOpcode = stream.readByte()
            // Gives the fixed payload size, or -1 or -2 for a length prefix of one or two bytes.
            pendingSize = IncomingPacket.packetSizes[pendingOpcode]
            available--
        }
        // If the length prefix has not fully arrived, the opcode stays in pendingOpcode and the
        // next call resumes here without reading it again.
        if (pendingSize == -1) {
            if (available < 1) return false
            pendingSize = stream.readByte()
            available--
        } else if (pendingSize == -2) {
            if (available < 2) return false
            // Big-endian u16: the bytes 0x01 0x2C give a size of 300.
            pendingSize = (stream.readByte() shl 8) or stream.readByte()
            available -= 2
        }
        // The payload is read only once it is all buffered, so the read below does not wait on the
        // network.
        if (available < pendingSize) return false

        var buf = CS2Interpreter.inPacket
        // The shared packet buffer is replaced only when it is too small, and the new one holds at
        // least 5000 bytes.
        if (buf == null || buf.buffer!!.size < pendingSize) {
            buf = PacketBit(maxOf(pendingSize, 5000))
            CS2Interpreter.inPacket = buf
        }
        buf.cursor = 0
        stream.read(0, buf.buffer!!, pendingSize)
        val opcode = pendingOpcode
        IncomingPacket.currentPacketOpcode = opcode
        IncomingPacket.packetSize = pendingSize
        IncomingPacket.serverIdleTimer = 0
        // These are cleared before dispatch, so a handler that throws does not leave the same
        // header pending.
        pendingOpcode = -1
        pendingSize = 0

        dispatch(opcode, buf)
        // A handler that reads too few or too many bytes is fatal; for example, a 7-byte packet
        // whose handler stops at cursor 6 throws here.
        if (buf.cursor != IncomingPacket.packetSize) {
            throw RuntimeException("size op:" + opcode + " pos:" + buf.cursor + " psize:" + IncomingPacket.packetSize)
        }
        return true
    }

    /**
     * Slot of the local player in PlayerArray.players; other players use their server index,
     * 0..2046.
     */
    private const val PLAYER_SLOT = 2047

    /** Runs the handler of the packet in [p] (cursor 0, IncomingPacket.packetSize bytes). */
    fun dispatch(opcode: Int, p: PacketBit) {
        // Read once, so that handlers which skip trailing bytes can set p.cursor = size.
        val size = IncomingPacket.packetSize
        // An opcode with no IncomingPacket constant is fatal, just like a size mismatch.
        when (IncomingPacket.byOpcode(opcode) ?: throw RuntimeException("unknown op:$opcode")) {
            IncomingPacket.UPDATE_NPCS -> NpcRepository.processNpcUpdate()
            IncomingPacket.UPDATE_PLAYERS -> updatePlayers(p, size)
            // Coordinates are made scene-relative by subtracting the base values, and a fresh
            // player goes into the reserved slot; any bytes after the name are skipped.
            IncomingPacket.INIT_LOCAL_PLAYER -> {
                val x = p.readUnsignedShort() - WorldBaseCoord.baseY
                val z = p.readUnsignedShort() - SceneBaseZ.baseZ
                LocalPlayer.currentLevel = p.readUnsignedByte()
                val player = PlayerEntity()
                player.name = p.readString().toDisplayName()
                player.rights = WorldConnectionConfig.playerRights
                p.cursor = size
                PlayerArray.players!![PLAYER_SLOT] = player
                LocalPlayer.localPlayer = player
                player.setPosition(z, true, x)
                CameraTarget.handleLevelChange()
            }
            // The animation is read even when the player index is unknown, so the cursor still
            // reaches the end; 65535 means no animation (-1).
            IncomingPacket.PLAY_PLAYER_ANIMATION -> {
                val player = playerAt(p.readUnsignedShort())
                val seq = p.readUnsignedShort()
                val delay = p.readUnsignedByte()
                if (player != null) AnimationProvider.setEntityAnimation(delay, player, if (seq == 65535) -1 else seq)
            }
            IncomingPacket.UPDATE_REGION -> {
                val x = p.readUnsignedShort()
                val z = p.readUnsignedShort()
                val level = p.readUnsignedByte()
                // The fourth byte is read inline as the last argument.
                SceneLoadState.loadRegion(level, 0, z, x, p.readUnsignedByte())
            }

            // The base level is derived from the experience, and the current level follows the
            // base.
            IncomingPacket.UPDATE_SKILL -> {
                val skill = p.readUnsignedByte()
                val xp = p.readInt()
                setSkill(skill, xp, -1)
            }
            // Like UPDATE_SKILL, except that a level byte comes before the experience and becomes
            // the current level.
            IncomingPacket.UPDATE_SKILL_COMPACT -> {
                val skill = p.readUnsignedByte()
                val level = p.readUnsignedByte()
                setSkill(skill, p.readInt(), level)
            }
            IncomingPacket.SET_RUN_ENERGY -> {
                LocalPlayer.runEnergy = p.readUnsignedShort()
                GameShell.repaintRequested = true
            }
            IncomingPacket.SET_PLAYER_WEIGHT -> {
                // Weight is read as a signed byte, so it ranges from -128 to 127.
                Stats.carriedWeight = p.readSignedByte()
                GameShell.repaintRequested = true
            }
            IncomingPacket.UPDATE_QUEST_STATUS -> {
                // Quest progress lives in varps: (u16 varp id, i32 value) pairs to the end.
                while (p.cursor < size) {
                    val id = p.readUnsignedShort()
                    val value = p.readInt()
                    // Ids past the end of the varp table are still read but dropped; an id in
                    // range sets both the server copy and the live copy.
                    if (id < VarpState.varps!!.size) {
                        VarPlayerType.serverVarps!![id] = value
                        VarpState.varps!![id] = value
                    }
                }
                GameShell.repaintRequested = true
            }

            IncomingPacket.UPDATE_INVENTORY -> {
                val inv = p.readUnsignedShort()
                val count = p.readUnsignedShort()
                // The inventory is cleared first, so every slot at or past `count` ends up empty.
                ClientInvCache.clearInv(inv)
                for (slot in 0 until count) {
                    val id = p.readUnsignedShort()
                    // 65535 marks an empty slot (-1); the count is read before the id because it
                    // comes earlier in the argument list.
                    ClientInvCache.setInvSlot(inv, slot, p.readInt(), if (id == 65535) -1 else id)
                }
                GameShell.repaintRequested = true
            }
            IncomingPacket.UPDATE_BANK_SLOT -> {
                val inv = p.readUnsignedShort()
                val slot = p.readUnsignedShort()
                val id = p.readUnsignedShort()
                ClientInvCache.setInvSlot(inv, slot, p.readInt(), if (id == 65535) -1 else id)
                // One trailing byte is skipped.
                p.cursor++
                GameShell.repaintRequested = true
            }

            IncomingPacket.RECEIVE_CHAT_MESSAGE -> {
                val text = p.readString()
                // Type and sender are optional and are read only while payload bytes remain, so a
                // packet that ends after the text gives type 0 and no sender.
                val type = if (p.cursor < size) p.readUnsignedByte() else 0
                val sender = if (p.cursor < size) p.readString() else null
                // A missing or empty sender makes this a system message, and a message from a
                // sender on the ignore list is dropped.
                if (sender == null || sender.length == 0) {
                    ChatEffectCommands.appendChatMessage(null, type, text, null)
                } else if (!FriendIgnoreStrings.isOnIgnoreList(sender)) {
                    ChatEffectCommands.appendChatMessage(sender, type, text, null)
                }
            }
            IncomingPacket.SET_FRIEND_LIST -> readFriendList(p, size)
            IncomingPacket.UPDATE_CLAN_MEMBERSHIP -> {
                val hash = p.readLong()
                // Two bytes are skipped before the rank.
                p.cursor += 2
                LocalPlayerClanRank.localPlayerClanRank = p.readSignedByte().toByte()
                // A name hash of 0 means no clan: the clan name is cleared, and only in that case
                // the owner and the member list are cleared too.
                ClanName.clanName = if (hash == 0L) null else Base37Alphabet.decodeBase37Name(hash)!!.toDisplayName()
                if (hash == 0L) {
                    ClanOwnerName.clanOwnerName = null
                    ClanMemberArray.clanMembers = null
                }
            }
            IncomingPacket.UPDATE_CLAN_CHAT -> {
                val hash = p.readLong()
                val count = p.readUnsignedShort()
                p.cursor += 2
                // Only the owner name and an array of `count` fresh ClanMember objects are set; no
                // member fields come from this payload.
                ClanOwnerName.clanOwnerName = if (hash == 0L) null else Base37Alphabet.decodeBase37Name(hash)!!.toDisplayName()
                ClanMemberArray.clanMembers = Array(count) { ClanMember() }
            }
            IncomingPacket.SET_CHAT_FILTER_MODE -> {
                ChatEffectCommands.publicChatMode = p.readUnsignedByte()
                ChatEffectCommands.privateChatMode = p.readUnsignedByte()
                ChatEffectCommands.tradeChatMode = p.readUnsignedByte()
                // Any bytes after the three modes are skipped.
                p.cursor = size
                GameShell.repaintRequested = true
            }

            IncomingPacket.OPEN_MAIN_INTERFACE -> {
                InterfaceArray.mainInterfaceId = p.readUnsignedShort()
                // Loads it and runs its components' load hooks.
                InterfaceLoader.fireInterfaceLifecycleHook(InterfaceArray.mainInterfaceId, -1)
                GameShell.repaintRequested = true
            }
            IncomingPacket.INSTALL_INTERFACE_OVERLAY -> {
                val parent = p.readInt()
                val id = p.readUnsignedShort()
                val type = p.readUnsignedByte()
                // An interface already installed under `parent` is closed first; the boolean
                // passed says whether the new id differs from the old one.
                val old = IfChildLookup.componentPointerTable[parent] as ComponentPointer?
                if (old != null) InterfaceAnimation.closeInterface(old.interfaceId != id, old)
                // An id of 65535 only closes the existing overlay.
                if (id != 65535) {
                    val pointer = ComponentPointer()
                    pointer.interfaceId = id
                    pointer.parentType = type
                    IfChildLookup.componentPointerTable.put(parent, pointer)
                    InterfaceLoader.fireInterfaceLifecycleHook(id, -1)
                    val c = ChatEffectCommands.getComponent(parent)
                    // The parent component, if found, is invalidated only after the new
                    // interface's hooks have run.
                    if (c != null) Js5NetSystem.invalidateComponent(c)
                }
            }
            IncomingPacket.CLOSE_ALL_INTERFACES -> {
                p.cursor = size
                InterfaceArray.closeInterfaces()
            }
            IncomingPacket.SET_WIDGET_MODEL -> {
                val c = ChatEffectCommands.getComponent(p.readInt())
                val model = p.readUnsignedShort()
                if (c != null) {
                    // 65535 clears the model (-1).
                    c.modelId = if (model == 65535) -1 else model
                    Js5NetSystem.invalidateComponent(c)
                }
            }
            IncomingPacket.SET_WIDGET_ITEM -> {
                val c = ChatEffectCommands.getComponent(p.readInt())
                val item = p.readUnsignedShort()
                val count = p.readInt()
                if (c != null) {
                    // Item ids are stored plus one so that 0 means empty: 65535 becomes 0 and item
                    // 10 is stored as 11.
                    c.invItems = intArrayOf(if (item == 65535) 0 else item + 1)
                    c.invItemCounts = intArrayOf(count)
                    Js5NetSystem.invalidateComponent(c)
                }
            }

            IncomingPacket.SET_MINIMAP_FLAG -> {
                val x = p.readUnsignedByte()
                val z = p.readUnsignedByte()
                // A third byte is skipped; an x of 255 clears the flag (-1), while z is kept as
                // sent.
                p.cursor++
                GameInput.flagX = if (x == 255) -1 else x
                GameInput.flagZ = z
            }
            IncomingPacket.SET_HINT_ARROW -> {
                // Both shorts are always read, whatever the type. Only types 1, 10 and 2 store
                // them; any other type only sets hintType.
                val type = p.readUnsignedByte()
                val a = p.readUnsignedShort()
                val b = p.readUnsignedShort()
                InterfaceAnimation.hintType = type
                when (type) {
                    1 -> NpcRepository.hintArrowNpcIndex = a
                    10 -> InterfaceArray.hintArrowPlayerIndex = a
                    2 -> {
                        SceneBaseZ.mapRegionCenterZ = a
                        GermanLocalization.hintArrowTileX = b
                        // The offsets are 64 fine units, which is half of a 128-unit tile.
                        CameraTarget.hintArrowTileXOffset = 64
                        MenuTargetArrow.hintArrowTileYOffset = 64
                        MenuTargetArrow.hintArrowType = 0
                    }
                }
            }
            IncomingPacket.RESET_CAMERA_POSITION -> {
                // Any non-zero first int fixes the camera.
                fixedCamera = p.readInt() != 0
                CameraTarget.cameraX = p.readInt()
                CameraTarget.cameraY = p.readInt()
                CameraTarget.cameraZ = p.readInt()
                // Yaw and pitch are masked to 0..2047, so 2050 becomes 2 and -1 becomes 2047.
                CameraYawState.cameraYaw = p.readInt() and 2047
                CameraPitchState.cameraPitch = p.readInt() and 2047
            }

            IncomingPacket.SET_SOUND_VOLUME -> {
                val song = p.readUnsignedShort()
                val musicVolume = p.readUnsignedByte()
                MusicTrackState.musicVolume = musicVolume
                SoundVolumeOptions.soundEffectVolume = p.readUnsignedByte()
                // Two bytes are skipped. A song id of 65535 leaves the pending song alone, and a
                // music volume of 0 cancels it whatever the id.
                p.cursor += 2
                if (song != 65535) CameraTarget.pendingMidiSong = song
                if (musicVolume == 0) CameraTarget.pendingMidiSong = -1
            }
            // Only cancels the pending song and reads no payload.
            IncomingPacket.PLAY_MUSIC_TRACK -> CameraTarget.pendingMidiSong = -1
            IncomingPacket.PLAY_POSITIONAL_SOUND -> {
                val x = p.readUnsignedByte()
                val z = p.readUnsignedByte()
                val id = p.readUnsignedShort()
                val radius = p.readUnsignedByte()
                var volume = SoundVolumeOptions.soundEffectVolume
                val player = LocalPlayer.localPlayer
                if (radius != 0 && player != null) {
                    // Distance is the larger of the two tile differences, with fine coordinates
                    // shifted right by 7 (divided by 128); the sound's x is compared with fineY
                    // and its z with fineX.
                    val d = maxOf(Math.abs(x - (player.fineY shr 7)), Math.abs(z - (player.fineX shr 7)))
                    // Beyond the radius the sound is silent; inside it, volume scales by (radius -
                    // d + 1) / (radius + 1). For example, volume 120, radius 5 and d 2 give 120 *
                    // 4 / 6 = 80. A radius of 0 keeps full volume.
                    volume = if (d > radius) 0 else volume * (radius - d + 1) / (radius + 1)
                }
                val n = SfxChannel.soundEffectQueueCount
                // Silent sounds are dropped, and once 50 are queued any further sounds are
                // discarded.
                if (volume > 0 && n < 50) {
                    SoundEffectIds.pendingSoundIds!![n] = id
                    soundVolumes[n] = volume
                    soundWait[n] = 0
                    SfxChannel.soundEffectQueueCount = n + 1
                }
            }

            IncomingPacket.LOGOUT_PLAYER -> {
                p.cursor = size
                LoginScreen.logout()
            }
            IncomingPacket.REFRESH_VARBIT_CONFIG -> VarBitType.varBitTypeCache!!.clear()
            IncomingPacket.SAVE_CLIENT_SETTINGS -> {
                // The copy buffer holds at least 24 bytes and is zero-filled past the payload.
                val out = Packet(ByteArray(maxOf(24, size)))
                System.arraycopy(p.buffer!!, 0, out.buffer!!, 0, size)
                OutgoingPacket.writeRandomDat(out)
                p.cursor = size
            }

            // The two variants differ only in the width of the count: u8 here and u24 below.
            // Kotlin evaluates arguments left to right, which matches the wire order x, z, id,
            // count.
            IncomingPacket.ADD_GROUND_ITEM -> addGroundItem(p.readUnsignedByte(), p.readUnsignedByte(), p.readUnsignedShort(), p.readUnsignedByte())
            IncomingPacket.ADD_GROUND_ITEM_FROM_PLAYER -> addGroundItem(p.readUnsignedByte(), p.readUnsignedByte(), p.readUnsignedShort(), p.readMedium())
            IncomingPacket.REMOVE_GROUND_ITEM -> {
                val x = p.readUnsignedByte()
                val z = p.readUnsignedByte()
                var n = p.readUnsignedByte()
                // A count of 0 removes the whole pile; otherwise up to n objects are unlinked from
                // the head, so n = 2 on a pile of 3 leaves the last one.
                if (n == 0) n = Int.MAX_VALUE
                val pile = pileAt(x, z)
                if (pile != null) {
                    while (n-- > 0 && pile.head() != null) pile.head()!!.unlink()
                    // An emptied pile is removed from the tile grid, so that tile reads as null.
                    if (pile.head() == null) GroundItemState.groundItems!![LocalPlayer.currentLevel][x][z] = null
                    GroundItemState.updateGroundObjectStack(z, x)
                }
            }
            IncomingPacket.UPDATE_GROUND_ITEM_AMOUNT -> {
                val x = p.readUnsignedByte()
                val z = p.readUnsignedByte()
                val id = p.readUnsignedShort()
                val count = p.readMedium()
                val pile = pileAt(x, z)
                if (pile != null) {
                    // Only the first object with a matching item id is changed.
                    var obj = pile.head() as ObjStackEntity?
                    while (obj != null && obj.itemId != id) obj = pile.next() as ObjStackEntity?
                    if (obj != null) {
                        obj.count = count
                        GroundItemState.updateGroundObjectStack(z, x)
                    }
                }
            }
            IncomingPacket.SPAWN_LOCATION -> {
                val id = p.readUnsignedShort()
                val x = p.readUnsignedByte()
                // SPAWN_LOCATION and REMOVE_LOCATION pass identical arguments except the id, which
                // is -1 for removal; the second coordinate byte is read inline as the first
                // argument.
                LocSpawned.addOrUpdateLocSpawn(p.readUnsignedByte(), 0, x, 2, 0, LocalPlayer.currentLevel, -1, 10, id)
            }
            IncomingPacket.REMOVE_LOCATION -> {
                val x = p.readUnsignedByte()
                LocSpawned.addOrUpdateLocSpawn(p.readUnsignedByte(), 0, x, 2, 0, LocalPlayer.currentLevel, -1, 10, -1)
            }
            IncomingPacket.UPDATE_SCENE_OBJECT -> {
                val x = p.readUnsignedByte()
                val z = p.readUnsignedByte()
                val id = p.readUnsignedShort()
                val shape = p.readUnsignedByte()
                val seconds = p.readUnsignedByte()
                // The shape byte packs two values: shape shr 2 selects the
                // LocShapeLayerLut.SHAPE_LAYERS entry and is also passed on, while the low two
                // bits go separately, so 45 gives 11 and 1. A duration of 0 becomes -1; otherwise
                // it is seconds * 50, so 3 becomes 150.
                LocSpawned.addOrUpdateLocSpawn(z, 0, x, LocShapeLayerLut.SHAPE_LAYERS!![shape shr 2], shape and 3, LocalPlayer.currentLevel,
                    if (seconds == 0) -1 else seconds * 50, shape shr 2, if (id == 65535) -1 else id)
            }
            IncomingPacket.UPDATE_LOCATION -> {
                val x = p.readUnsignedByte()
                val z = p.readUnsignedByte()
                val seq = p.readUnsignedShort()
                // 65535 means no animation (-1).
                AnimatedLoc.animate(LocalPlayer.currentLevel, x, z, if (seq == 65535) -1 else seq)
            }
            IncomingPacket.SPAWN_SPOT_ANIMATION -> {
                val e = SpotAnimEntity()
                // Tile coordinates become fine units at the middle of the tile: tile 10 gives 10 *
                // 128 + 64 = 1344.
                e.x = p.readUnsignedByte() * 128 + 64
                e.z = p.readUnsignedByte() * 128 + 64
                e.id = p.readUnsignedShort()
                e.height = p.readUnsignedByte()
                // The delay byte is added to the current cycle.
                e.startCycle = Client.gameCycle + p.readUnsignedByte()
                e.level = LocalPlayer.currentLevel
                SpotAnimEntityList.spotAnimEntityList!!.addTail(e)
            }
            IncomingPacket.SPAWN_PROJECTILE -> {
                val e = ProjectileEntity()
                e.x = p.readUnsignedByte() * 128 + 64
                e.z = p.readUnsignedByte() * 128 + 64
                // The target is a signed tile offset from the start, converted to fine units: -3
                // gives 384 units back.
                e.targetX = e.x + p.readSignedByte() * 128
                e.targetZ = e.z + p.readSignedByte() * 128
                // Signed target: positive for an npc, negative for a player and 0 for none, as
                // ProjectileEntity.advance reads it.
                e.target = p.readShort()
                e.id = p.readUnsignedShort()
                // Heights are sent divided by 4.
                e.height = p.readUnsignedByte() * 4
                e.endHeight = p.readUnsignedByte() * 4
                // Both cycles are offsets from the current cycle, not from each other.
                e.startCycle = Client.gameCycle + p.readUnsignedShort()
                e.endCycle = Client.gameCycle + p.readUnsignedShort()
                e.arc = p.readUnsignedByte()
                e.level = LocalPlayer.currentLevel
                ProjectileState.projAnimEntityList!!.addTail(e)
            }
            // The rest carry state that nothing in the client reads: skipped.
            else -> p.cursor = size
        }
    }

    /** The player with server index [index]: the local player's index maps to slot 2047. */
    private fun playerAt(index: Int): PlayerEntity? =
        if (index == LocalPlayer.localPlayerIndex) LocalPlayer.localPlayer else if (index in 0 until PLAYER_SLOT) PlayerArray.players!![index] else null

    /** UPDATE_PLAYERS: entries of u16 index, u8 flags and the blocks the flags select. */
    private fun updatePlayers(p: PacketBit, size: Int) {
        val players = PlayerArray.players!!
        // Entries repeat until the end of the payload.
        while (p.cursor < size) {
            val index = p.readUnsignedShort()
            val flags = p.readUnsignedByte()
            val local = index == LocalPlayer.localPlayerIndex
            val slot = if (local) PLAYER_SLOT else index
            // A non-local index outside 0..2046 is fatal, because slot 2047 is reserved for the
            // local player.
            if (!local && index !in 0 until PLAYER_SLOT) throw RuntimeException("gpi index:$index")
            // Flag 0x1 removes the player and skips every other block; the local player is never
            // removed this way.
            if (flags and 0x1 != 0) {
                if (!local) players[slot] = null
                continue
            }
            var player = players[slot]
            // An empty slot gets a fresh PlayerEntity, and for the local index that entity also
            // becomes LocalPlayer.localPlayer.
            if (player == null) {
                player = PlayerEntity()
                players[slot] = player
                if (local) LocalPlayer.localPlayer = player
            }
            player.lastUpdateCycle = Client.gameCycle
            // Blocks follow in flag-bit order 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80; for example,
            // flags 0x0A carry a position block and then an appearance block.
            if (flags and 0x2 != 0) {
                val x = p.readUnsignedShort() - WorldBaseCoord.baseY
                val z = p.readUnsignedShort() - SceneBaseZ.baseZ
                val level = p.readUnsignedByte()
                player.setPosition(z, true, x)
                // Only the local player's position block changes the client's current level.
                if (local) LocalPlayer.currentLevel = level
            }
            if (flags and 0x4 != 0) {
                val dir = p.readUnsignedByte()
                // Bit 0x8 of the step byte is passed as a boolean, and the low three bits are
                // passed as a value from 0 to 7.
                player.step(dir and 0x8 != 0, dir and 0x7)
            }
            if (flags and 0x8 != 0) {
                player.name = p.readString().toDisplayName()
                player.rights = p.readUnsignedByte()
                player.combatLevel = p.readUnsignedByte()
                // Body slot ids use 65535 for empty (-1), and each colour is one byte.
                val objs = IntArray(PlayerEntity.BODY_SLOTS) { val obj = p.readUnsignedShort(); if (obj == 65535) -1 else obj }
                player.setAppearance(objs, IntArray(PlayerEntity.COLOUR_SLOTS) { p.readUnsignedByte() })
            }
            if (flags and 0x10 != 0) {
                val seq = p.readUnsignedShort()
                AnimationProvider.setEntityAnimation(p.readUnsignedByte(), player, if (seq == 65535) -1 else seq)
            }
            if (flags and 0x20 != 0) {
                player.spokenText = p.readString()
                // The overhead text lasts 150 cycles.
                player.chatCyclesRemaining = 150
            }
            if (flags and 0x40 != 0) {
                val damage = p.readUnsignedByte()
                val type = p.readUnsignedByte()
                player.addHitSplat(Client.gameCycle, damage, type)
                // The health bar stays up for 300 cycles after the hit.
                player.healthBarCycleEnd = Client.gameCycle + 300
                player.currentHealth = p.readUnsignedByte()
                player.maxHealth = p.readUnsignedByte()
            }
            if (flags and 0x80 != 0) {
                val face = p.readUnsignedShort()
                // 65535 clears the face target (-1).
                player.faceEntityId = if (face == 65535) -1 else face
            }
        }
        var count = 0
        // After each packet the index list is rebuilt from every occupied slot in 0..2046; the
        // local slot 2047 is never listed.
        for (i in 0 until PLAYER_SLOT) if (players[i] != null) PlayerArray.localPlayerIndices!![count++] = i
        PlayerArray.localPlayerCount = count
        if (LocalPlayer.localPlayer != null) CameraTarget.handleLevelChange()
    }

    private fun setSkill(skill: Int, xp: Int, level: Int) {
        // The base level rises past n while xp >= table[n-1] and stops at 99: xp below table[0]
        // gives 1, and xp from table[0] up to just below table[1] gives 2.
        val table = Stats.xpForLevel!!
        var base = 1
        while (base < 99 && xp >= table[base - 1]) base++
        SkillExperience.skillExperience!![skill] = xp
        SkillBaseLevels.skillLevelsBase!![skill] = base
        // A negative level, which UPDATE_SKILL passes as -1, sets the current level to the base
        // level.
        SkillBaseLevels.skillLevelsCurrent!![skill] = if (level < 0) base else level
        GameShell.repaintRequested = true
    }

    /** SET_FRIEND_LIST: u8 friend count, per friend u64 name, u16 world, u8 rank; then u64 ignored names to the end. */
    private fun readFriendList(p: PacketBit, size: Int) {
        val count = p.readUnsignedByte()
        val hashes = LocationModelCache.friendNameHashes!!
        val worlds = ChatHuffman.friendWorldIds!!
        // At most 200 friends are read.
        for (i in 0 until minOf(count, 200)) {
            val hash = p.readLong()
            val world = p.readUnsignedShort()
            var was = 0
            // Finds the world stored earlier for the same name hash, or 0 if there is none.
            for (j in 0 until FriendIgnoreStrings.friendCount) if (hashes[j] == hash) was = worlds[j]
            val name = Base37Alphabet.decodeBase37Name(hash)!!.toDisplayName()
            // The logged-in message needs an offline-to-online change and a friend list received
            // at least once before, so the first list after login prints nothing.
            if (was == 0 && world != 0 && knownFriends) {
                ChatEffectCommands.appendChatMessage(null, 5, JagStringConcat.concatStrings(name, FriendIgnoreStrings.friendLoggedInText), null)
            }
            hashes[i] = hash
            worlds[i] = world
            FriendIgnoreStrings.friendDisplayNames!![i] = name
            FriendIgnoreStrings.friendRanks!![i] = p.readUnsignedByte()
        }
        FriendIgnoreStrings.friendCount = minOf(count, 200)
        knownFriends = true
        var n = 0
        // Ignored names follow while at least 8 bytes remain, up to 100 names.
        while (p.cursor + 8 <= size && n < 100) {
            val hash = p.readLong()
            GermanLocalization.ignoreNameHashes!![n] = hash
            OverheadText.ignoreDisplayNames!![n++] = Base37Alphabet.decodeBase37Name(hash)
        }
        FriendIgnoreStrings.ignoreCount = n
        FriendIgnoreStrings.friendsListUpdatedCycle = InterfaceArray.interfaceUpdateCounter
        GameShell.repaintRequested = true
    }

    /** Set after the first friend list: only later changes to a friend's world say "has logged in". */
    private var knownFriends = false

    /**
     * Coordinates outside the 104 x 104 scene give no pile.
     */
    private fun pileAt(x: Int, z: Int): LinkList? =
        if (x in 0..103 && z in 0..103) GroundItemState.groundItems!![LocalPlayer.currentLevel][x][z] else null

    private fun addGroundItem(x: Int, z: Int, id: Int, count: Int) {
        // Items outside the scene are ignored.
        if (x !in 0..103 || z !in 0..103) return
        val tiles = GroundItemState.groundItems!![LocalPlayer.currentLevel][x]
        // The pile list is created the first time an item lands on the tile.
        val pile = tiles[z] ?: LinkList().also { tiles[z] = it }
        val obj = ObjStackEntity()
        obj.itemId = id
        obj.count = count
        // New objects go to the tail, so REMOVE_GROUND_ITEM takes the oldest first.
        pile.addTail(obj)
        GroundItemState.updateGroundObjectStack(z, x)
    }

    /** Volume and wait ticks of each queued sound effect (parallel to SoundEffectIds.pendingSoundIds). */
    private val soundVolumes = IntArray(50)
    private val soundWait = IntArray(50)

    /** Starts the queued sound effects whose synth data has loaded; one not loaded after 50 ticks is dropped. */
    fun playQueuedSounds() {
        val ids = SoundEffectIds.pendingSoundIds ?: return
        var i = 0
        while (i < SfxChannel.soundEffectQueueCount) {
            val index = Js5MasterProvider.js5Provider
            // Each queued id is looked up again on every call until its wave loads.
            val wave = if (index == null) null else WaveLoader.loadWave(index, ids[i], 0)
            val mixer = AudioMixer.sfxMixerStream
            val resampler = AudioMixer.pcmResampler
            if (wave != null && mixer != null && resampler != null) {
                // The sound plays once (loop count 0) at the queued volume.
                val stream = PcmMixing.createStreamAtRate(wave.toPcmSound().resample(resampler), soundVolumes[i])
                if (stream != null) {
                    stream.setLoopCount(0)
                    mixer.addSubStream(stream)
                }
            } else if (++soundWait[i] < 50 && mixer != null) {
                i++
                continue
            }
            // Removal shifts the later entries of all three parallel arrays down by one; i is not
            // advanced because the next entry now sits at i.
            SfxChannel.soundEffectQueueCount--
            for (j in i until SfxChannel.soundEffectQueueCount) {
                ids[j] = ids[j + 1]
                soundVolumes[j] = soundVolumes[j + 1]
                soundWait[j] = soundWait[j + 1]
            }
        }
    }

    /** Set by RESET_CAMERA_POSITION mode != 0: the camera stays where the packet put it. */
    @JvmField var fixedCamera: Boolean = false

    /** A spot animation played on a tile (SPAWN_SPOT_ANIMATION); x and z are fine units (128 per tile). */
    class SpotAnimEntity : Entity() {
        @JvmField var id = 0
        @JvmField var x = 0
        @JvmField var z = 0
        @JvmField var level = 0
        @JvmField var height = 0
        @JvmField var startCycle = 0
        @JvmField var frame = 0
        @JvmField var frameTick = 0

        /**
         * Nothing is drawn before startCycle.
         */
        override val model: SoftwareModel?
            get() = if (Client.gameCycle < startCycle) null else SpotAnimTypeCache.getSpotAnimType(id).getModel(frame)

        /** One tick; true once the animation has played out. */
        fun advance(): Boolean {
            if (Client.gameCycle < startCycle) return false
            val seqId = SpotAnimTypeCache.getSpotAnimType(id).animationId
            // With no sequence, or no frame lengths, the effect ends at once.
            if (seqId == -1) return true
            val seq = SeqType.getSeqType(seqId)
            val lengths = seq.frameLengths ?: return true
            // A frame lasts one tick longer than its length: with length 3, frameTick runs 1, 2, 3
            // and the frame changes on the fourth tick.
            if (++frameTick > lengths[frame]) {
                frameTick = 0
                frame++
            }
            // The animation is done when the frame index passes either the sequence's frame count
            // or the size of its length table.
            return frame >= seq.frameCount || frame >= lengths.size
        }
    }

    /**
     * A projectile (SPAWN_PROJECTILE): it waits until startCycle, then flies from (x, z) to the
     * target tile or entity (target > 0: npc target - 1; < 0: player -target - 1), reaching it at
     * endCycle, its height going from height to endHeight with an arc of `arc` fine units.
     */
    class ProjectileEntity : Entity() {
        @JvmField var id = 0
        @JvmField var x = 0
        @JvmField var z = 0
        @JvmField var targetX = 0
        @JvmField var targetZ = 0
        @JvmField var target = 0
        @JvmField var level = 0
        @JvmField var height = 0
        @JvmField var endHeight = 0
        @JvmField var arc = 0
        @JvmField var startCycle = 0
        @JvmField var endCycle = 0
        @JvmField var currentHeight = 0
        /**
         * Supplies the model and the frame animation; its id is set from the projectile's id on
         * every tick.
         */
        private val anim = SpotAnimEntity()

        override val model: SoftwareModel?
            get() = if (Client.gameCycle < startCycle) null else anim.model

        /** One tick; true once it has arrived. */
        fun advance(): Boolean {
            val now = Client.gameCycle
            if (now < startCycle) return false
            // The target is read again each tick so the projectile follows it: target 5 is npc
            // slot 4, and target -3 is player index 2.
            val t = if (target > 0) NpcRepository.npcEntities!![target - 1] else if (target < 0) playerAt(-target - 1) else null
            if (t != null) {
                // Fine coordinates are taken crosswise, fineY into targetX and fineX into targetZ,
                // as in PLAY_POSITIONAL_SOUND.
                targetX = t.fineY
                targetZ = t.fineX
            }
            val left = endCycle - now
            if (left <= 0) return true
            // Each tick covers 1/(left+1) of the remaining distance, so the projectile lands at
            // endCycle; for example, x 0 with target 1000 and 4 ticks left moves to 200.
            x += (targetX - x) / (left + 1)
            z += (targetZ - z) / (left + 1)
            // Held at least 1 so that a zero-length flight does not divide by zero.
            val total = maxOf(1, endCycle - startCycle)
            val done = now - startCycle
            // A linear height minus a parabola that is 0 at both ends and equals arc at the
            // midpoint. For example, height 40, endHeight 80, total 10, done 5 and arc 16 give 40
            // + 20 - 16 = 44, using integer division.
            currentHeight = height + (endHeight - height) * done / total - arc * 4 * done * (total - done) / (total * total)
            anim.id = id
            // The flight loops its animation.
            if (anim.advance()) anim.frame = 0
            return false
        }
    }

    /** One tick of the spot animations and projectiles: each advances, and those that are done leave their list. */
    fun advanceSpotAnims() {
        // Both lists are handled the same way, and a null list is skipped.
        for (list in arrayOf(SpotAnimEntityList.spotAnimEntityList, ProjectileState.projAnimEntityList)) {
            list ?: continue
            var e = list.head()
            while (e != null) {
                // Anything that is not a SpotAnimEntity is cast to ProjectileEntity.
                val done = if (e is SpotAnimEntity) e.advance() else (e as ProjectileEntity).advance()
                if (done) e.unlink()
                e = list.next()
            }
        }
    }

    /** Forgets a partly received packet (call when the game stream is replaced). */
    fun resetPacketState() {
        pendingOpcode = -1
        pendingSize = 0
    }

    fun destroy() {
        js5InterfaceIndex = null
        tileOcclusionMap = null
    }
}
