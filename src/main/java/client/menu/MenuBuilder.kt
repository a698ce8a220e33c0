package client.menu

import client.boot.GameShell
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.chat.ChatEffectCommands
import client.chat.ChatInput
import client.chat.OverheadText
import client.cs.CS1Evaluator
import client.font.FontProvider
import client.font.SoftwareFont
import client.gfx.LineDraw
import client.gfx.Pix32
import client.gfx.PixelRect
import client.gfx.SpriteGroupLoader
import client.gfx.SpriteSetLoader
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.input.MouseInput
import client.login.LoginMessagePool
import client.login.LoginScreen
import client.map.MinimapLevel
import client.map.MinimapRenderer
import client.map.WorldMapUI
import client.map.MinimapCompass
import client.npc.NpcEntity
import client.npc.NpcRepository
import client.obj.ClientInvCache
import client.obj.GroundItemState
import client.player.LocalPlayer
import client.player.PlayerArray
import client.proj.ProjectileState
import client.scene.SceneLoadState
import client.friends.FriendIgnoreStrings
import client.ui.ComponentPointer
import client.ui.IfChildLookup
import client.ui.IfType
import client.ui.InterfaceAnimation
import client.ui.InterfaceArray
import client.ui.InterfaceLoader
import client.worldlist.WorldListState

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The right-click menu state and the in-game frame redraw.
 *
 * Frame layout: every top-level component of InterfaceArray.mainInterfaceId is a redraw slot; its
 * rectangle goes to InterfaceLoader.widgetX / Js5MasterProvider.widgetY (y) /
 * InterfaceLoader.tabWidgetWidths / InterfaceAnimation.tabWidgetHeights, and
 * LoginMessagePool.tabComponentCount is the slot count. A slot is redrawn (the whole interface,
 * clipped to the slot) when IfType.widgetRedrawFlags asks for it, when it shows live content,
 * when the mouse moves over it, or when the menu covers it; it is then flagged in
 * WorldListState.redrawTab so mainredraw blits just that rectangle.
 *
 * Component content types understood by the drawing: [CONTENT_VIEWPORT] the game view (the 3D
 * scene is a stand-in: black, plus the hint arrow and the menu tooltip), [CONTENT_MINIMAP] the
 * minimap image, [CONTENT_CHATBOX] the chat history.
 */
object MenuBuilder {
    const val CONTENT_VIEWPORT = 1
    const val CONTENT_MINIMAP = 2
    const val CONTENT_CHATBOX = 3

    /** The column and row of the minimap component where the mapback mask's map spans are counted from. */
    const val MINIMAP_LEFT = 25
    const val MINIMAP_TOP = 5

    /** The point of the minimap component over which the local player stands: the middle of the mask's 147x151 map area. */
    const val MINIMAP_CENTRE_X = MINIMAP_LEFT + 73
    const val MINIMAP_CENTRE_Y = MINIMAP_TOP + 75

    /** Internal key code of shift in FriendIgnoreStrings.keyDown. */
    private const val KEY_SHIFT = 81

    /** Number of entries in PlayerArray.pendingUpdateSlots flagged for update masks. */
    @JvmField
    var pendingUpdateSlotCount: Int = 0

    /** Target name of the pending target-mode verb (ActiveMenuVerb.activeMenuActionVerb). */
    @JvmField
    var activeMenuTargetName: JagString? = null

    @JvmField
    var menuVerbs: Array<JagString?>? = arrayOfNulls(SpriteGroupLoader.MAX_MENU_OPTIONS)

    @JvmField
    var menuTargets: Array<JagString?>? = arrayOfNulls(SpriteGroupLoader.MAX_MENU_OPTIONS)

    @JvmField
    var menuActions: IntArray? = IntArray(SpriteGroupLoader.MAX_MENU_OPTIONS)

    @JvmField
    var menuParamA: IntArray? = IntArray(SpriteGroupLoader.MAX_MENU_OPTIONS)

    @JvmField
    var menuParamB: IntArray? = IntArray(SpriteGroupLoader.MAX_MENU_OPTIONS)

    @JvmField
    var menuParamC: IntArray? = IntArray(SpriteGroupLoader.MAX_MENU_OPTIONS)

