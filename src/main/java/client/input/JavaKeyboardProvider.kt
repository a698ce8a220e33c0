package client.input

import client.friends.FriendIgnoreStrings
import java.awt.Component
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * AWT keyboard listener. Callbacks run on the event thread and queue events while synchronized
 * on the provider; [processKeyboard] moves them once per tick into [keyPressCodes] /
 * [keyPressChars] and the held-key table [FriendIgnoreStrings.keyDown].
 *
 * Internal key codes (index into keyDown, 0..111; -1 = unmapped):
 * 1..12 F1..F12, 13 Escape, 16..25 digits 0..9 (main row and keypad), 26 '-', 27 '=', 28 '[',
 * 29 ']', 30 ';', 31 '\'', 32..57 letters A..Z, 58 ',', 59 '.', 60 '/', 61 '\\', 62 '`',
 * 80 Tab, 81 Shift, 82 Ctrl, 83 Space, 84 Enter, 85 Backspace, 86 Alt,
 * 96 Left, 97 Right, 98 Up, 99 Down (arrows and keypad arrows),
 * 100 Insert, 101 Delete, 102 Home, 103 End, 104 Page Up, 105 Page Down.
 */
class JavaKeyboardProvider : KeyListener, FocusListener {

    /** Queued events: code, char (CP1252 byte or 0), and whether it was a press. */
    private val queueCodes = IntArray(QUEUE_SIZE)
    private val queueChars = IntArray(QUEUE_SIZE)
    private val queuePressed = BooleanArray(QUEUE_SIZE)
    private var queueCount = 0

    /** Set on focus loss: every held key is released at the next tick. */
    private var releaseAll = false

    private fun enqueue(code: Int, ch: Int, pressed: Boolean) {
        // Past QUEUE_SIZE events in one tick, further events are dropped, releases included.
        if (queueCount < QUEUE_SIZE) {
            queueCodes[queueCount] = code
            queueChars[queueCount] = ch
            queuePressed[queueCount] = pressed
            queueCount++
        }
    }

    @Synchronized
    override fun keyPressed(e: KeyEvent) {
        val code = mapKey(e.keyCode)
        val ch = charOf(e.keyChar)
        // A key with no internal code still queues if it types a printable character, and reaches
        // keyPressCodes as -1.
        if (code >= 0 || ch != 0) {
            enqueue(code, ch, true)
        }
        // Tab and the like must reach the game, not move the AWT focus.
        if (code == KEY_TAB || code == KEY_BACKSPACE || code == KEY_ALT) {
            e.consume()
        }
    }

    @Synchronized
    override fun keyReleased(e: KeyEvent) {
        val code = mapKey(e.keyCode)
        if (code >= 0) {
            // Releases carry no character, and unmapped ones are dropped because keyDown has no
            // slot for them.
            enqueue(code, 0, false)
        }
    }

    /**
     * Characters are taken from keyPressed, so typed events are ignored.
     */
    override fun keyTyped(e: KeyEvent) {
    }

    override fun focusGained(e: FocusEvent) {
    }

    @Synchronized
    override fun focusLost(e: FocusEvent) {
        // Only a flag is set here; keyDown is cleared by processKeyboard on the tick.
        releaseAll = true
    }

