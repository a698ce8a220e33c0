package client.menu

import client.camera.CameraSmoothing
import client.chat.ChatEffectCommands
import client.chat.ChatInput
import client.cs.CS2Interpreter
import client.font.FontProvider
import client.friends.ClanMemberRankScratch
import client.gfx.PixelRect
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.input.MouseInput
import client.loc.LocType
import client.login.LoginScreen
import client.net.OutboundPacket
import client.npc.NpcEntity
import client.npc.NpcRepository
import client.obj.GroundItemState
import client.obj.ObjStackEntity
import client.obj.ObjTypeCache
import client.player.LocalPlayer
import client.player.PlayerArray
import client.entity.PathingEntity
import client.scene.RoutePathfinder
import client.scene.SceneBaseZ
import client.scene.SceneLoadState
import client.scene.WorldBaseCoord
import client.ui.ComponentPointer
import client.ui.HookRequest
import client.ui.IfChildLookup
import client.ui.IfType
import client.ui.InterfaceArray
import client.ui.InterfaceLoader
import client.world3d.World3DHost

import kotlin.jvm.JvmField

/**
 * The in-game mouse: finds what is under the mouse (interface components by their drawn
 * rectangles, scene tiles in the game view by projecting tile centres with the camera, the
 * minimap), builds the menu options, fires the component hooks, scrolls with the wheel, and
 * sends the chosen option's packet. Scene tiles are (x, z) with x on the pathY/fineY axis.
 */
object GameInput {
    // Menu actions (MenuBuilder.menuActions); a, b, c are the option's three parameters.
    private const val CANCEL = 0
    private const val WALK = 1          // a, b: tile
    private const val WIDGET_OP = 2     // a: op index, b: component uid, c: slot (child index / inventory slot)
    private const val BUTTON = 3        // a: button type, b: uid, c: child index
    private const val SOCIAL = 4        // a: ChatInput prompt
    private const val OBJ_OP = 5        // a: op index, b: obj id, c: tile x shl 8 or tile z
    private const val OBJ_EXAMINE = 6   // b: obj id
    private const val NPC_EXAMINE = 7   // a: npc slot, b: npc type
    private const val PLAYER_OP = 8     // a: action index, b: player slot
    private const val LOC_EXAMINE = 9   // a: loc id, b: scene uid, c: tile x shl 8 or tile z

    /** Component option opcodes, by option index 0..9 (OutgoingPacket.CLICK_WIDGET_OPTION_1..10). */
    private val WIDGET_OPCODES = intArrayOf(221, 108, 181, 143, 167, 175, 162, 98, 103, 150)
    private const val OP_GROUND_OBJ = 208
    private const val OP_EXAMINE_OBJ = 9
    private const val OP_EXAMINE_NPC = 43
    private const val OP_EXAMINE_LOC = 75

    /** Minimap flag tile (scene x, z); -1 when no flag. */
    @JvmField
    var flagX: Int = -1

    @JvmField
    var flagZ: Int = -1

    private fun lit(s: String) = JagString.literal(s)
    private val CANCEL_TEXT = lit("Cancel")
    private val WALK_TEXT = lit("Walk here")
    private val EXAMINE = lit("Examine")
    private val BUTTON_VERBS = arrayOf(null, lit("Ok"), lit("Select"), lit("Close"), lit("Select"), lit("Select"), lit("Continue"))
    private val SOCIAL_VERBS = arrayOf(lit("Add Friend"), lit("Delete Friend"), lit("Add Ignore"), lit("Delete Ignore"), lit("Message"))
    private val PLAYER_VERBS = arrayOf(lit("Trade with"), lit("Follow"))
    private val PLAYER_ACTIONS = intArrayOf(7, 4)
    private val CHAT_COLOURS = intArrayOf(0xFFFF00, 0xFF0000, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFFFFF)

    private var mx = 0
    private var my = 0
    private val under = ArrayList<IfType>()
    private val underXY = ArrayList<Int>()
    private var lastUnder: List<IfType> = emptyList()
    private var scrollLayer: IfType? = null
    private var mapComponent: IfType? = null
    private var mapX = 0
    private var mapY = 0