    /** True while the right-click menu is shown at [menuX], [menuY]. */
    @JvmField
    var menuVisible: Boolean = false

    @JvmField
    var menuX: Int = 0

    @JvmField
    var menuY: Int = 0

    @JvmField
    var menuWidth: Int = 0

    @JvmField
    var menuHeight: Int = 0

    private val DROP_VERB = JagString.literal("Drop")
    private val CHOOSE_OPTION = JagString.literal("Choose Option")
    private val COLON_SPACE = JagString.literal(": ")

    /**
     * -2 is neither a valid interface id nor -1, so the first in-game frame is always drawn whole.
     */
    private var lastMainInterface = -2
    private var lastMouseX = -1
    private var lastMouseY = -1
    private var lastMenuVisible = false
    private val lastMenuRect = IntArray(4)
    /**
     * At most 100 slots. Further top-level components get no slot of their own (see the loop
     * below).
     */
    private val liveSlot = BooleanArray(100)
    private val slotComponents = arrayOfNulls<IfType>(100)
    private val spriteCache = HashMap<Int, Pix32?>()
    private val savedClip = IntArray(4)
    private var currentSlot = 0

    /** Verb plus (when set) a space and the target: the text of option [index]. */
    fun getMenuOptionText(index: Int): JagString {
        // A missing verb reads as empty, so this also works after destroy.
        val verb = menuVerbs?.getOrNull(index) ?: JagString.literal("")
        val target = menuTargets?.getOrNull(index)
        return if (target == null || target.length == 0) {
            verb
        } else {
            JagStringConcat.concatStrings(verb, JagString.literal(" "), target)
        }
    }

    /** Appends an option; the last one added is the default (left-click) option. */
    fun addMenuOption(verb: JagString?, target: JagString?, action: Int, a: Int, b: Int, c: Int) {
        val n = SceneLoadState.menuOptionCount
        // When the list is full, further options are dropped silently.
        if (n >= SpriteGroupLoader.MAX_MENU_OPTIONS) return
        menuVerbs!![n] = verb
        menuTargets!![n] = target
        menuActions!![n] = action
        menuParamA!![n] = a
        menuParamB!![n] = b
        menuParamC!![n] = c
        SceneLoadState.menuOptionCount = n + 1
    }

    /**
     * While shift is held, a "Drop" option becomes the default (last) option, so a left click
     * drops the item.
     */
    fun applyShiftDropOverride() {
        val keys = FriendIgnoreStrings.keyDown ?: return
        if (!keys[KEY_SHIFT]) return
        val n = SceneLoadState.menuOptionCount
        val verbs = menuVerbs ?: return
        // Walks back from the option just before the default, so the Drop nearest the end wins;
        // with fewer than two options nothing is swapped.
        for (i in n - 2 downTo 0) {
            if (verbs[i]?.equalsIgnoreCase(DROP_VERB) == true) {
                swapOptions(i, n - 1)
                return
            }
        }
    }

    /**
     * All six parallel arrays are swapped together, so an option's text and action stay paired.
     */
    private fun swapOptions(i: Int, j: Int) {
        fun <T> swap(a: Array<T>, x: Int, y: Int) { val t = a[x]; a[x] = a[y]; a[y] = t }
        fun swap(a: IntArray, x: Int, y: Int) { val t = a[x]; a[x] = a[y]; a[y] = t }
        swap(menuVerbs!!, i, j)
        swap(menuTargets!!, i, j)
        swap(menuActions!!, i, j)
        swap(menuParamA!!, i, j)
        swap(menuParamB!!, i, j)
        swap(menuParamC!!, i, j)
    }

