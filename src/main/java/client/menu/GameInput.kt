package client.menu

import client.boot.GameShell
import client.camera.CameraSmoothing
import client.chat.ChatEffectCommands
import client.chat.ChatInput
import client.cs.CS2Interpreter
import client.font.FontProvider
import client.friends.ClanMemberRankScratch
import client.gfx.SpriteGroupLoader
import client.i18n.GermanLocalization
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.input.MouseInput
import client.loc.LocType
import client.login.LoginMessagePool
import client.login.LoginScreen
import client.net.OutboundPacket
import client.net.Packet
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
import client.scene.SceneMapping
import client.scene.WorldBaseCoord
import client.ui.ComponentPointer
import client.ui.HookRequest
import client.ui.IfChildLookup
import client.ui.IfType
import client.ui.InterfaceAnimation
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
    private const val NPC_OP = 7        // a: option 0..4 (5 = examine), b: npc slot, c: npc type
    private const val PLAYER_OP = 8     // a: action index, b: player slot
    private const val LOC_OP = 9        // a: option 0..4 (5 = examine), b: scene uid (origin tile and loc id)
    private const val USE_ON = 10       // target mode; a: target kind 0 npc (b slot), 1 loc (b uid),
                                        // 2 ground obj (b obj id, c tile), 3 player (b slot), 4 inventory slot (b uid, c slot)

    /** Component option opcodes, by option index 0..9 (OutgoingPacket.CLICK_WIDGET_OPTION_1..10). */
    private val WIDGET_OPCODES = intArrayOf(221, 108, 181, 143, 167, 175, 162, 98, 103, 150)
    private const val OP_GROUND_OBJ = 208
    private const val OP_EXAMINE_OBJ = 9
    private const val OP_NPC = 43
    private const val OP_LOC = 75

    /** Opcodes of the target-mode packets by target kind: with a selected item, and with a target-verb component. */
    private val USE_ITEM_OPCODES = intArrayOf(37, 44, 46, 47, 48)
    private val TARGET_OPCODES = intArrayOf(238, 233, 234, 235, 236)

    /**
     * The source of target mode: the selected item's inventory component uid, slot and object id
     * (InterfaceAnimation.itemSelected), or the target-verb component's uid and child index with
     * object -1 (InterfaceAnimation.targetVerbSelected).
     */
    @JvmField
    var selectedUid: Int = -1

    @JvmField
    var selectedSlot: Int = -1

    private var selectedObj = -1

    /** Minimap flag tile (scene x, z); -1 when no flag. */
    @JvmField
    var flagX: Int = -1

    @JvmField
    var flagZ: Int = -1

    private fun lit(s: String) = JagString.literal(s)
    private val CANCEL_TEXT = lit("Cancel")
    private val WALK_TEXT = lit("Walk here")
    private val EXAMINE = lit("Examine")
    private val LEVEL_TEXT = lit(" (level-")
    private val CLOSE_PAREN = lit(")")
    private val BUTTON_VERBS = arrayOf(null, lit("Ok"), lit("Select"), lit("Close"), lit("Select"), lit("Select"), lit("Continue"))
    private val SOCIAL_VERBS = arrayOf(lit("Add Friend"), lit("Delete Friend"), lit("Add Ignore"), lit("Delete Ignore"), lit("Message"))
    private val PLAYER_VERBS = arrayOf(lit("Trade with"), lit("Follow"))
    /**
     * Parallel to PLAYER_VERBS: "Trade with" sends action 7 and "Follow" sends 4.
     */
    private val PLAYER_ACTIONS = intArrayOf(7, 4)
    private val CHAT_COLOURS = intArrayOf(0xFFFF00, 0xFF0000, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFFFFF)

    private var mx = 0
    private var my = 0
    private val under = ArrayList<IfType>()
    /**
     * Two entries per element of under (its x, then y), so element i's position sits at 2*i and
     * 2*i+1.
     */
    private val underXY = ArrayList<Int>()
    /**
     * A copy, so that the next tick can tell which components were entered or left.
     */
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
        // The scene x axis is the pathY axis, so flagX is compared with pathY. The flag clears
        // when the first path tile reaches it.
        if (local != null && local.pathY[0] == flagX && local.pathX[0] == flagZ) flagX = -1

        val click = InterfaceArray.mouseClickType
        if (MenuBuilder.menuVisible) {
            val x = MenuBuilder.menuX
            val y = MenuBuilder.menuY
            if (click != 0) {
                MenuBuilder.menuVisible = false
                val n = SceneLoadState.menuOptionCount
                val cx = MouseInput.clickX
                val cy = LoginScreen.clickY
                // Any click closes the menu; only a left click inside its width picks a row.
                if (click == 1 && cx > x && cx < x + MenuBuilder.menuWidth) {
                    for (i in 0 until n) {
                        // Row i is counted from the bottom, so the last option added sits on the
                        // top row. With n 3, option 2 has rowY = y+31 and is hit for cy in
                        // y+19..y+33; option 0 has rowY = y+61.
                        val rowY = y + 31 + (n - 1 - i) * 15
                        if (cy > rowY - 13 && cy < rowY + 3) choose(i)
                    }
                }
            } else if (MouseInput.cursorX < x - 10 || MouseInput.cursorX > x + MenuBuilder.menuWidth + 10 ||
                MouseInput.cursorY < y - 10 || MouseInput.cursorY > y + MenuBuilder.menuHeight + 10) {
                MenuBuilder.menuVisible = false
            }
            // While the menu is open, nothing else is handled this tick.
            return
        }

        // Uses the click position on a click tick and the cursor position otherwise.
        mx = if (click != 0) MouseInput.clickX else MouseInput.cursorX
        my = if (click != 0) LoginScreen.clickY else MouseInput.cursorY
        SceneLoadState.menuOptionCount = 0
        // Cancel is added first, so it sits at index 0, the bottom row. The last option added
        // becomes the default.
        MenuBuilder.addMenuOption(CANCEL_TEXT, null, CANCEL, 0, 0, 0)
        under.clear()
        underXY.clear()
        scrollLayer = null
        mapComponent = null
        val mainId = InterfaceArray.mainInterfaceId
        if (mainId >= 0 && InterfaceLoader.loadInterface(mainId)) {
            val comps = InterfaceArray.interfaces!![mainId]
            // The top-level components have layer -1, and the clip rectangle is unbounded.
            if (comps != null) scan(comps, -1, 0, 0, 0, 0, Int.MAX_VALUE, Int.MAX_VALUE, 0)
        }

        // Mouse over / leave hooks, for the components the mouse entered or left this tick.
        for (c in lastUnder) if (c !in under) hook(c, c.onMouseLeave, 0, 0)
        for (i in under.indices) if (under[i] !in lastUnder) hook(under[i], under[i].onMouseOver, underXY[2 * i], underXY[2 * i + 1])
        lastUnder = ArrayList(under)

        val wheel = SceneLoadState.mouseWheelRotation
        val layer = scrollLayer
        if (wheel != 0 && layer != null) {
            // 30 px per wheel step, clamped to 0..scrollHeight-height. With scrollHeight 500,
            // height 200 and scrollY 290, one step gives 300, the maximum.
            layer.scrollY = (layer.scrollY + wheel * 30).coerceIn(0, maxOf(0, layer.scrollHeight - layer.height))
            IfType.widgetRedrawFlags!![layer.drawSlot] = true
            // The wheel is consumed only when some layer under the mouse scrolls.
            SceneLoadState.mouseWheelRotation = 0
        }

        val map = mapComponent
        if (click == 1 && map != null && local != null) {
            // The minimap: 4 px per tile centred on the player, fineX to the right, fineY up.
            val sz = (local.fineX + (mx - mapX - MenuBuilder.MINIMAP_CENTRE_X) * 32) shr 7
            val sx = (local.fineY - (my - mapY - MenuBuilder.MINIMAP_CENTRE_Y) * 32) shr 7
            walkTo(sx, sz, RoutePathfinder.WALK_TILE, 0, 0, 0, 0)
            // A minimap click walks and skips the click hooks and the default option.
            return
        }
        if (click == 1) {
            for (i in under.indices) hook(under[i], under[i].onClick, underXY[2 * i], underXY[2 * i + 1])
            // In target mode a click on nothing chooses "Cancel".
            if (SceneLoadState.menuOptionCount > 1 || targeting()) choose(SceneLoadState.menuOptionCount - 1)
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
        // Caps nesting, so components that point back into each other cannot recurse without end.
        if (depth > 32) return
        for (c in comps) {
            // Only children whose layer is the parent's uid, or -1 at the top level, belong to
            // this pass.
            if (c == null || c.layer != layer || c.hidden) continue
            val cx = x + c.x
            val cy = y + c.y
            val l = maxOf(l0, cx)
            val t = maxOf(t0, cy)
            // An inventory's width and height count slots.
            val r = minOf(r0, cx + if (c.type == 2) c.width * (32 + c.invPaddingX) else c.width)
            val b = minOf(b0, cy + if (c.type == 2) c.height * (32 + c.invPaddingY) else c.height)
            // A component outside the clip is skipped together with everything it contains.
            if (mx < l || my < t || mx >= r || my >= b) continue
            if (c.onMouseOver != null || c.onMouseLeave != null || c.onClick != null) {
                under.add(c)
                underXY.add(cx)
                underXY.add(cy)
            }
            when (c.contentType) {
                // The game view and the minimap add no component options, and their children are
                // not scanned.
                MenuBuilder.CONTENT_VIEWPORT -> { sceneOptions(cx, cy); continue }
                MenuBuilder.CONTENT_MINIMAP -> { mapComponent = c; mapX = cx; mapY = cy; continue }
                in 201..205 -> MenuBuilder.addMenuOption(SOCIAL_VERBS[c.contentType - 201], null, SOCIAL, c.contentType - 200, 0, 0)
            }
            val ops = c.ops
            if (targeting()) {
                // Components offer no options of their own in target mode (inventory slots are targets).
            } else if (ops != null) {
                // The first op is added last, so it is the default.
                for (i in minOf(ops.size, 10) - 1 downTo 0) {
                    if (ops[i] != null) MenuBuilder.addMenuOption(ops[i], null, WIDGET_OP, i, c.uid, c.childIndex)
                }
            } else if (c.buttonType == 2 && c.targetVerb != null) {
                val name = JagStringConcat.concatStrings(ChatEffectCommands.COL_GREEN_TAG, c.text)
                MenuBuilder.addMenuOption(c.targetVerb, name, BUTTON, c.buttonType, c.uid, c.childIndex)
            } else if (c.buttonType in 1..6) {
                MenuBuilder.addMenuOption(BUTTON_VERBS[c.buttonType], null, BUTTON, c.buttonType, c.uid, c.childIndex)
            }
            if (c.type == 2) inventoryOptions(c, cx, cy)
            if (c.type == 0) {
                // A deeper scrollable layer found later replaces an outer one, so the innermost
                // one takes the wheel.
                if (c.scrollHeight > c.height) scrollLayer = c
                val sx = cx - c.scrollX
                val sy = cy - c.scrollY
                // Children shift by the scroll offset and are clipped to this component's
                // rectangle.
                scan(comps, c.uid, sx, sy, l, t, r, b, depth + 1)
                val created = c.children
                if (created != null) scan(created, c.uid, sx, sy, l, t, r, b, depth + 1)
                // A pointer places another interface inside this layer, at the same offset.
                val pointer = IfChildLookup.componentPointerTable[c.uid.toLong()] as ComponentPointer?
                if (pointer != null && InterfaceLoader.loadInterface(pointer.interfaceId)) {
                    val sub = InterfaceArray.interfaces!![pointer.interfaceId]
                    if (sub != null) scan(sub, -1, sx, sy, l, t, r, b, depth + 1)
                }
            }
        }
    }

    private fun inventoryOptions(c: IfType, cx: Int, cy: Int) {
        MenuBuilder.syncInventory(c)
        val items = c.invItems ?: return
        // With padding 10 each cell is 42 px. An offset of 90 gives column 2, at 6 px into the
        // sprite; an offset of 80 gives 38, which lies in the gap and adds nothing.
        val col = (mx - cx) / (32 + c.invPaddingX)
        val row = (my - cy) / (32 + c.invPaddingY)
        val slot = row * c.width + col
        if (col >= c.width || (mx - cx) % (32 + c.invPaddingX) >= 32 || (my - cy) % (32 + c.invPaddingY) >= 32) return
        // Slots hold object id + 1, with 0 for empty.
        if (slot >= items.size || items[slot] <= 0) return
        val obj = ObjTypeCache.getObjType(items[slot] - 1)
        // The slot of the selected item offers no option against itself.
        if (InterfaceAnimation.itemSelected == 1 && c.uid == selectedUid && slot == selectedSlot) return
        if (targetOption(4, ChatEffectCommands.COL_MENU_SEPARATOR, obj.name, c.uid, slot)) return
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
        // Starting at 40² means no tile is chosen whose centre projects more than 40 px from the
        // mouse. tx then stays -1 and no scene options are added.
        var best = 40 * 40
        var tx = -1
        var tz = -1
        // Scene x comes from fineY and z from fineX.
        val px = local.fineY shr 7
        val pz = local.fineX shr 7
        // Searches up to 41x41 tiles around the player, clamped to 0..103.
        for (x in maxOf(0, px - 20)..minOf(103, px + 20)) {
            for (z in maxOf(0, pz - 20)..minOf(103, pz + 20)) {
                // Projects the tile centre (+64) at height 0; a negative screen x means the point
                // is off screen.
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
        if (!targeting()) MenuBuilder.addMenuOption(WALK_TEXT, null, WALK, tx, tz, 0)
        // For example, x 12 and z 34 pack to 12*256 + 34 = 3106; choose unpacks them with shr 8
        // and and 0xFF.
        val packed = (tx shl 8) or tz
        val world = World3DHost.world3D
        if (world != null) {
            val level = LocalPlayer.currentLevel
            // The first nonzero uid wins: location, then wall, then decoration, then ground
            // decoration.
            var uid = world.getLocationUid(level, tx, tz)
            if (uid == 0) uid = world.getWallUid(level, tx, tz)
            if (uid == 0) uid = world.getDecorUid(level, tx, tz)
            if (uid == 0) uid = world.getGroundDecorUid(level, tx, tz)
            // Bits 14..28 of a uid hold the loc id.
            val base = if (uid != 0) LocType.getLocType((uid shr 14) and 0x7FFF) else null
            val type = if (base?.multiLocIds != null) base.multiLoc else base
            if (type != null) {
                val name = type.name ?: lit("object ${type.id}")
                if (!targetOption(1, ChatEffectCommands.MENU_TARGET_ARROW_CYAN, name, uid, 0)) {
                    typeOptions(type.ops, JagStringConcat.concatStrings(LoginMessagePool.COL_CYAN_TAG, name), LOC_OP, uid, 0)
                }
            }
        }
        var node = GroundItemState.groundItems?.get(LocalPlayer.currentLevel)?.get(tx)?.get(tz)?.head()
        while (node != null) {
            val obj = ObjTypeCache.getObjType((node as ObjStackEntity).itemId)
            if (!targetOption(2, ChatEffectCommands.COL_MENU_SEPARATOR, obj.name, obj.id, packed)) {
                val target = JagStringConcat.concatStrings(ChatEffectCommands.COL_ORANGE, obj.name)
                MenuBuilder.addMenuOption(EXAMINE, target, OBJ_EXAMINE, 0, obj.id, packed)
                val ops = obj.groundOptions
                if (ops != null) {
                    for (i in ops.size - 1 downTo 0) {
                        if (ops[i] != null) MenuBuilder.addMenuOption(ops[i], target, OBJ_OP, i, obj.id, packed)
                    }
                }
            }
            node = GroundItemState.groundItems!![LocalPlayer.currentLevel][tx][tz]!!.next()
        }
        for (i in 0 until NpcRepository.npcCount) {
            val slot = NpcEntity.npcSlotIndices!![i]
            val npc = NpcRepository.npcEntities!![slot] ?: continue
            if (!onTile(npc, tx, tz)) continue
            // An npc whose multi-type resolves to null is skipped.
            val type = npc.type?.getMultiNpc() ?: continue
            if (!type.isClickable) continue
            val name = type.name ?: lit("npc ${type.id}")
            if (targetOption(0, ChatEffectCommands.STR_NPC_MENU_COLOR, name, slot, 0)) continue
            typeOptions(type.ops, JagStringConcat.concatStrings(ChatEffectCommands.COL_YELLOW_TAG, name), NPC_OP, slot, type.id)
        }
        for (i in 0 until PlayerArray.localPlayerCount) {
            val slot = PlayerArray.localPlayerIndices!![i]
            val player = PlayerArray.players!![slot] ?: continue
            // The local player is never a menu target.
            if (player === local || !onTile(player, tx, tz)) continue
            if (targetOption(3, ChatEffectCommands.MENU_TARGET_ARROW_WHITE, player.name, slot, 0)) continue
            // The combat level is coloured by how it compares with the local player's.
            val target = JagStringConcat.concatStrings(ChatEffectCommands.COL_WHITE_TAG, player.name,
                SceneMapping.getLevelDifferenceColor(player.combatLevel, local.combatLevel), LEVEL_TEXT,
                World3DHost.intToString(player.combatLevel), CLOSE_PAREN)
            // Reversed, so "Trade with" is added last and becomes the default.
            for (k in PLAYER_VERBS.indices.reversed()) MenuBuilder.addMenuOption(PLAYER_VERBS[k], target, PLAYER_OP, PLAYER_ACTIONS[k], slot, 0)
        }
    }

    /** "Examine" and the type's options 1..5 (option 1 added last, so it is the default), for [action] with b, c. */
    private fun typeOptions(ops: Array<JagString?>?, target: JagString, action: Int, b: Int, c: Int) {
        // Examine is added first, so it is the lowest option; it uses option index 5.
        MenuBuilder.addMenuOption(EXAMINE, target, action, 5, b, c)
        if (ops != null) for (k in ops.size - 1 downTo 0) if (ops[k] != null) MenuBuilder.addMenuOption(ops[k], target, action, k, b, c)
    }

    private fun targeting() = InterfaceAnimation.itemSelected == 1 || InterfaceAnimation.targetVerbSelected

    /**
     * In target mode, adds the one option for a target of [kind] ("Use <item> -> <name>" or
     * "<verb> <component> -> <name>", [arrow] colouring the name) and returns true.
     */
    private fun targetOption(kind: Int, arrow: JagString?, name: JagString?, b: Int, c: Int): Boolean {
        val item = InterfaceAnimation.itemSelected == 1
        if (!item && !InterfaceAnimation.targetVerbSelected) return false
        val source = if (item) JagStringConcat.concatStrings(ChatEffectCommands.COL_ORANGE, GroundItemState.selectedItemName) else MenuBuilder.activeMenuTargetName
        val verb = if (item) GermanLocalization.useText else ActiveMenuVerb.activeMenuActionVerb
        MenuBuilder.addMenuOption(verb, JagStringConcat.concatStrings(source, arrow, name), USE_ON, kind, b, c)
        return true
    }

    /** Enters target mode from [uid]/[slot]: an item ([obj] >= 0, named [name]) or a target-verb component. */
    private fun select(uid: Int, slot: Int, obj: Int, name: JagString?, verb: JagString?) {
        // Item mode and verb mode exclude each other.
        InterfaceAnimation.itemSelected = if (obj >= 0) 1 else 0
        InterfaceAnimation.targetVerbSelected = obj < 0
        if (obj >= 0) GroundItemState.selectedItemName = name else MenuBuilder.activeMenuTargetName = name
        ActiveMenuVerb.activeMenuActionVerb = verb
        selectedUid = uid
        selectedSlot = slot
        selectedObj = obj
        GameShell.repaintRequested = true
    }

    private fun clearSelection() {
        InterfaceAnimation.itemSelected = 0
        InterfaceAnimation.targetVerbSelected = false
        GameShell.repaintRequested = true
    }

    private fun walkToEntity(e: PathingEntity?) {
        if (e != null) walkTo(e.pathY[0], e.pathX[0], RoutePathfinder.WALK_ENTITY, e.size, e.size, 0, 0)
    }

    /** Walks next to the loc of scene [uid] (origin tile x = uid bits 0..6, z = bits 7..13). */
    private fun walkToLoc(uid: Int) {
        // uid = id shl 14 or z shl 7 or x. For example, x 5, z 9, id 100 gives 1639557.
        val x = uid and 0x7F
        val z = (uid shr 7) and 0x7F
        val arrangement = World3DHost.world3D?.getArrangement(LocalPlayer.currentLevel, x, z, uid) ?: -1
        // A negative arrangement means no such loc is found there, so the player does not walk.
        if (arrangement < 0) return
        val type = LocType.getLocType((uid shr 14) and 0x7FFF)
        // The angle is in bits 6..7 and the shape in bits 0..4. An odd angle turns the loc a
        // quarter turn, so its sizes swap.
        val angle = (arrangement shr 6) and 3
        val odd = angle and 1 == 1
        walkTo(x, z, RoutePathfinder.WALK_LOC, if (odd) type.sizeY else type.sizeX, if (odd) type.sizeX else type.sizeY, arrangement and 31, angle)
    }

    private fun onTile(e: PathingEntity, x: Int, z: Int): Boolean {
        // size*64 is half the footprint in fine units, so this gives the south-west tile. Size 2
        // at fine 1280 gives 9 and covers tiles 9..10.
        val ex = (e.fineY - e.size * 64) shr 7
        val ez = (e.fineX - e.size * 64) shr 7
        return x >= ex && z >= ez && x < ex + e.size && z < ez + e.size
    }

    private fun walkTo(x: Int, z: Int, type: Int, sizeX: Int, sizeZ: Int, shape: Int, angle: Int) {
        val local = LocalPlayer.localPlayer ?: return
        // The flag moves only when a path is found and sent.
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
        // Without a packet buffer no option runs, not even Cancel or a walk.
        val p = OutboundPacket.outPacket ?: return
        // Only the ground-object options and target kind 2 pack a tile into c.
        val tx = c shr 8
        val tz = c and 0xFF
        when (MenuBuilder.menuActions!![i]) {
            CANCEL -> if (targeting()) clearSelection()
            WALK -> walkTo(a, b, RoutePathfinder.WALK_TILE, 0, 0, 0, 0)
            WIDGET_OP -> {
                // An inventory's option carries the slot, any other component's its child index.
                val comp = ChatEffectCommands.getComponent(b)?.takeIf { it.type == 2 } ?: IfChildLookup.getChildComponent(c, b)
                // Slots hold id + 1, so obj - 1 is the object id, or -1 for none.
                val obj = comp?.invItems?.getOrNull(c) ?: 0
                if (comp?.type == 2 && obj > 0 && MenuBuilder.menuVerbs!![i]?.equalsIgnoreCase(GermanLocalization.useText) == true) {
                    // "Use" on an item selects it instead of sending an option packet.
                    select(b, c, obj - 1, ObjTypeCache.getObjType(obj - 1).name, null)
                    return
                }
                p.writeByte(WIDGET_OPCODES[a])
                p.writeInt(b)
                p.writeShort(c)
                p.writeShort(obj - 1)
            }
            BUTTON -> {
                val comp = IfChildLookup.getChildComponent(c, b)
                when {
                    a == 3 -> InterfaceArray.closeInterfaces()
                    a == 2 && comp?.targetVerb != null -> select(b, c, -1, MenuBuilder.menuTargets!![i], comp.targetVerb)
                    else -> OutboundPacket.sendWidgetAction(c, b)
                }
            }
            SOCIAL -> ChatInput.openPrompt(a)
            OBJ_OP -> {
                walkTo(tx, tz, RoutePathfinder.WALK_TILE, 0, 0, 0, 0)
                p.writeByte(OP_GROUND_OBJ)
                p.writeByte(a + 1)
                p.writeShort(b)
                // Scene x is on the base Y axis, so world coordinates are x + baseY and z + baseZ.
                p.writeShort(tx + WorldBaseCoord.baseY)
                p.writeShort(tz + SceneBaseZ.baseZ)
            }
            OBJ_EXAMINE -> { p.writeByte(OP_EXAMINE_OBJ); p.writeShort(b) }
            NPC_OP -> {
                // Examine (5) sends its packet without walking.
                if (a < 5) walkToEntity(NpcRepository.npcEntities!![b])
                p.writeByte(OP_NPC)
                p.writeByte(a + 1)
                p.writeShort(b)
                p.writeShort(c)
            }
            PLAYER_OP -> {
                val name = PlayerArray.players!![b]?.name
                if (name != null) ClanMemberRankScratch.playerActionByName(a, name)
            }
            LOC_OP -> {
                if (a < 5) walkToLoc(b)
                p.writeByte(OP_LOC)
                p.writeByte(a + 1)
                writeLoc(p, b)
            }
            USE_ON -> {
                when (a) {
                    0 -> walkToEntity(NpcRepository.npcEntities!![b])
                    1 -> walkToLoc(b)
                    2 -> walkTo(tx, tz, RoutePathfinder.WALK_TILE, 0, 0, 0, 0)
                    3 -> walkToEntity(PlayerArray.players!![b])
                }
                // Both tables are indexed by target kind 0..4.
                p.writeByte((if (InterfaceAnimation.itemSelected == 1) USE_ITEM_OPCODES else TARGET_OPCODES)[a])
                p.writeInt(selectedUid)
                p.writeShort(selectedSlot)
                p.writeShort(selectedObj)
                when (a) {
                    1 -> writeLoc(p, b)
                    2 -> { p.writeShort(b); p.writeShort(tx + WorldBaseCoord.baseY); p.writeShort(tz + SceneBaseZ.baseZ) }
                    4 -> { p.writeInt(b); p.writeShort(c); p.writeShort((ChatEffectCommands.getComponent(b)?.invItems?.getOrNull(c) ?: 0) - 1) }
                    else -> p.writeShort(b)
                }
                // Target mode ends after one use.
                clearSelection()
            }
        }
    }

    /** u16 loc id, u16 world x, u16 world z of the loc of scene [uid]. */
    private fun writeLoc(p: Packet, uid: Int) {
        p.writeShort((uid shr 14) and 0x7FFF)
        p.writeShort((uid and 0x7F) + WorldBaseCoord.baseY)
        p.writeShort(((uid shr 7) and 0x7F) + SceneBaseZ.baseZ)
    }

    /** Counts down the overhead chat of players and npcs. */
    private fun ageChat() {
        for (i in 0 until PlayerArray.localPlayerCount) age(PlayerArray.players!![PlayerArray.localPlayerIndices!![i]])
        age(LocalPlayer.localPlayer)
        for (i in 0 until NpcRepository.npcCount) age(NpcRepository.npcEntities!![NpcEntity.npcSlotIndices!![i]])
    }

    private fun age(e: PathingEntity?) {
        if (e == null || e.spokenText == null) return
        // Counts down before comparing, so the text clears on the tick the count reaches 0.
        if (--e.chatCyclesRemaining <= 0) e.spokenText = null
    }

    /** Overhead chat over the players in the game view at (vx, vy). */
    fun drawOverheads(vx: Int, vy: Int) {
        val font = FontProvider.fontBold ?: return
        // i = -1 is the local player, drawn first in its own chat colour.
        for (i in -1 until PlayerArray.localPlayerCount) {
            val e = if (i < 0) LocalPlayer.localPlayer else PlayerArray.players!![PlayerArray.localPlayerIndices!![i]]
            // The local player is skipped if it also appears in the list.
            if (e == null || (i >= 0 && e === LocalPlayer.localPlayer)) continue
            val text = e.spokenText ?: continue
            CameraSmoothing.projectToScreen(e.fineX, e.fineY, e.modelHeight + 20)
            if (CameraSmoothing.projectedScreenX < 0) continue
            val rgb = if (i < 0) CHAT_COLOURS[ChatInput.localChatColour.coerceIn(0, 5)] else 0xFFFF00
            font.drawStringCenter(text, vx + CameraSmoothing.projectedScreenX, vy + CameraSmoothing.projectedScreenY, rgb, 0)
        }
    }

    /**
     * The minimap flag at the walk destination (minimap component drawn at cx, cy): the first
     * mapmarker sprite, standing on the destination where the mapback mask shows the map.
     */
    fun drawFlag(cx: Int, cy: Int) {
        val local = LocalPlayer.localPlayer ?: return
        val flag = SpriteGroupLoader.mapMarkerSprites?.get(0) ?: return
        if (flagX < 0) return
        // 32 fine units per pixel, measured to the tile centre, with z across and x up. A flag one
        // tile east of a player on a tile centre sits 4 px right of centre.
        val fx = MenuBuilder.MINIMAP_CENTRE_X + (flagZ * 128 + 64 - local.fineX) / 32
        val fy = MenuBuilder.MINIMAP_CENTRE_Y - (flagX * 128 + 64 - local.fineY) / 32
        // Drawn above its anchor, so the sprite's bottom rests on the destination.
        if (MenuBuilder.inMinimapMask(fx, fy)) flag.draw(cx + fx, cy + fy - flag.innerHeight)
    }
}
