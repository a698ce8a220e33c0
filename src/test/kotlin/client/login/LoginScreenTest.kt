/*
 * Tests the title-screen login, from key presses to entering the game, against a loopback peer
 * that plays the server's side of the handshake and the login block. setUp clears the username
 * field by typing backspaces. type feeds keys through the keyboard provider into
 * processLoginScreenInput. loginTo enters a name and password, then polls login until gameState
 * leaves 20. The peer records what it read, so the test can check it once the client is done.
 */
package client.login

import client.boot.GameShell
import client.boot.SignLink
import client.cache.Js5Fixture
import client.input.JavaKeyboardProvider
import client.net.WorldConnectionConfig
import client.player.LocalPlayer
import java.awt.Canvas
import java.awt.event.KeyEvent
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class LoginScreenTest {

    /**
     * The shell is only passed through on these paths, so an instance whose constructor never ran
     * is enough.
     */
    private val shell = Js5Fixture.unconstructedClient()
    private val canvas = Canvas()
    private val keyboard = JavaKeyboardProvider()

    /** What the peer read from the login block: revision, username (base 37), password. */
    private class Block(val revision: Int, val username: Long, val password: String)

    /** A login peer that answers the handshake and the login block with `response` (then `payload`). */
    private class Peer(response: Int, payload: ByteArray) : AutoCloseable {
        val server = ServerSocket(0)
        @Volatile var block: Block? = null

        init {
            Thread {
                server.accept().use { s ->
                    val input = DataInputStream(s.getInputStream())
                    val out = DataOutputStream(s.getOutputStream())
                    // Byte 14 opens the login handshake; the peer answers 0 and an 8-byte key that
                    // must come back inside the block.
                    check(input.readUnsignedByte() == 14)
                    out.writeByte(0); out.writeLong(0x1122334455667788L); out.flush()
                    // Byte 16 announces the login block, whose u16 length is read first so the
                    // rest can be parsed from its own buffer.
                    check(input.readUnsignedByte() == 16)
                    val rest = DataInputStream(ByteArray(input.readUnsignedShort()).also { input.readFully(it) }.inputStream())
                    val revision = rest.readInt()
                    // A byte and a long the peer leaves unchecked sit between the revision and the
                    // echoed key.
                    rest.readUnsignedByte(); rest.readLong()
                    check(rest.readLong() == 0x1122334455667788L)
                    val name = rest.readLong()
                    // The password is read byte by byte up to a 0 terminator.
                    val password = generateSequence { rest.readUnsignedByte() }.takeWhile { it != 0 }.map { it.toChar() }.joinToString("")
                    // Exactly 24 bytes must remain after the password, or the check fails and no
                    // block is recorded.
                    check(rest.available() == 24)
                    block = Block(revision, name, password)
                    out.writeByte(response); out.write(payload); out.flush()
                    // The pause keeps the socket open while the client reads the response.
                    Thread.sleep(500)
                }
            }.apply { isDaemon = true }.start()
        }

        override fun close() = server.close()
    }

    @BeforeEach
    fun setUp() {
        if (GameShell.signLinkInstance == null) GameShell.signLinkInstance = SignLink(99)
        JavaKeyboardProvider.initKeyMappings()
        JavaKeyboardProvider.keyboardProvider = keyboard
        LoginScreen.logout()
        LoginScreen.loginScreenId = 2
        WorldConnectionConfig.keyFocusIndex = 0
        // Twelve backspaces clear the username field, which has the focus at index 0.
        type(*Array(12) { KeyEvent.VK_BACK_SPACE to '\b' })
    }

    @AfterEach
    fun tearDown() {
        LoginScreen.logout()
        JavaKeyboardProvider.keyboardProvider = null
    }

    private fun type(vararg keys: Pair<Int, Char>) {
        for ((code, ch) in keys) keyboard.keyPressed(KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0L, 0, code, ch))
        JavaKeyboardProvider.processKeyboard()
        LoginScreen.processLoginScreenInput(shell)
    }

    /**
     * Letter key codes equal the upper-case character codes, as the VK constants do.
     */
    private fun text(s: String) = type(*s.map { it.uppercaseChar().code to it }.toTypedArray())
    private fun enter() = type(KeyEvent.VK_ENTER to '\n')

    private fun loginTo(peer: Peer) {
        WorldConnectionConfig.serverHost = "127.0.0.1"
        WorldConnectionConfig.worldPort = peer.server.localPort
        WorldConnectionConfig.worldPortAlt = peer.server.localPort
        text("bob"); enter(); text("secret"); enter()
        // After the second Enter the client must be in state 20, which the loop below polls.
        assertEquals(20, GameShell.gameState)
        val end = System.currentTimeMillis() + 10000
        while (GameShell.gameState == 20 && System.currentTimeMillis() < end) {
            LoginScreen.login()
            Thread.sleep(2)
        }
    }

    @Test
    fun anEmptyUsernameOrPasswordShowsItsMessageAndStaysOnTheTitleScreen() {
        enter(); enter()
        // An empty username shows its prompt and keeps the focus on the username field.
        assertSame(LoginMessageLines.usernamePrompt, LoginMessageLines.loginMessageLine1)
        assertEquals(0, WorldConnectionConfig.keyFocusIndex)
        text("bob"); enter(); enter()
        assertSame(LoginMessageLines.enterPasswordAlias, LoginMessageLines.loginMessageLine1)
        assertEquals(1, WorldConnectionConfig.keyFocusIndex)
        assertEquals(10, GameShell.gameState)
    }

    @Test
    fun anAcceptedLoginReadsTheResponseAndEntersTheGame() {
        // The response payload sets rights 2 and login flag 1; 0x04D2 is player index 1234,
        // followed by a members byte of 1.
        val payload = byteArrayOf(2, 1, 0, 0x04, 0xD2.toByte(), 1, 127, 0, 0, 1)
        Peer(2, payload).use { peer ->
            loginTo(peer)
            assertEquals(30, GameShell.gameState)
            val block = peer.block!!
            assertEquals(468, block.revision)
            // 3295 is "bob" in base 37: b = 2 and o = 15, so (2 * 37 + 15) * 37 + 2 = 3295.
            assertEquals(3295L, block.username)
            assertEquals("secret", block.password)
        }
        assertEquals(2, WorldConnectionConfig.playerRights)
        assertEquals(1, WorldConnectionConfig.loginFlag)
        assertEquals(1234, LocalPlayer.localPlayerIndex)
        assertTrue(WorldConnectionConfig.membersWorld)
        assertEquals(0x7F000001, LoginScreen.lastLoginAddress)
    }

    @Test
    fun aRefusedLoginShowsItsLinesAndReturnsToTheTitleScreen() {
        Peer(3, ByteArray(0)).use { peer -> loginTo(peer) }
        assertEquals(10, GameShell.gameState)
        // Response 3 gives this first line and sends gameState back to 10, the title screen.
        assertEquals("Invalid username or password.", LoginMessageLines.loginMessageLine1.toString())
    }
}