    /** Opens the menu at the mouse position, sized to its options and kept on the screen. */
    fun openMenu(mouseX: Int, mouseY: Int) {
        val font = FontProvider.fontBold ?: return
        val n = SceneLoadState.menuOptionCount
        var width = font.getStringWidth(CHOOSE_OPTION)
        for (i in 0 until n) {
            val w = font.getStringWidth(getMenuOptionText(i))
            if (w > width) width = w
        }
        // 4 px of margin on each side. Height: a 16 px title row and borders, plus 15 px per
        // option. For example, 3 options give 3 * 15 + 21 = 66 px.
        width += 8
        val height = n * 15 + 21
        var x = mouseX - width / 2
        var y = mouseY
        // A target size of 0 (nothing bound yet) falls back to the shell's fixed size.
        val screenW = if (PixelRect.targetWidth > 0) PixelRect.targetWidth else GameShell.WIDTH
        val screenH = if (PixelRect.targetHeight > 0) PixelRect.targetHeight else GameShell.HEIGHT
        // Right and bottom are clamped before left and top, so a menu larger than the screen is
        // pinned at 0.
        if (x + width > screenW) x = screenW - width
        if (x < 0) x = 0
        if (y + height > screenH) y = screenH - height
        if (y < 0) y = 0
        menuX = x
        menuY = y
        menuWidth = width
        menuHeight = height
        menuVisible = true
    }

    /**
     * Runs every tick: keeps the disk worker alive (when cache writes or reads are queued but the
     * worker thread has idled out, it is started again).
     */
    fun processDiskLoadQueue() {
        // Any other game state draws over the frame, so the next in-game frame is drawn whole.
        if (GameShell.gameState != 30) lastMainInterface = -2
        val list = ProjectileState.diskRequestQueue ?: return
        // The queue's head is read while holding the list's monitor.
        val pending = synchronized(list) { list.head() != null }
        // The worker is started only once js5IdleCountdown has reached 0, so a running worker is
        // not started twice.
        if (pending && Js5NetSystem.js5IdleCountdown == 0 && GameShell.signLinkInstance != null && SpriteGroupLoader.js5Lock != null) {
            Js5MasterProvider.startJs5ProviderThread()
        }
    }

    /** Per-tick in-game input (state 30, after the packets are read): chat keys, menu, walking. */
    fun processGameInput() = GameInput.process()

    /** Draws the in-game frame (game state 30). See the class comment for the slot scheme. */
    fun processTopLevelInterface() {
        GameShell.drawArea?.bind()
        if (PixelRect.pixels == null) return
        MinimapRenderer.lastWidgetTick++
        val screenW = PixelRect.targetWidth
        val screenH = PixelRect.targetHeight
        val mainId = InterfaceArray.mainInterfaceId
        val components = if (mainId >= 0 && InterfaceLoader.loadInterface(mainId)) InterfaceArray.interfaces!![mainId] else null
        if (components == null) {
            PixelRect.resetClip()
            PixelRect.clear()
            LoginMessagePool.tabComponentCount = 0
            lastMainInterface = mainId
            // The blank frame is presented whole.
            GameShell.repaintRequested = true
            return
        }

        var slots = 0
        for (c in components) {
            // Only top-level components (layer -1) become slots, and at most 100 of them.
            if (c == null || c.layer != -1 || slots >= 100) continue
            InterfaceLoader.widgetX!![slots] = c.x
            Js5MasterProvider.widgetY!![slots] = c.y
            InterfaceLoader.tabWidgetWidths!![slots] = c.width
            InterfaceAnimation.tabWidgetHeights!![slots] = c.height
            liveSlot[slots] = hasLiveContent(components, c)
            c.drawSlot = slots
            slotComponents[slots] = c
            slots++
        }
        LoginMessagePool.tabComponentCount = slots
        for (i in 0 until slots) {
            // Every shown component counts as drawn this frame (its slot's pixels stay valid), so
            // Js5NetSystem.invalidateComponent can flag its slot.
            stamp(components, slotComponents[i]!!, i, 0)
        }

        // The whole frame is drawn when the main interface changed or a repaint was requested.
        // Otherwise only dirty slots are drawn.
        val full = mainId != lastMainInterface || GameShell.repaintRequested
        lastMainInterface = mainId
        if (full) {
            PixelRect.resetClip()
            PixelRect.clear()
            // Cleared before the draw, so a component that asks to be drawn again keeps its flag.
            for (i in 0 until slots) IfType.widgetRedrawFlags!![i] = false
            ChatEffectCommands.renderInterfaceComponents(mainId, 0, 0, screenW, screenH, 0, 0)
            // The menu is drawn last so it lies on top of every component.
            drawMenu()
            GameShell.repaintRequested = true
        } else {
            val mx = MouseInput.cursorX
            val my = MouseInput.cursorY
            val mouseMoved = mx != lastMouseX || my != lastMouseY
            if (menuVisible || lastMenuVisible) {
                // The slots under the menu, and under where it was, are drawn again.
                MinimapLevel.invalidateInterfaceRegion(menuX, menuY, menuWidth, menuHeight)
                MinimapLevel.invalidateInterfaceRegion(lastMenuRect[0], lastMenuRect[1], lastMenuRect[2], lastMenuRect[3])
            }
            for (i in 0 until slots) {
                var dirty = IfType.widgetRedrawFlags!![i] || liveSlot[i]
                // Both the slot under the new cursor position and the one under the old position
                // are redrawn, so hover states turn on and off.
                if (!dirty && mouseMoved && (inSlot(i, mx, my) || inSlot(i, lastMouseX, lastMouseY))) dirty = true
                if (!dirty) continue
                val x = InterfaceLoader.widgetX!![i]
                val y = Js5MasterProvider.widgetY!![i]
                val w = InterfaceLoader.tabWidgetWidths!![i]
                val h = InterfaceAnimation.tabWidgetHeights!![i]
                // As in the full draw, the flag is cleared before rendering, so a component can
                // flag itself again while it draws.
                IfType.widgetRedrawFlags!![i] = false
                PixelRect.setClip(x, y, x + w, y + h)
                // The full draw clears to black, so a redrawn slot starts from the same
                // background.
                PixelRect.fillRect(x, y, w, h, 0)
                ChatEffectCommands.renderInterfaceComponents(mainId, x, y, w, h, x, y)
                // The menu is drawn clipped to this slot, over the slot's components. The menu is
                // thus rebuilt piece by piece in each slot it covers.
                PixelRect.setClip(x, y, x + w, y + h)
                drawMenu()
                WorldListState.redrawTab!![i] = true
            }
            PixelRect.resetClip()
        }
        // Kept for the next frame's mouse-moved and menu-moved tests.
        lastMouseX = MouseInput.cursorX
        lastMouseY = MouseInput.cursorY
        lastMenuVisible = menuVisible
        lastMenuRect[0] = menuX
        lastMenuRect[1] = menuY
        lastMenuRect[2] = menuWidth
        lastMenuRect[3] = menuHeight
    }

