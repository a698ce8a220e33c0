/*
 * Turns the camera with the arrow keys through the real key path and the main game loop. Key
 * events go to a JavaKeyboardProvider, processKeyboard moves them into the client's key state, and
 * each mainGameLoop call with gameState 30 runs one tick that reads that state. The test checks
 * that yaw wraps within 0..2047, stops when the key is let go and turns back with left. It also
 * checks that pitch is held between 128 and 383. Shared statics are set in the test and put back
 * in finally.
 */
package client.camera

import client.boot.GameShell
import client.input.JavaKeyboardProvider
import client.login.LoginMessagePool
import client.net.GameStreamConnection
import client.player.LocalPlayer
import client.player.PlayerEntity
import java.awt.Canvas
import java.awt.event.KeyEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CameraKeysTest {

    private val canvas = Canvas()
    private val keyboard = JavaKeyboardProvider()

    /**
     * Every event is followed by processKeyboard, so the press or release is in the client's key
     * state before the next tick runs.
     */
    private fun key(code: Int, down: Boolean) {
        val e = KeyEvent(canvas, if (down) KeyEvent.KEY_PRESSED else KeyEvent.KEY_RELEASED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED)
        if (down) keyboard.keyPressed(e) else keyboard.keyReleased(e)
        JavaKeyboardProvider.processKeyboard()
    }

    /** Runs `ticks` in-game ticks (no server packets waiting), returning the yaw after each. */
    private fun ticks(n: Int): List<Int> = (0 until n).map {
        GameShell.mainGameLoop()
        // If a tick leaves state 30 the test stops here, rather than collecting yaws from a loop
        // that no longer runs the game.
        assertEquals(30, GameShell.gameState, "the tick failed")
        LoginMessagePool.cameraYawCurrent
    }

    @Test
    fun arrowKeysTurnTheCameraRoundAndTiltItWithinItsLimits() {
        JavaKeyboardProvider.initKeyMappings()
        JavaKeyboardProvider.keyboardProvider = keyboard
        val oldState = GameShell.gameState
        try {
            GameShell.gameState = 30
            GameStreamConnection.gameStream = null
            // Fine coordinates are 128 per tile, so 50 * 128 + 64 puts the player at the centre of
            // tile 50, 50.
            LocalPlayer.localPlayer = PlayerEntity().apply { fineX = 50 * 128 + 64; fineY = 50 * 128 + 64 }
            // A start of 2000, near the top of 0..2047, lets twenty ticks of turning right cross
            // the wrap point.
            LoginMessagePool.cameraYawCurrent = 2000
            LoginMessagePool.cameraPitchCurrent = 300

            key(KeyEvent.VK_RIGHT, true)
            val yaws = ticks(20)
            assertTrue(yaws.all { it in 0..2047 }, "yaw out of range: $yaws")
            // A wrap shows up as one step from above 1900 to below 200.
            assertTrue(yaws.zipWithNext().any { (a, b) -> a > 1900 && b < 200 }, "yaw did not wrap: $yaws")
            assertEquals(LoginMessagePool.cameraYawCurrent, CameraYawState.cameraYaw)
            key(KeyEvent.VK_RIGHT, false)
            // Ten ticks let the turn come to rest; the three ticks after them must leave the yaw
            // unchanged.
            ticks(10)
            val settled = LoginMessagePool.cameraYawCurrent
            ticks(3)
            assertEquals(settled, LoginMessagePool.cameraYawCurrent, "yaw kept turning after the key was let go")

            key(KeyEvent.VK_LEFT, true)
            val left = ticks(5)
            assertTrue(left.last() < settled, "left did not turn back: $settled -> $left")
            key(KeyEvent.VK_LEFT, false)

            key(KeyEvent.VK_UP, true)
            ticks(30)
            // Thirty ticks of up reach the upper limit, and both the current and the applied pitch
            // must stop at exactly 383.
            assertEquals(383, LoginMessagePool.cameraPitchCurrent)
            assertEquals(383, CameraPitchState.cameraPitch)
            key(KeyEvent.VK_UP, false)
            key(KeyEvent.VK_DOWN, true)
            ticks(60)
            assertEquals(128, LoginMessagePool.cameraPitchCurrent)
            key(KeyEvent.VK_DOWN, false)
        } finally {
            // Ten ticks with no key held run before the shared state is restored.
            repeat(10) { GameShell.mainGameLoop() }
            LocalPlayer.localPlayer = null
            JavaKeyboardProvider.keyboardProvider = null
            GameShell.gameState = oldState
        }
    }
}
