package client.boot

import client.audio.PositionedSound
import client.cache.Js5NetSystem
import client.camera.CameraPitchState
import client.camera.CameraTarget
import client.camera.CameraYawState
import client.chat.OverheadText
import client.entity.EntityMovement
import client.friends.FriendIgnoreStrings
import client.gfx.Pix3D
import client.gfx.PixMap
import client.input.JavaKeyboardProvider
import client.input.MouseInput
import client.loc.LocSpawned
import client.login.LoginMessageLines
import client.login.LoginMessagePool
import client.login.LoginScreen
import client.map.MinimapLevel
import client.menu.MenuBuilder
import client.net.ClientStream
import client.net.GameStreamConnection
import client.net.IncomingPacket
import client.net.IncomingPacketDispatcher
import client.net.OutboundPacket
import client.net.OutgoingPacket
import client.npc.NpcRepository
import client.player.LocalPlayer
import client.player.PlayerArray
import client.player.PlayerEntity
import client.proj.ProjectileState
import client.proj.SpotAnimEntityList
import client.scene.SceneLoadState
import client.scene.SceneTileHeights3D
import client.scene.TileRenderState
import client.util.FrameTickLimit
import client.util.JagException
import client.util.MillisTimer
import client.util.QolState
import client.world3d.World3DHost
import java.applet.Applet
import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import java.awt.Container
import java.awt.Dimension
import java.awt.Font
import java.awt.Frame
import java.awt.Graphics
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.IOException

/**
 * The shell that starts the client, standalone in its own window or as an applet: it opens the
 * canvas and the sign link, calls [loadApplication] once, then [mainloop] at a fixed tick rate and
 * [mainredraw] each frame until it is stopped, and last [releaseResources] and [unloadModules].
 */
abstract class GameShell : Applet(), Runnable {

    /**
     * Set on the window's event thread and read by the main loop, so it is volatile.
     */
    @Volatile private var stopRequested = false

    private var errorDocument: String? = null

    private var standalone = false

    abstract fun mainloop()

    abstract fun mainredraw()

    abstract fun loadApplication()

    abstract fun releaseResources()

    abstract fun unloadModules()

    /** Replaces the canvas in the window (or the applet) and rebuilds [drawArea] for it. */
    fun createCanvas() {
        // The standalone window when there is one, otherwise the applet itself.
        val container: Container = frame ?: this
        // The old canvas is removed first, so re-creating does not stack canvases.
        canvas?.let { container.remove(it) }
        val canvas = object : Canvas() {
            // AWT paint calls only flag a repaint; drawing is done from the main thread.
            override fun paint(g: Graphics?) {
                repaintRequested = true
            }

            override fun update(g: Graphics?) {
                repaintRequested = true
            }
        }
        canvas.preferredSize = Dimension(WIDTH, HEIGHT)
        canvas.size = Dimension(WIDTH, HEIGHT)
        canvas.background = Color.BLACK
        // Tab and shift-tab reach the key listeners instead of moving focus.
        canvas.focusTraversalKeysEnabled = false
        container.add(canvas, BorderLayout.CENTER)
        // pack sizes the window to fit the canvas's preferred 765x503.
        frame?.pack()
        container.validate()
        canvas.isVisible = true
        canvas.requestFocus()
        GameShell.canvas = canvas
        // The draw area is rebuilt because it is tied to this canvas.
        drawArea = Js5NetSystem.createPixMap(WIDTH, HEIGHT, canvas)
        java15PaintHack = false
        repaintRequested = true
    }

    /** The applet's page must come from a host under the domain the code names. */
    fun isAuthorizedHost(): Boolean {
        // With no code base, or no domain string, the host is not authorized.
        val host = codeBase?.host ?: return false
        val domain = LoginMessageLines.LOGIN_RUNESCAPE_COM ?: return false
        // This is a case-insensitive suffix match on the host name.
        return host.endsWith(domain.toString(), ignoreCase = true)
    }