    private fun stamp(components: Array<IfType?>, c: IfType, slot: Int, depth: Int) {
        // The depth cap stops runaway recursion if layer links or sub-interface pointers form a
        // cycle.
        if (depth > 32) return
        c.drawSlot = slot
        c.lastDrawCycle = MinimapRenderer.lastWidgetTick
        // Only layers (type 0) have children, and the children of a hidden layer are not stamped.
        if (c.type != 0 || c.hidden) return
        for (child in components) {
            // child !== c skips a component whose layer is its own uid.
            if (child != null && child.layer == c.uid && child !== c && !child.hidden) stamp(components, child, slot, depth + 1)
        }
        val created = c.children
        if (created != null) {
            for (child in created) {
                if (child != null && !child.hidden) stamp(created, child, slot, depth + 1)
            }
        }
        val pointer = IfChildLookup.componentPointerTable[c.uid.toLong()] as ComponentPointer?
        val sub = if (pointer != null && pointer.interfaceId >= 0) InterfaceArray.interfaces?.getOrNull(pointer.interfaceId) else null
        if (sub != null) {
            for (child in sub) {
                if (child != null && child.layer == -1 && !child.hidden) stamp(sub, child, slot, depth + 1)
            }
        }
    }

    private fun inSlot(i: Int, x: Int, y: Int): Boolean {
        val sx = InterfaceLoader.widgetX!![i]
        val sy = Js5MasterProvider.widgetY!![i]
        return x >= sx && y >= sy && x < sx + InterfaceLoader.tabWidgetWidths!![i] && y < sy + InterfaceAnimation.tabWidgetHeights!![i]
    }

    /** True when [c] or a component inside it shows content that changes every frame. */
    private fun hasLiveContent(components: Array<IfType?>, c: IfType): Boolean {
        if (c.contentType == CONTENT_VIEWPORT || c.contentType == CONTENT_MINIMAP || c.contentType == CONTENT_CHATBOX) return true
        if (c.type != 0) return false
        for (child in components) {
            if (child != null && child.layer == c.uid && child !== c && hasLiveContent(components, child)) return true
        }
        val created = c.children ?: return false
        for (child in created) {
            if (child != null && hasLiveContent(components, child)) return true
        }
        return false
    }