    /** Per tick, in game (state 30), after the packets are read. */
    fun process() {
        ChatInput.processKeys()
        ageChat()
        val local = LocalPlayer.localPlayer
        if (local != null && local.pathY[0] == flagX && local.pathX[0] == flagZ) flagX = -1

        val click = InterfaceArray.mouseClickType
        if (MenuBuilder.menuVisible) {
            val x = MenuBuilder.menuX
            val y = MenuBuilder.menuY
            if (click != 0) {
                MenuBuilder.menuVisible = false
                val n = SceneLoadState.menuOptionCount
                val cx = MouseInput.mouseX
                val cy = LoginScreen.loginBoxX
                if (click == 1 && cx > x && cx < x + MenuBuilder.menuWidth) {
                    for (i in 0 until n) {
                        val rowY = y + 31 + (n - 1 - i) * 15
                        if (cy > rowY - 13 && cy < rowY + 3) choose(i)
                    }
                }
            } else if (MouseInput.cursorX < x - 10 || MouseInput.cursorX > x + MenuBuilder.menuWidth + 10 ||
                MouseInput.mouseY < y - 10 || MouseInput.mouseY > y + MenuBuilder.menuHeight + 10) {
                MenuBuilder.menuVisible = false
            }
            return
        }

        mx = if (click != 0) MouseInput.mouseX else MouseInput.cursorX
        my = if (click != 0) LoginScreen.loginBoxX else MouseInput.mouseY
        SceneLoadState.menuOptionCount = 0
        MenuBuilder.addMenuOption(CANCEL_TEXT, null, CANCEL, 0, 0, 0)
        under.clear()
        underXY.clear()
        scrollLayer = null
        mapComponent = null
        val mainId = InterfaceArray.mainInterfaceId
        if (mainId >= 0 && InterfaceLoader.loadInterface(mainId)) {
            val comps = InterfaceArray.interfaces!![mainId]
            if (comps != null) scan(comps, -1, 0, 0, 0, 0, Int.MAX_VALUE, Int.MAX_VALUE, 0)
        }

        // Mouse over / leave hooks, for the components the mouse entered or left this tick.
        for (c in lastUnder) if (c !in under) hook(c, c.onMouseLeave, 0, 0)
        for (i in under.indices) if (under[i] !in lastUnder) hook(under[i], under[i].onMouseOver, underXY[2 * i], underXY[2 * i + 1])
        lastUnder = ArrayList(under)

        val wheel = SceneLoadState.mapLoadPhase
        val layer = scrollLayer
        if (wheel != 0 && layer != null) {
            layer.scrollY = (layer.scrollY + wheel * 30).coerceIn(0, maxOf(0, layer.scrollHeight - layer.height))
            IfType.widgetRedrawFlags!![layer.drawSlot] = true
            SceneLoadState.mapLoadPhase = 0
        }

        val map = mapComponent
        if (click == 1 && map != null && local != null) {
            // The minimap: 4 px per tile centred on the player, fineX to the right, fineY up.
            val sz = (local.fineX + (mx - mapX - map.width / 2) * 32) shr 7
            val sx = (local.fineY - (my - mapY - map.height / 2) * 32) shr 7
            walkTo(sx, sz, RoutePathfinder.WALK_TILE, 0, 0, 0, 0)
            return
        }
        if (click == 1) {
            for (i in under.indices) hook(under[i], under[i].onClick, underXY[2 * i], underXY[2 * i + 1])
            if (SceneLoadState.menuOptionCount > 1) choose(SceneLoadState.menuOptionCount - 1)
        } else if (click == 2) {
            MenuBuilder.openMenu(mx, my)
        }
    }

    private fun hook(c: IfType, args: Array<Any?>?, x: Int, y: Int) {
        if (args == null) return
        val r = HookRequest()
        r.widget = c
        r.scriptArgs = args
        r.mouseDeltaX = mx - x
        r.mouseDeltaY = my - y
        CS2Interpreter.executeCS2(r)
        IfType.widgetRedrawFlags!![c.drawSlot] = true
    }