    /** The applet start: the canvas goes into the applet itself. */
    fun runApplet(cacheId: Int) {
        layout = BorderLayout()
        start(cacheId)
    }

    /** The standalone start: the canvas goes into a window of its own, which closes the client. */
    fun initApplication(title: String, cacheId: Int) {
        val frame = Frame(title)
        frame.layout = BorderLayout()
        frame.isResizable = false
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                stopRequested = true
            }
        })
        GameShell.frame = frame
        standalone = true
        frame.isVisible = true
        start(cacheId)
    }

    private fun start(cacheId: Int) {
        // The sign link is created before the canvas and the thread, so loadApplication finds it
        // set.
        signLinkInstance = SignLink(cacheId)
        createCanvas()
        // The game runs on its own thread named "main"; this call returns at once.
        Thread(this, "main").start()
    }

    /** Shows the named error on the canvas and the console; the caller then moves to state 1000. */
    fun showErrorDocument(name: String) {
        // Only the first error is printed; a later one replaces the shown name without printing.
        if (errorDocument == null) {
            System.err.println("Error: $name - " + (ERROR_TEXT[name] ?: name))
        }
        errorDocument = name
        repaintRequested = true
    }

    override fun run() {
        try {
            loadApplication()
            // The tick schedule starts from now, so the time spent loading is not run as missed
            // ticks.
            FrameTickLimit.nextTickTime = MillisTimer.currentTimeMillis()
            while (!stopRequested) {
                var ticks = 0
                // At most 10 ticks run per frame, so a stall cannot starve the redraw.
                while (MillisTimer.currentTimeMillis() >= FrameTickLimit.nextTickTime && ticks < MAX_TICKS_PER_FRAME) {
                    mainloop()
                    // The schedule advances by fixed steps, so ticks keep their average rate when
                    // one runs late.
                    FrameTickLimit.nextTickTime += FrameTickLimit.tickMillis
                    FrameTickLimit.tickCount++
                    ticks++
                }
                if (MillisTimer.currentTimeMillis() >= FrameTickLimit.nextTickTime) {
                    // Too far behind: drop the missed ticks rather than run them all at once.
                    FrameTickLimit.nextTickTime = MillisTimer.currentTimeMillis()
                }
                mainredraw()
                drawOverlays()
                val wait = FrameTickLimit.nextTickTime - MillisTimer.currentTimeMillis()
                // Sleeps until the next tick is due, but at least minSleepMillis, even when
                // behind.
                Thread.sleep(wait.coerceAtLeast(FrameTickLimit.minSleepMillis))
            }
        } catch (e: Exception) {
            // Any exception ends the loop, and the teardown below still runs.
            JagException.report(e, null)
        }
        releaseResources()
        unloadModules()
        signLinkInstance?.stop()
        if (standalone) {
            // Only the standalone window exits the JVM; an applet run just returns.
            System.exit(0)
        }
    }

    private fun drawOverlays() {
        // With no sample ring, both the FPS count and the overlays are off.
        val times = fpsSampleTimes ?: return
        val now = System.nanoTime()
        // The slot about to be overwritten holds the time from 32 frames ago.
        val oldest = times[fpsSampleIndex]
        times[fpsSampleIndex] = now
        fpsSampleIndex = (fpsSampleIndex + 1) % times.size
        if (oldest != 0L) {
            // For example, 32 frames over 0.64 s gives 50 fps. The minimum of 1 ns prevents a
            // division by zero.
            FrameTickLimit.fps = (times.size * 1_000_000_000L / (now - oldest).coerceAtLeast(1L)).toInt()
        }
        val canvas = GameShell.canvas ?: return
        val error = errorDocument
        if (!fpsOverlay && error == null) {
            return
        }
        val g = canvas.graphics ?: return
        try {
            // This is drawn on the canvas after mainredraw, so it lies over the frame.
            if (error != null) {
                g.color = Color.BLACK
                g.fillRect(0, 0, WIDTH, HEIGHT)
                g.color = Color.WHITE
                g.font = Font(Font.SANS_SERIF, Font.BOLD, 16)
                g.drawString("Error: $error", 30, 60)
                g.font = Font(Font.SANS_SERIF, Font.PLAIN, 14)
                g.drawString(ERROR_TEXT[error] ?: "", 30, 90)
            } else if (oldest != 0L) {
                val fps = FrameTickLimit.fps
                g.color = Color.BLACK
                g.fillRect(WIDTH - 70, 4, 66, 16)
                g.color = Color.YELLOW
                g.font = Font(Font.SANS_SERIF, Font.PLAIN, 12)
                g.drawString("Fps: $fps", WIDTH - 66, 16)
            }
        } finally {
            g.dispose()
        }
    }

    companion object {
        const val WIDTH = 765
        const val HEIGHT = 503

        private const val MAX_TICKS_PER_FRAME = 10

        private val ERROR_TEXT = mapOf(
            "js5crc" to "The downloaded game data failed its check.",
            "js5io" to "The game data could not be read from the update server.",
            "js5connect" to "Could not connect to the update server.",
            "js5connect_full" to "The update server is full. Please try again later.",
            "js5connect_outofdate" to "This client is out of date for the server.",
        )

        /**
         * Values used here: 0 and 5 loading, 10 title screen, 30 in game, 40 reconnect, 1000
         * error.
         */
        @JvmField var gameState: Int = 0

        @JvmField var canvas: Canvas? = null

        @JvmField var frame: Frame? = null

        @JvmField var drawArea: PixMap? = null

        @JvmField @Volatile var repaintRequested: Boolean = false

        @JvmField var java15PaintHack: Boolean = false

        @JvmField var signLinkInstance: SignLink? = null

        @JvmField var fpsOverlay: Boolean = false

        /** 0 live, 1 rc, 2 wip. */
        @JvmField var clientMode: Int = 0

        @JvmField var jsAppletParam: Int = 0

        @JvmField var affId: Int = 0

        @JvmField var previousCycleTime: Int = 0

        /** The start times of the last frames, for the FPS overlay. */
        @JvmField var fpsSampleTimes: LongArray? = LongArray(32)

        private var fpsSampleIndex = 0

        fun showUsageAndExit() {
            System.err.println("Usage: worldid live|office|local live|rc|wip lowmem|highmem free|members english|german game0|game1")
            System.exit(1)
        }

        /** Discards the key presses and clicks queued this tick. */
        fun resetInputState() {
            JavaKeyboardProvider.discardKeys()
            MouseInput.discardClick()
        }

        /**
         * The in-game tick (state 30): reads and dispatches the waiting server packets, advances
         * entities, sounds and the camera, and flushes the packets gathered in
         * OutboundPacket.outPacket (with a keep-alive after a quiet while).
         */
        fun mainGameLoop() {
            if (GameStreamConnection.gameStream !== lastStream) {
                // A new login (or reconnect): start the stream's counters afresh.
                lastStream = GameStreamConnection.gameStream
                IncomingPacketDispatcher.resetPacketState()
                IncomingPacket.serverIdleTimer = 0
                quietTicks = 0
            }
            try {
                var n = 0
                // At most 100 packets are read per tick. Reading stops early if a packet moved the
                // state out of 30.
                while (n++ < 100 && gameState == 30 && IncomingPacketDispatcher.readPacket()) {
                }
            } catch (e: IOException) {
                // An IO failure goes to reconnect. Any other failure logs out, reporting the
                // packet's opcode and size.
                dropConnection()
                return
            } catch (e: Exception) {
                JagException.report(e, "T1 op:" + IncomingPacket.currentPacketOpcode + " psize:" + IncomingPacket.packetSize)
                LoginScreen.logout()
                return
            }
            // A packet may have left state 30; the rest of the tick applies only in game.
            if (gameState != 30) return
            if (++IncomingPacket.serverIdleTimer > SERVER_IDLE_TICKS) {
                dropConnection()
                return
            }

            try {
                MenuBuilder.processGameInput()
                NpcRepository.processNpcMovement()
                for (p in PlayerArray.players!!) if (p != null) EntityMovement.updateEntityMovement(1, p)
                IncomingPacketDispatcher.advanceSpotAnims()
                LocSpawned.updateLocSpawnAnimations()
                IncomingPacketDispatcher.playQueuedSounds()
                val local = LocalPlayer.localPlayer
                if (local != null) {
                    // Positioned sounds are heard relative to the local player, and are not
                    // updated without one.
                    PositionedSound.updatePositionedSounds(local.fineX, local.fineY, 1, LocalPlayer.currentLevel)
                }
                updateCamera(local)
                placeEntities()
            } catch (e: Exception) {
                JagException.report(e, "T2")
                LoginScreen.logout()
                return
            }

            if (MouseInput.mouseIdleTicks > USER_IDLE_TICKS && JavaKeyboardProvider.keyIdleTicks > USER_IDLE_TICKS) {
                // Sent once per idle stretch. Any input clears the flag, so a later stretch sends
                // it again.
                if (!idleLogoutSent) OutboundPacket.sendIdleLogout()
                idleLogoutSent = true
            } else {
                idleLogoutSent = false
            }
            flushOutPacket()
        }

        /** Ticks without a server packet before the connection counts as lost (15 s). */
        private const val SERVER_IDLE_TICKS = 750

        /** Ticks without mouse and key input before the idle logout is sent (5 min). */
        private const val USER_IDLE_TICKS = 15000

        /** Ticks without an outgoing packet before a keep-alive is sent (5 s). */
        private const val KEEP_ALIVE_TICKS = 250

        private var idleLogoutSent = false

        private var quietTicks = 0

        private var lastStream: ClientStream? = null

        private var yawSpeed = 0

        private var pitchSpeed = 0

        /**
         * Puts this tick's npcs, players, spot animations and projectiles into the scene (the
         * previous tick's are cleared first). Uids: npc 0x20000000 + slot << 14, player slot << 14.
         */
        private fun placeEntities() {
            val world = World3DHost.world3D ?: return
            if (TileRenderState.tileRenderFlags == null) return
            // Entities are added again every tick, so last tick's are removed first.
            world.clearEntities()
            OverheadText.entityPlacementCycle++
            val level = LocalPlayer.currentLevel
            // Npcs are added in two passes, one before the players and one after.
            MinimapLevel.addNpcsToScene(true)
            val players = PlayerArray.players!!
            for (i in players.indices) {
                val p = players[i] ?: continue
                if (!p.isVisible) continue
                // The uid is slot << 14; for example, slot 5 gives 81920.
                world.addLocationSpanned(level, p.fineY, p.fineX, SceneTileHeights3D.getTileHeight(level, p.fineY, p.fineX), 60, p, p.currentRotation, i shl 14, false)
            }
            MinimapLevel.addNpcsToScene(false)
            var e = SpotAnimEntityList.spotAnimEntityList?.head()
            while (e != null) {
                val s = e as IncomingPacketDispatcher.SpotAnimEntity
                // A spot animation sits its height above the ground and has uid -1.
                if (s.level == level) world.addLocationSpanned(level, s.x, s.z, SceneTileHeights3D.getTileHeight(level, s.x, s.z) - s.height, 60, s, 0, -1, false)
                e = SpotAnimEntityList.spotAnimEntityList!!.next()
            }
            e = ProjectileState.projAnimEntityList?.head()
            while (e != null) {
                val p = e as IncomingPacketDispatcher.ProjectileEntity
                // A projectile appears only from its start cycle on.
                if (p.level == level && Client.gameCycle >= p.startCycle) {
                    world.addLocationSpanned(level, p.x, p.z, SceneTileHeights3D.getTileHeight(level, p.x, p.z) - p.currentHeight, 60, p, 0, -1, false)
                }
                e = ProjectileState.projAnimEntityList!!.next()
            }
        }

        /** The game stream failed or went silent: hand it to the reconnect of state 40. */
        private fun dropConnection() {
            IncomingPacketDispatcher.resetPacketState()
            IncomingPacket.serverIdleTimer = 0
            SceneLoadState.finishMapLoad()
        }

        /** Writes what OutboundPacket.outPacket holds to the game stream (a keep-alive after a quiet while). */
        private fun flushOutPacket() {
            val out = OutboundPacket.outPacket ?: return
            val stream = GameStreamConnection.gameStream ?: return
            // The && means quietTicks counts only ticks with an empty buffer; after 250 of them a
            // keep-alive byte is written.
            if (out.cursor == 0 && ++quietTicks >= KEEP_ALIVE_TICKS) out.writeByte(OutgoingPacket.KEEP_ALIVE.opcode)
            if (out.cursor == 0) return
            try {
                stream.write(out.buffer!!, out.cursor)
            } catch (e: IOException) {
                dropConnection()
            }
            // Cleared even after a failed write, so stale bytes never go out on a later stream.
            out.cursor = 0
            quietTicks = 0
        }

        /**
         * The arrow keys turn (left/right) and tilt (up/down) the camera, easing in and out; the
         * camera then looks at the local player from the distance its pitch gives, unless a camera
         * packet fixed it.
         */
        private fun updateCamera(local: PlayerEntity?) {
            val keys = FriendIgnoreStrings.keyDown ?: return
            yawSpeed += when {
                // The speed moves halfway toward -24 each tick while held, going 0, -12, -18, -21,
                // and halves back toward 0 when released.
                keys[JavaKeyboardProvider.KEY_LEFT] -> (-24 - yawSpeed) / 2
                keys[JavaKeyboardProvider.KEY_RIGHT] -> (24 - yawSpeed) / 2
                else -> -yawSpeed / 2
            }
            pitchSpeed += when {
                keys[JavaKeyboardProvider.KEY_UP] -> (12 - pitchSpeed) / 2
                keys[JavaKeyboardProvider.KEY_DOWN] -> (-12 - pitchSpeed) / 2
                else -> -pitchSpeed / 2
            }
            // Yaw wraps at 2048 units per turn, and pitch is held to 128..383.
            LoginMessagePool.cameraYawCurrent = (LoginMessagePool.cameraYawCurrent + yawSpeed / 2) and 2047
            LoginMessagePool.cameraPitchCurrent = (LoginMessagePool.cameraPitchCurrent + pitchSpeed / 2).coerceIn(128, 383)
            // The keys still move yaw and pitch while the camera is fixed; only the placement
            // below is skipped.
            if (IncomingPacketDispatcher.fixedCamera || local == null) return
            val yaw = LoginMessagePool.cameraYawCurrent
            val pitch = LoginMessagePool.cameraPitchCurrent
            CameraYawState.cameraYaw = yaw
            CameraPitchState.cameraPitch = pitch
            val sin = Pix3D.sineTable ?: return
            val cos = Pix3D.cosineTable ?: return
            // Each wheel notch of zoom (QolState.applyWheel) moves the camera 32 units nearer or further.
            val distance = 600 + pitch * 3 + QolState.zoomLevel * 32
            // The shift by 16 undoes the trig tables' fixed-point scale.
            val flat = distance * cos[pitch] shr 16
            // Kept inside the 104x104 scene: the scene indexes its tile tables with the camera position.
            CameraTarget.cameraX = (local.fineX + (flat * sin[yaw] shr 16)).coerceIn(0, 13311)
            CameraTarget.cameraZ = (local.fineY - (flat * cos[yaw] shr 16)).coerceIn(0, 13311)
            // The camera sits 50 units above the player's ground, plus the height its pitch gives.
            CameraTarget.cameraY = SceneTileHeights3D.getTileHeight(LocalPlayer.currentLevel, local.fineY, local.fineX) - 50 - (distance * sin[pitch] shr 16)
        }

        /** Lets the event thread run between the audio thread's polls. */
        fun pumpEventQueue(source: Any?, signLink: SignLink) {
            Thread.yield()
        }
    }
}