    /**
     * Draws the components of [layer] (-1 = the top level) from [components]: the view
     * ([x], [y], [width], [height]) clips them, and they are placed at x - scrollX + component.x,
     * y - scrollY + component.y. The parameter order is that of
     * IncomingPacketDispatcher.drawInterface, which forwards here.
     */
    @JvmStatic
    fun drawInterface(components: Array<IfType?>, scrollY: Int, x: Int, y: Int, scrollX: Int, height: Int, width: Int, layer: Int) {
        if (PixelRect.pixels == null) return
        PixelRect.saveClip(savedClip)
        // savedClip is shared and is overwritten by the nested drawInterface and drawMinimap calls
        // made while drawing, so the clip is restored from this private copy instead.
        val clip = savedClip.copyOf()
        // The view is intersected with the clip already set, so a nested layer never draws outside
        // its parent's view.
        PixelRect.setClip(maxOf(clip[0], x), maxOf(clip[1], y), minOf(clip[2], x + width), minOf(clip[3], y + height))
        try {
            for (c in components) {
                if (c == null || c.layer != layer || c.hidden) continue
                drawComponent(components, c, x - scrollX + c.x, y - scrollY + c.y)
            }
        } finally {
            PixelRect.restoreClip(clip)
        }
    }

    private fun drawComponent(components: Array<IfType?>, c: IfType, cx: Int, cy: Int) {
        // The uid's upper 16 bits are the interface id. A top-level component of the main
        // interface starts a slot, and everything drawn inside it, including sub-interfaces, takes
        // that slot.
        if (c.layer == -1 && c.uid shr 16 == InterfaceArray.mainInterfaceId) {
            currentSlot = c.drawSlot
        } else {
            c.drawSlot = currentSlot
        }
        c.lastDrawCycle = MinimapRenderer.lastWidgetTick
        // Components outside the clip are still stamped with the slot and cycle above, so
        // invalidation keeps working for them.
        if (cx >= PixelRect.clipRight || cy >= PixelRect.clipBottom || cx + c.width <= PixelRect.clipLeft || cy + c.height <= PixelRect.clipTop) {
            return
        }
        val hovered = MouseInput.cursorX >= cx && MouseInput.cursorY >= cy && MouseInput.cursorX < cx + c.width && MouseInput.cursorY < cy + c.height
        val active = hovered || (c.condOps != null && CS1Evaluator.evaluateWidgetConditions(c))
        when (c.contentType) {
            CONTENT_VIEWPORT -> {
                PixelRect.fillRect(cx, cy, c.width, c.height, 0)
                MenuTargetArrow.drawHintArrow(cx, cy)
                GameInput.drawOverheads(cx, cy)
                if (!menuVisible && FontProvider.fontPlain12 != null) Js5MasterProvider.drawTooltip(cy, cx)
                return
            }
            CONTENT_MINIMAP -> {
                drawMinimap(c, cx, cy)
                return
            }
            CONTENT_CHATBOX -> {
                drawChat(c, cx, cy)
                return
            }
        }
        when (c.type) {
            0 -> {
                // Static children are drawn first, then the children created at run time, both in
                // this layer's scrolled view.
                drawInterface(components, c.scrollY, cx, cy, c.scrollX, c.height, c.width, c.uid)
                val created = c.children
                if (created != null) drawInterface(created, c.scrollY, cx, cy, c.scrollX, c.height, c.width, c.uid)
                // A sub-interface opened into this layer (keyed by the layer's uid).
                val pointer = IfChildLookup.componentPointerTable[c.uid.toLong()] as ComponentPointer?
                if (pointer != null) {
                    ChatEffectCommands.renderInterfaceComponents(pointer.interfaceId, cx, cy, c.width, c.height, c.scrollX, c.scrollY)
                }
                // A scrollbar appears only when the content is taller than the layer and there is
                // room for the 16 px bar.
                if (c.scrollHeight > c.height && c.width >= 16 && c.height > 32) {
                    LineDraw.drawScrollbar(c.scrollY, cy, cx + c.width - 16, c.scrollHeight, c.height)
                }
            }
            2 -> drawInventory(c, cx, cy)
            3 -> {
                val rgb = if (active && c.overColour != -1) c.overColour else c.colour
                if (c.filled) {
                    if (c.transparency == 0) {
                        PixelRect.fillRect(cx, cy, c.width, c.height, rgb)
                    } else {
                        // Alpha is 256 minus transparency. For example, transparency 64 draws at
                        // 192/256.
                        PixelRect.fillRectAlpha(cx, cy, c.width, c.height, rgb, 256 - c.transparency)
                    }
                } else {
                    PixelRect.drawRect(cx, cy, c.width, c.height, rgb)
                }
            }
            4 -> {
                val font = fontFor(c.fontId) ?: return
                val text = (if (active && c.overText != null) c.overText else c.text) ?: return
                val rgb = if (active && c.overColour != -1) c.overColour else c.colour
                val shadow = if (c.shadowed) 0 else -1
                val lines = font.getLineCount(text)
                // Text is centred vertically in the component.
                val baseY = cy + (c.height - lines * font.lineHeight) / 2 + font.ascent
                when (c.textAlign) {
                    1 -> font.drawStringCenter(text, cx + c.width / 2, baseY, rgb, shadow)
                    2 -> font.drawStringRight(text, cx + c.width, baseY, rgb, shadow)
                    else -> font.drawStringColored(text, cx, baseY, rgb, shadow)
                }
            }
            5 -> {
                val id = if (active && c.overSpriteId != -1) c.overSpriteId else c.spriteId
                sprite(id)?.draw(cx, cy)
            }
            // Type 6 (model) belongs to the 3D renderer stand-in and draws nothing.
        }
    }