    /** Walks [comps] of [layer] as MenuBuilder.drawInterface places them, clipped to l, t, r, b. */
    private fun scan(comps: Array<IfType?>, layer: Int, x: Int, y: Int, l0: Int, t0: Int, r0: Int, b0: Int, depth: Int) {
        if (depth > 32) return
        for (c in comps) {
            if (c == null || c.layer != layer || c.hidden) continue
            val cx = x + c.x
            val cy = y + c.y
            val l = maxOf(l0, cx)
            val t = maxOf(t0, cy)
            val r = minOf(r0, cx + c.width)
            val b = minOf(b0, cy + c.height)
            if (mx < l || my < t || mx >= r || my >= b) continue
            if (c.onMouseOver != null || c.onMouseLeave != null || c.onClick != null) {
                under.add(c)
                underXY.add(cx)
                underXY.add(cy)
            }
            when (c.contentType) {
                MenuBuilder.CONTENT_VIEWPORT -> { sceneOptions(cx, cy); continue }
                MenuBuilder.CONTENT_MINIMAP -> { mapComponent = c; mapX = cx; mapY = cy; continue }
                in 201..205 -> MenuBuilder.addMenuOption(SOCIAL_VERBS[c.contentType - 201], null, SOCIAL, c.contentType - 200, 0, 0)
            }
            val ops = c.ops
            if (ops != null) {
                // The first op is added last, so it is the default.
                for (i in minOf(ops.size, 10) - 1 downTo 0) {
                    if (ops[i] != null) MenuBuilder.addMenuOption(ops[i], null, WIDGET_OP, i, c.uid, c.childIndex)
                }
            } else if (c.buttonType in 1..6) {
                MenuBuilder.addMenuOption(BUTTON_VERBS[c.buttonType], null, BUTTON, c.buttonType, c.uid, c.childIndex)
            }
            if (c.type == 2) inventoryOptions(c, cx, cy)
            if (c.type == 0) {
                if (c.scrollHeight > c.height) scrollLayer = c
                val sx = cx - c.scrollX
                val sy = cy - c.scrollY
                scan(comps, c.uid, sx, sy, l, t, r, b, depth + 1)
                val created = c.children
                if (created != null) scan(created, c.uid, sx, sy, l, t, r, b, depth + 1)
                val pointer = IfChildLookup.componentPointerTable[c.uid.toLong()] as ComponentPointer?
                if (pointer != null && InterfaceLoader.loadInterface(pointer.interfaceId)) {
                    val sub = InterfaceArray.interfaces!![pointer.interfaceId]
                    if (sub != null) scan(sub, -1, sx, sy, l, t, r, b, depth + 1)
                }
            }
        }
    }

    private fun inventoryOptions(c: IfType, cx: Int, cy: Int) {
        val items = c.invItems ?: return
        val col = (mx - cx) / (32 + c.invPaddingX)
        val row = (my - cy) / (32 + c.invPaddingY)
        val slot = row * c.width + col
        if (col >= c.width || (mx - cx) % (32 + c.invPaddingX) >= 32 || (my - cy) % (32 + c.invPaddingY) >= 32) return
        if (slot >= items.size || items[slot] <= 0) return
        val obj = ObjTypeCache.getObjType(items[slot] - 1)
        val target = JagStringConcat.concatStrings(ChatEffectCommands.COL_ORANGE, obj.name)
        MenuBuilder.addMenuOption(EXAMINE, target, OBJ_EXAMINE, 0, obj.id, 0)
        val ops = obj.inventoryOptions ?: return
        for (i in ops.size - 1 downTo 0) {
            if (ops[i] != null) MenuBuilder.addMenuOption(ops[i], target, WIDGET_OP, i, c.uid, slot)
        }
    }

