package client.boot

import client.cache.Js5NetSystem
import client.config.Configuration
import client.gfx.PixMap
import client.input.JavaKeyboardProvider
import client.input.MouseInput
import client.util.FrameTickLimit
import client.util.JagException
import client.util.MillisTimer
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

/**
 * The shell that starts the client, standalone in its own window or as an applet: it opens the
 * canvas and the sign link, calls [loadApplication] once, then [mainloop] at a fixed tick rate and
 * [mainredraw] each frame until it is stopped, and last [releaseResources] and [unloadModules].
 */
abstract class GameShell : Applet(), Runnable {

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
        val container: Container = aFrame1 ?: this
        aCanvas1?.let { container.remove(it) }
        val canvas = object : Canvas() {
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
        canvas.focusTraversalKeysEnabled = false
        container.add(canvas, BorderLayout.CENTER)
        aFrame1?.pack()
        container.validate()
        canvas.isVisible = true
        canvas.requestFocus()
        aCanvas1 = canvas
        drawArea = Js5NetSystem.createPixMap(WIDTH, HEIGHT, canvas)
        java15PaintHack = false
        repaintRequested = true
    }

    /** The applet's page must come from the server host the code names. */
    fun isAuthorizedHost(): Boolean {
        val host = codeBase?.host ?: return false
        return host.equals(Configuration.SERVER_ADDRESS, ignoreCase = true)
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
        aFrame1 = frame
        standalone = true
        frame.isVisible = true
        start(cacheId)
    }

    private fun start(cacheId: Int) {
        signLinkInstance = SignLink(cacheId)
        createCanvas()
        Thread(this, "main").start()
    }

    /** Shows the named error on the canvas and the console; the caller then moves to state 1000. */
    fun showErrorDocument(name: String) {
        if (errorDocument == null) {
            System.err.println("Error: $name - " + (ERROR_TEXT[name] ?: name))
        }
        errorDocument = name
        repaintRequested = true
    }

    override fun run() {
        try {
            loadApplication()
            FrameTickLimit.nextTickTime = MillisTimer.currentTimeMillis()
            while (!stopRequested) {
                var ticks = 0
                while (MillisTimer.currentTimeMillis() >= FrameTickLimit.nextTickTime && ticks < MAX_TICKS_PER_FRAME) {
                    mainloop()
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
                Thread.sleep(wait.coerceAtLeast(FrameTickLimit.minSleepMillis))
            }
        } catch (e: Exception) {
            JagException.report(e, null)
        }
        releaseResources()
        unloadModules()
        signLinkInstance?.stop()
        if (standalone) {
            System.exit(0)
        }
    }

    private fun drawOverlays() {
        val times = fpsSampleTimes ?: return
        val now = System.nanoTime()
        val oldest = times[fpsSampleIndex]
        times[fpsSampleIndex] = now
        fpsSampleIndex = (fpsSampleIndex + 1) % times.size
        if (oldest != 0L) {
            FrameTickLimit.fps = (times.size * 1_000_000_000L / (now - oldest).coerceAtLeast(1L)).toInt()
        }
        val canvas = aCanvas1 ?: return
        val error = errorDocument
        if (!fpsOverlay && error == null) {
            return
        }
        val g = canvas.graphics ?: return
        try {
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

        @JvmField var gameState: Int = 0

        @JvmField var aCanvas1: Canvas? = null

        @JvmField var aFrame1: Frame? = null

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

        /** The in-game tick (state 30). */
        fun mainGameLoop() {
        }

        /** Lets the event thread run between the audio thread's polls. */
        fun pumpEventQueue(source: Any?, signLink: SignLink) {
            Thread.yield()
        }
    }
}