    /**
     * Copies inventory [IfType.invId] of ClientInvCache into the slots of inventory component [c]
     * (object id + 1, 0 = empty); components without an inventory id keep their slots.
     */
    fun syncInventory(c: IfType) {
        val items = c.invItems ?: return
        val counts = c.invItemCounts ?: return
        if (c.invId < 0) return
        val inv = ClientInvCache.invCache?.get(c.invId) as ClientInvCache?
        for (i in items.indices) {
            val id = ClientInvCache.getInvItemId(i, c.invId)
            // An id of -1 (empty slot) becomes 0.
            items[i] = id + 1
            counts[i] = if (id < 0) 0 else inv!!.itemCounts[i]
        }
    }

    /** The item sprites (outlined, shadowed, with the stack count); the selected item gets a white outline. */
    private fun drawInventory(c: IfType, cx: Int, cy: Int) {
        syncInventory(c)
        val items = c.invItems ?: return
        val counts = c.invItemCounts ?: return
        var slot = 0
        // For an inventory, width and height count slots, not pixels. Each slot is 32 px plus
        // padding; for example, column 2 with padding 10 starts at cx + 84.
        for (row in 0 until c.height) {
            for (col in 0 until c.width) {
                // Drawing stops once every slot is drawn, even partway through a row.
                if (slot >= items.size) return
                val obj = items[slot]
                if (obj > 0) {
                    val sx = cx + col * (32 + c.invPaddingX)
                    val sy = cy + row * (32 + c.invPaddingY)
                    val selected = InterfaceAnimation.itemSelected == 1 && c.uid == GameInput.selectedUid && slot == GameInput.selectedSlot
                    val sprite = LoginMessagePool.getItemSprite(if (selected) 2 else 1, obj - 1, false, 0x302020, counts[slot])
                    // Until the obj's model has loaded there is no sprite: the component is drawn again next frame.
                    if (sprite == null) Js5NetSystem.invalidateComponent(c) else sprite.draw(sx, sy)
                }
                slot++
            }
        }
    }