    /** The tile under the mouse in the game view at (vx, vy): the nearest projected tile centre. */
    private fun sceneOptions(vx: Int, vy: Int) {
        val local = LocalPlayer.localPlayer ?: return
        var best = 40 * 40
        var tx = -1
        var tz = -1
        val px = local.fineY shr 7
        val pz = local.fineX shr 7
        for (x in maxOf(0, px - 20)..minOf(103, px + 20)) {
            for (z in maxOf(0, pz - 20)..minOf(103, pz + 20)) {
                CameraSmoothing.projectToScreen(z * 128 + 64, x * 128 + 64, 0)
                if (CameraSmoothing.projectedScreenX < 0) continue
                val dx = vx + CameraSmoothing.projectedScreenX - mx
                val dy = vy + CameraSmoothing.projectedScreenY - my
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy
                    tx = x
                    tz = z
                }
            }
        }
        if (tx < 0) return
        MenuBuilder.addMenuOption(WALK_TEXT, null, WALK, tx, tz, 0)
        val packed = (tx shl 8) or tz
        val world = World3DHost.world3D
        if (world != null) {
            val level = LocalPlayer.currentLevel
            var uid = world.getLocationUid(level, tx, tz)
            if (uid == 0) uid = world.getWallUid(level, tx, tz)
            if (uid == 0) uid = world.getDecorUid(level, tx, tz)
            if (uid == 0) uid = world.getGroundDecorUid(level, tx, tz)
            if (uid != 0) {
                val id = (uid shr 14) and 0x7FFF
                MenuBuilder.addMenuOption(EXAMINE, lit("<col=00ffff>object $id"), LOC_EXAMINE, id, uid, packed)
            }
        }
        var node = GroundItemState.groundItems?.get(LocalPlayer.currentLevel)?.get(tx)?.get(tz)?.head()
        while (node != null) {
            val obj = ObjTypeCache.getObjType((node as ObjStackEntity).itemId)
            val target = JagStringConcat.concatStrings(ChatEffectCommands.COL_ORANGE, obj.name)
            MenuBuilder.addMenuOption(EXAMINE, target, OBJ_EXAMINE, 0, obj.id, packed)
            val ops = obj.groundOptions
            if (ops != null) {
                for (i in ops.size - 1 downTo 0) {
                    if (ops[i] != null) MenuBuilder.addMenuOption(ops[i], target, OBJ_OP, i, obj.id, packed)
                }
            }
            node = GroundItemState.groundItems!![LocalPlayer.currentLevel][tx][tz]!!.next()
        }
        for (i in 0 until NpcRepository.npcCount) {
            val slot = NpcEntity.npcSlotIndices!![i]
            val npc = NpcRepository.npcEntities!![slot] ?: continue
            if (!onTile(npc, tx, tz)) continue
            val type = npc.type?.id ?: continue
            MenuBuilder.addMenuOption(EXAMINE, lit("<col=ffff00>npc $type"), NPC_EXAMINE, slot, type, 0)
        }
        for (i in 0 until PlayerArray.localPlayerCount) {
            val slot = PlayerArray.localPlayerIndices!![i]
            val player = PlayerArray.players!![slot] ?: continue
            if (player === local || !onTile(player, tx, tz)) continue
            val target = JagStringConcat.concatStrings(ChatEffectCommands.whiteColCloseTag, player.name)
            for (k in PLAYER_VERBS.indices.reversed()) MenuBuilder.addMenuOption(PLAYER_VERBS[k], target, PLAYER_OP, PLAYER_ACTIONS[k], slot, 0)
        }
    }

    private fun onTile(e: PathingEntity, x: Int, z: Int): Boolean {
        val ex = (e.fineY - e.size * 64) shr 7
        val ez = (e.fineX - e.size * 64) shr 7
        return x >= ex && z >= ez && x < ex + e.size && z < ez + e.size
    }

    private fun walkTo(x: Int, z: Int, type: Int, sizeX: Int, sizeZ: Int, shape: Int, angle: Int) {
        val local = LocalPlayer.localPlayer ?: return
        if (RoutePathfinder.findPathAndSendWalk(type == RoutePathfinder.WALK_TILE, angle, local.pathX[0], shape, sizeX, x, local.pathY[0], 0, z, sizeZ, type)) {
            flagX = x
            flagZ = z
        }
    }

    /** Runs option [i]: walks where it needs to and writes its packet (see PACKETS.md). */
    private fun choose(i: Int) {
        val a = MenuBuilder.menuParamA!![i]
        val b = MenuBuilder.menuParamB!![i]
        val c = MenuBuilder.menuParamC!![i]
        val p = OutboundPacket.outPacket ?: return
        val tx = c shr 8
        val tz = c and 0xFF
        when (MenuBuilder.menuActions!![i]) {
            WALK -> walkTo(a, b, RoutePathfinder.WALK_TILE, 0, 0, 0, 0)
            WIDGET_OP -> {
                val comp = ChatEffectCommands.getComponent(b)
                val obj = comp?.invItems?.getOrNull(c) ?: 0
                p.writeByte(WIDGET_OPCODES[a])
                p.writeInt(b)
                p.writeShort(c)
                p.writeShort(obj - 1)
            }
            BUTTON -> if (a == 3) InterfaceArray.closeInterfaces() else OutboundPacket.sendWidgetAction(c, b)
            SOCIAL -> ChatInput.openPrompt(a)
            OBJ_OP -> {
                walkTo(tx, tz, RoutePathfinder.WALK_TILE, 0, 0, 0, 0)
                p.writeByte(OP_GROUND_OBJ)
                p.writeByte(a + 1)
                p.writeShort(b)
                p.writeShort(tx + WorldBaseCoord.baseY)
                p.writeShort(tz + SceneBaseZ.baseZ)
            }
            OBJ_EXAMINE -> { p.writeByte(OP_EXAMINE_OBJ); p.writeShort(b) }
            NPC_EXAMINE -> { p.writeByte(OP_EXAMINE_NPC); p.writeShort(b) }
            PLAYER_OP -> {
                val name = PlayerArray.players!![b]?.name
                if (name != null) ClanMemberRankScratch.playerActionByName(a, name)
            }
            LOC_EXAMINE -> {
                val world = World3DHost.world3D
                val arrangement = world?.getArrangement(LocalPlayer.currentLevel, tx, tz, b) ?: -1
                if (arrangement >= 0) {
                    val type = LocType.getLocType(a)
                    val angle = (arrangement shr 6) and 3
                    val odd = angle and 1 == 1
                    walkTo(tx, tz, RoutePathfinder.WALK_LOC, if (odd) type.sizeY else type.sizeX, if (odd) type.sizeX else type.sizeY, arrangement and 31, angle)
                }
                p.writeByte(OP_EXAMINE_LOC)
                p.writeShort(a)
            }
        }
    }

    /** Counts down the overhead chat of players and npcs. */
    private fun ageChat() {
        for (i in 0 until PlayerArray.localPlayerCount) age(PlayerArray.players!![PlayerArray.localPlayerIndices!![i]])
        age(LocalPlayer.localPlayer)
        for (i in 0 until NpcRepository.npcCount) age(NpcRepository.npcEntities!![NpcEntity.npcSlotIndices!![i]])
    }

    private fun age(e: PathingEntity?) {
        if (e == null || e.spokenText == null) return
        if (--e.chatCyclesRemaining <= 0) e.spokenText = null
    }

    /** Overhead chat over the players in the game view at (vx, vy). */
    fun drawOverheads(vx: Int, vy: Int) {
        val font = FontProvider.fontBold ?: return
        for (i in -1 until PlayerArray.localPlayerCount) {
            val e = if (i < 0) LocalPlayer.localPlayer else PlayerArray.players!![PlayerArray.localPlayerIndices!![i]]
            if (e == null || (i >= 0 && e === LocalPlayer.localPlayer)) continue
            val text = e.spokenText ?: continue
            CameraSmoothing.projectToScreen(e.fineX, e.fineY, e.modelHeight + 20)
            if (CameraSmoothing.projectedScreenX < 0) continue
            val rgb = if (i < 0) CHAT_COLOURS[ChatInput.localChatColour.coerceIn(0, 5)] else 0xFFFF00
            font.drawStringCenter(text, vx + CameraSmoothing.projectedScreenX, vy + CameraSmoothing.projectedScreenY, rgb, 0)
        }
    }

    /** The minimap flag at the walk destination (minimap component drawn at cx, cy). */
    fun drawFlag(c: IfType, cx: Int, cy: Int) {
        val local = LocalPlayer.localPlayer ?: return
        if (flagX < 0) return
        val fx = cx + c.width / 2 + (flagZ * 128 + 64 - local.fineX) / 32
        val fy = cy + c.height / 2 - (flagX * 128 + 64 - local.fineY) / 32
        PixelRect.fillRect(fx, fy - 8, 1, 9, 0xFFFFFF)
        PixelRect.fillRect(fx + 1, fy - 8, 5, 4, 0xFF0000)
    }
}
