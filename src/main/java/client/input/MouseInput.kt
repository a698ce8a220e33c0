package client.input

import client.friends.ClanName
import client.login.LoginScreen
import client.net.OutboundPacket
import client.ui.InterfaceArray
import client.util.LruCache
import kotlin.jvm.JvmField

/**
 * Per-tick mouse state. [pollMouseInput] copies what [JavaMouseProvider] recorded on the AWT
 * thread into the fields the game reads during a tick.
 *
 * It also holds [js5CrcFailureCount], [worldListSortKeys] and [npcTypeCache] (the npc config
 * cache), which the mouse code never touches.
 */
object MouseInput {

    /** X of the click latched this tick (its Y goes to [LoginScreen.clickY]). */
    @JvmField var clickX: Int = -1

    /** Hover x this tick. */
    @JvmField var cursorX: Int = -1

    /** Hover y this tick. */
    @JvmField var cursorY: Int = -1

    /**
     * Button held right now (0 none, 1 left, 2 right), written by the AWT listener and cleared
     * when the listener is removed or focus is lost.
     */
    @Volatile
    @JvmField var mouseButtonState: Int = 0

    /** js5 CRC-failure counter (see Js5NetSystem). */
    @JvmField var js5CrcFailureCount: Int = 0

    /** World list sort keys in priority order: a permutation of 0..3. */
    @JvmField var worldListSortKeys: IntArray? = intArrayOf(0, 1, 2, 3)

    @JvmField var npcTypeCache: LruCache? = LruCache(64)

    /** Optional mouse recorder thread; nothing starts one by default. */
    @JvmField var mouseTracking: MouseTracking? = null

    /** Ticks since the mouse last moved or clicked. */
    @JvmField var mouseIdleTicks: Int = 0

    /**
     * Copies the listener's state into this tick: hover position into [cursorX]/[cursorY], the
     * pending click into [InterfaceArray.mouseClickType] (0 none, 1 left, 2 right) with its
     * position in [clickX]/[LoginScreen.clickY], then clears the pending click.
     */
    fun pollMouseInput() {
        val provider = JavaMouseProvider.mouseProvider
        // Without a provider there is no click, and the cursor and idle counter keep their values.
        if (provider == null) {
            InterfaceArray.mouseClickType = 0
            return
        }
        // Locked on the provider, so position and click are read together against the listener
        // callbacks.
        synchronized(provider) {
            cursorX = ClanName.mouseX
            cursorY = OutboundPacket.mouseY
            InterfaceArray.mouseClickType = provider.pendingClickButton
            clickX = provider.pendingClickX
            LoginScreen.clickY = provider.pendingClickY
            // Cleared here so each click is seen by one tick only; clickX and clickY keep the old
            // values.
            provider.pendingClickButton = 0
            if (provider.activity) {
                mouseIdleTicks = 0
                provider.activity = false
            } else {
                mouseIdleTicks++
            }
        }
    }

    /** Drops this tick's click, so input during loading is not acted on later. */
    fun discardClick() {
        // Only the click type is cleared; clickX and LoginScreen.clickY keep their values.
        InterfaceArray.mouseClickType = 0
    }

    /** Releases the shared mouse provider (mirrors Js5NetSystem.destroyKeyboard). */
    fun releaseJavaMouseProvider() {
        if (JavaMouseProvider.mouseProvider != null) {
            // Taken on the provider's lock, so any listener callback still running finishes before
            // the provider is dropped.
            synchronized(JavaMouseProvider.mouseProvider!!) {
                JavaMouseProvider.mouseProvider = null
            }
        }
    }

    fun destroy() {
        worldListSortKeys = null
        npcTypeCache = null
        mouseTracking = null
    }

    /**
     * Records the hover position every 50 ms into a ring of [SAMPLES] entries until [running]
     * is cleared.
     */
    class MouseTracking : Runnable {

        @Volatile
        @JvmField var running: Boolean = true

        @JvmField val xs: IntArray = IntArray(SAMPLES)

        @JvmField val ys: IntArray = IntArray(SAMPLES)

        /** Number of samples written so far (the ring index is count % SAMPLES). */
        @JvmField var count: Int = 0

        override fun run() {
            while (running) {
                synchronized(this) {
                    // count % SAMPLES wraps the ring: 500 samples every 50 ms keeps the last 25
                    // seconds.
                    xs[count % SAMPLES] = ClanName.mouseX
                    ys[count % SAMPLES] = OutboundPacket.mouseY
                    count++
                }
                try {
                    Thread.sleep(50L)
                } catch (_: InterruptedException) {
                    // An interrupt stops the recorder, as clearing running does.
                    return
                }
            }
        }

        companion object {
            const val SAMPLES: Int = 500
        }
    }
}