    /**
     * The minimap image (4 px per tile, see MinimapRenderer.renderMinimap) centred on the local
     * player, who is marked by a white dot, with its dots, the compass and the flag. The map and
     * its dots show only in the row spans of the mapback mask (FriendIgnoreStrings.computeMinimapMaskBounds),
     * and the compass only in the spans of the mask's corner.
     */
    private fun drawMinimap(c: IfType, cx: Int, cy: Int) {
        PixelRect.fillRect(cx, cy, c.width, c.height, 0)
        val image = WorldMapUI.mapImage ?: return
        val starts = MinimapRenderer.minimapRowStartOffsets ?: return
        val player = LocalPlayer.localPlayer
        // There are 32 fine units to a minimap pixel (4 px to a 128-unit tile). For example, fineX
        // 6400 gives column 200. With no local player the image is centred.
        val col = if (player != null) player.fineX shr 5 else image.width / 2
        // Image rows run opposite to fineY, so the row is counted back from the image's height.
        val row = if (player != null) image.height - (player.fineY shr 5) else image.height / 2
        PixelRect.saveClip(savedClip)
        val clip = savedClip.copyOf()
        PixelRect.setClip(maxOf(clip[0], cx), maxOf(clip[1], cy), minOf(clip[2], cx + c.width), minOf(clip[3], cy + c.height))
        // left and top place the player's pixel at MINIMAP_CENTRE (98, 80 in the component). top
        // is the image's bottom edge, which is why the image's top is passed as top -
        // image.height.
        val left = cx + MINIMAP_CENTRE_X - col
        val top = cy + MINIMAP_CENTRE_Y - row + image.height
        drawSpans(image, left, top - image.height, cx + MINIMAP_LEFT, cy + MINIMAP_TOP, starts, ProjectileState.minimapRowWidths!!)
        // Dots for the ground items, npcs and other players (fine units, 32 to a minimap pixel).
        val piles = GroundItemState.groundItems?.get(LocalPlayer.currentLevel)
        if (piles != null) {
            for (x in piles.indices) for (z in piles[x].indices) {
                // (t * 128 + 64) shr 5 is the tile's centre pixel, t * 4 + 2.
                if (piles[x][z]?.head() != null) drawDot(cx, cy, left + ((z * 128 + 64) shr 5), top - ((x * 128 + 64) shr 5), 0xFF0000)
            }
        }
        for (i in 0 until NpcRepository.npcCount) {
            val npc = NpcRepository.npcEntities!![NpcEntity.npcSlotIndices!![i]] ?: continue
            drawDot(cx, cy, left + (npc.fineX shr 5), top - (npc.fineY shr 5), 0xFFFF00)
        }
        for (other in PlayerArray.players!!) {
            if (other != null && other !== player) drawDot(cx, cy, left + (other.fineX shr 5), top - (other.fineY shr 5), 0xFFFFFF)
        }
        val compass = MinimapCompass.compassSprites?.firstOrNull()
        if (compass != null) drawSpans(compass, cx, cy, cx, cy, MinimapRenderer.compassRowStartOffsets!!, Js5NetSystem.compassRowWidths!!)
        GameInput.drawFlag(cx, cy)
        PixelRect.restoreClip(clip)
        // Drawn after the clip is restored, so the player's dot is limited only by the caller's
        // clip, not the mask.
        PixelRect.fillRect(cx + MINIMAP_CENTRE_X - 1, cy + MINIMAP_CENTRE_Y - 1, 3, 3, 0xFFFFFF)
    }

    /** True when point ([x], [y]) of the minimap component lies in a row span of the mapback mask. */
    fun inMinimapMask(x: Int, y: Int): Boolean {
        val starts = MinimapRenderer.minimapRowStartOffsets ?: return false
        val r = y - MINIMAP_TOP
        // Rows outside the mask table never show the map.
        if (r !in starts.indices) return false
        val start = MINIMAP_LEFT + starts[r]
        return x >= start && x < start + ProjectileState.minimapRowWidths!![r]
    }

    /** A dot centred on screen point ([x], [y]), where the mask of the minimap at ([cx], [cy]) shows the map. */
    private fun drawDot(cx: Int, cy: Int, x: Int, y: Int, rgb: Int) {
        // Only the dot's centre is tested, so a dot on the edge of a span can overhang it by a
        // pixel.
        if (inMinimapMask(x - cx, y - cy)) PixelRect.fillRect(x - 1, y - 1, 3, 3, rgb)
    }