    companion object {

        const val KEY_ESCAPE: Int = 13
        const val KEY_TAB: Int = 80
        const val KEY_SHIFT: Int = 81
        const val KEY_CTRL: Int = 82
        const val KEY_SPACE: Int = 83
        const val KEY_ENTER: Int = 84
        const val KEY_BACKSPACE: Int = 85
        const val KEY_ALT: Int = 86
        const val KEY_LEFT: Int = 96
        const val KEY_RIGHT: Int = 97
        const val KEY_UP: Int = 98
        const val KEY_DOWN: Int = 99
        const val KEY_INSERT: Int = 100
        const val KEY_DELETE: Int = 101
        const val KEY_HOME: Int = 102
        const val KEY_END: Int = 103
        const val KEY_PAGE_UP: Int = 104
        const val KEY_PAGE_DOWN: Int = 105

        /**
         * Size of both the event queue and the per-tick press arrays, so one tick's presses always
         * fit.
         */
        private const val QUEUE_SIZE = 128

        /** The provider registered on the canvas; also the lock of its queue. */
        @JvmField var keyboardProvider: JavaKeyboardProvider? = null

        /** Java VK code (0..255) -> internal code, -1 when unmapped. */
        private var keyMap: IntArray? = null

        /** Key presses taken this tick, in order: internal code (-1 if unmapped) ... */
        @JvmField val keyPressCodes: IntArray = IntArray(QUEUE_SIZE)

        /** ... and the typed character as a CP1252 byte value (0 when none). */
        @JvmField val keyPressChars: IntArray = IntArray(QUEUE_SIZE)

        /** Number of presses taken this tick. */
        @JvmField var keyPressCount: Int = 0

        /** Read cursor of [nextKeyPress]. */
        private var keyPressRead: Int = 0

        /** Code and char of the press returned by the last [nextKeyPress]. */
        @JvmField var keyCode: Int = -1

        /**
         * 0 when the press typed no printable character.
         */
        @JvmField var keyChar: Int = 0

        /** Ticks since the last key press. */
        @JvmField var keyIdleTicks: Int = 0

        /** Builds the VK -> internal key code table. */
        @JvmStatic
        fun initKeyMappings() {
            // VK codes above 255 stay unmapped, and mapKey returns -1 for them.
            val map = IntArray(256) { -1 }
            for (i in 0 until 12) {
                map[KeyEvent.VK_F1 + i] = 1 + i
            }
            map[KeyEvent.VK_ESCAPE] = KEY_ESCAPE
            for (i in 0 until 10) {
                map[KeyEvent.VK_0 + i] = 16 + i
                // Keypad digits share the main-row codes, so 5 on either gives 21.
                map[KeyEvent.VK_NUMPAD0 + i] = 16 + i
            }
            map[KeyEvent.VK_MINUS] = 26
            // Keypad minus shares the code of the main-row '-'.
            map[KeyEvent.VK_SUBTRACT] = 26
            map[KeyEvent.VK_EQUALS] = 27
            map[KeyEvent.VK_OPEN_BRACKET] = 28
            map[KeyEvent.VK_CLOSE_BRACKET] = 29
            map[KeyEvent.VK_SEMICOLON] = 30
            map[KeyEvent.VK_QUOTE] = 31
            for (i in 0 until 26) {
                map[KeyEvent.VK_A + i] = 32 + i
            }
            map[KeyEvent.VK_COMMA] = 58
            map[KeyEvent.VK_PERIOD] = 59
            // Keypad decimal and divide share the codes of '.' and '/'.
            map[KeyEvent.VK_DECIMAL] = 59
            map[KeyEvent.VK_SLASH] = 60
            map[KeyEvent.VK_DIVIDE] = 60
            map[KeyEvent.VK_BACK_SLASH] = 61
            map[KeyEvent.VK_BACK_QUOTE] = 62
            map[KeyEvent.VK_TAB] = KEY_TAB
            map[KeyEvent.VK_SHIFT] = KEY_SHIFT
            map[KeyEvent.VK_CONTROL] = KEY_CTRL
            map[KeyEvent.VK_SPACE] = KEY_SPACE
            map[KeyEvent.VK_ENTER] = KEY_ENTER
            map[KeyEvent.VK_BACK_SPACE] = KEY_BACKSPACE
            map[KeyEvent.VK_ALT] = KEY_ALT
            map[KeyEvent.VK_LEFT] = KEY_LEFT
            map[KeyEvent.VK_KP_LEFT] = KEY_LEFT
            map[KeyEvent.VK_RIGHT] = KEY_RIGHT
            map[KeyEvent.VK_KP_RIGHT] = KEY_RIGHT
            map[KeyEvent.VK_UP] = KEY_UP
            map[KeyEvent.VK_KP_UP] = KEY_UP
            map[KeyEvent.VK_DOWN] = KEY_DOWN
            map[KeyEvent.VK_KP_DOWN] = KEY_DOWN
            map[KeyEvent.VK_INSERT] = KEY_INSERT
            map[KeyEvent.VK_DELETE] = KEY_DELETE
            map[KeyEvent.VK_HOME] = KEY_HOME
            map[KeyEvent.VK_END] = KEY_END
            map[KeyEvent.VK_PAGE_UP] = KEY_PAGE_UP
            map[KeyEvent.VK_PAGE_DOWN] = KEY_PAGE_DOWN
            keyMap = map
        }

        private fun mapKey(vk: Int): Int {
            val map = keyMap ?: return -1
            // Also -1 for every key until initKeyMappings has run.
            return if (vk in map.indices) map[vk] else -1
        }

        /** The typed character as a CP1252 byte value, or 0 when it is not printable. */
        private fun charOf(c: Char): Int {
            val code = c.code
            // CP1252 matches Latin-1 on 32..126 and 160..255; in 128..159 only the euro sign is
            // translated.
            if (code in 32..126 || code in 160..255) {
                return code
            }
            return when (c) {
                '\u20ac' -> 0x80
                else -> 0
            }
        }

        /** Creates the provider if needed and registers it as key and focus listener of [c]. */
        @JvmStatic
        fun addKeyboardListener(c: Component) {
            if (keyboardProvider == null) {
                keyboardProvider = JavaKeyboardProvider()
            }
            // One provider is shared by all components; each call adds it as a listener of the
            // given component.
            c.addKeyListener(keyboardProvider)
            c.addFocusListener(keyboardProvider)
            // Without this AWT keeps Tab and Shift+Tab for focus traversal, and they never reach
            // keyPressed.
            c.focusTraversalKeysEnabled = false
        }

        /** Unregisters the provider from [c]. */
        @JvmStatic
        fun removeKeyListeners(c: Component) {
            val provider = keyboardProvider ?: return
            c.removeKeyListener(provider)
            c.removeFocusListener(provider)
        }

        /**
         * Once per tick: moves the queued events into this tick's presses and updates
         * [FriendIgnoreStrings.keyDown]. Does nothing but clear the presses without a provider.
         */
        @JvmStatic
        fun processKeyboard() {
            // Cleared before the provider check, so a tick without a provider reports no presses.
            keyPressCount = 0
            keyPressRead = 0
            val provider = keyboardProvider ?: return
            synchronized(provider) {
                val down = FriendIgnoreStrings.keyDown
                if (provider.releaseAll) {
                    provider.releaseAll = false
                    // Applied before this tick's queued events, so a press queued after the focus
                    // loss stays held.
                    down?.fill(false)
                }
                for (i in 0 until provider.queueCount) {
                    val code = provider.queueCodes[i]
                    if (provider.queuePressed[i]) {
                        // keyDown may be null or shorter than the code range; code -1 never
                        // touches it.
                        if (down != null && code >= 0 && code < down.size) {
                            down[code] = true
                        }
                        // Unmapped presses are still recorded so their typed character arrives.
                        keyPressCodes[keyPressCount] = code
                        keyPressChars[keyPressCount] = provider.queueChars[i]
                        keyPressCount++
                    } else if (down != null && code >= 0 && code < down.size) {
                        down[code] = false
                    }
                }
                // The queue is emptied under the lock, so later events go to the next tick.
                provider.queueCount = 0
            }
            // Counts only presses; releases alone do not reset the idle counter.
            if (keyPressCount > 0) {
                keyIdleTicks = 0
            } else {
                keyIdleTicks++
            }
        }

        /**
         * Steps to the next press of this tick, setting [keyCode] and [keyChar]; false when all
         * were read.
         */
        @JvmStatic
        fun nextKeyPress(): Boolean {
            // keyCode and keyChar are reset so a caller looping until false sees no stale press.
            if (keyPressRead >= keyPressCount) {
                keyCode = -1
                keyChar = 0
                return false
            }
            keyCode = keyPressCodes[keyPressRead]
            keyChar = keyPressChars[keyPressRead]
            keyPressRead++
            return true
        }

        /** Drops this tick's presses, so keys typed during loading are not replayed later. */
        @JvmStatic
        fun discardKeys() {
            // Only the presses are dropped; held keys in keyDown are kept.
            keyPressCount = 0
            keyPressRead = 0
        }
    }
}