    /** Draws [sprite] at ([x], [y]) only over the spans: row [top] + r from [left] + starts[r], widths[r] pixels wide. */
    private fun drawSpans(sprite: Pix32, x: Int, y: Int, left: Int, top: Int, starts: IntArray, widths: IntArray) {
        PixelRect.saveClip(savedClip)
        val clip = savedClip.copyOf()
        // The sprite is drawn once per mask row, each time clipped to that row's span. Rows of
        // zero width are skipped.
        for (r in starts.indices) {
            if (widths[r] <= 0) continue
            val x0 = left + starts[r]
            PixelRect.setClip(maxOf(clip[0], x0), maxOf(clip[1], top + r), minOf(clip[2], x0 + widths[r]), minOf(clip[3], top + r + 1))
            sprite.draw(x, y)
        }
        PixelRect.restoreClip(clip)
    }

    private fun drawChat(c: IfType, cx: Int, cy: Int) {
        val font = fontFor(c.fontId) ?: FontProvider.fontPlain12 ?: return
        val messages = OverheadText.chatMessages ?: return
        val senders = OverheadText.chatSenderNames ?: return
        // The input line sits 4 px above the bottom edge. Messages go upward from index 0 and stop
        // before a baseline would rise above the top.
        var baseY = cy + c.height - 4
        font.drawStringColored(ChatInput.inputLine(), cx + 4, baseY, c.colour, -1)
        baseY -= font.lineHeight
        for (i in messages.indices) {
            val message = messages[i] ?: continue
            if (baseY < cy + font.ascent) break
            val sender = senders[i]
            val line = if (sender == null || sender.length == 0) message else JagStringConcat.concatStrings(sender, COLON_SPACE, message)
            font.drawStringColored(line, cx + 4, baseY, c.colour, -1)
            baseY -= font.lineHeight
        }
    }

    private fun drawMenu() {
        if (!menuVisible) return
        val font = FontProvider.fontBold ?: return
        val x = menuX
        val y = menuY
        val w = menuWidth
        val h = menuHeight
        PixelRect.fillRect(x, y, w, h, 0x5D5447)
        PixelRect.fillRect(x + 1, y + 1, w - 2, 16, 0)
        PixelRect.drawRect(x + 1, y + 18, w - 2, h - 19, 0)
        font.drawStringColored(CHOOSE_OPTION, x + 3, y + 14, 0x5D5447, -1)
        val n = SceneLoadState.menuOptionCount
        val mx = MouseInput.cursorX
        val my = MouseInput.cursorY
        for (i in 0 until n) {
            // The default (last) option is listed first.
            val rowY = y + 31 + (n - 1 - i) * 15
            // The hover band runs from 13 px above the baseline to 3 px below it, exclusive.
            val rgb = if (mx > x && mx < x + w && my > rowY - 13 && my < rowY + 3) 0xFFFF00 else 0xFFFFFF
            font.drawStringColored(getMenuOptionText(i), x + 3, rowY, rgb, 0)
        }
    }

    private fun fontFor(fontId: Int): SoftwareFont? = when (fontId) {
        // Font 0 falls back to the plain font until the title font exists.
        0 -> LoginScreen.titleFont ?: FontProvider.fontPlain12
        2 -> FontProvider.fontBold
        -1 -> null
        else -> FontProvider.fontPlain12
    }

    /** First frame of sprite group [id] of the sprite archive, cached (null when not loadable). */
    private fun sprite(id: Int): Pix32? {
        if (id < 0) return null
        // containsKey also matches a cached null, so a group that failed to load is not tried
        // again. A group that is not ready yet is not cached and is asked for again next time.
        if (spriteCache.containsKey(id)) return spriteCache[id]
        val index = MinimapRenderer.js5MediaProvider ?: return null
        if (!index.isGroupReady(id)) return null
        val s = SpriteSetLoader.loadSprite(0, index, id)
        spriteCache[id] = s
        return s
    }

    /**
     * Afterwards the menu arrays are null, and getMenuOptionText, applyShiftDropOverride and the
     * redraw tolerate that.
     */
    fun destroy() {
        activeMenuTargetName = null
        menuVerbs = null
        menuTargets = null
        menuActions = null
        menuParamA = null
        menuParamB = null
        menuParamC = null
        spriteCache.clear()
    }
}
