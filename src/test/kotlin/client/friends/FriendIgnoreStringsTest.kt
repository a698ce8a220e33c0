/*
 * Exercises the friend and ignore lists: adding and removing by name hash, the checks that refuse
 * a name, and the packet each change writes. Names are hashed from a JagString with nameToLong.
 * Refusals show up as the newest chat message, at index 0. The setup empties both lists, gives a
 * fresh packet buffer and makes the local player Alice, so the self checks have a name to match.
 * loginFlag 0 selects the lower list limit.
 */
package client.friends

import client.chat.ChatInput
import client.chat.OverheadText
import client.i18n.JagString
import client.input.JavaKeyboardProvider
import client.loc.LocationModelCache
import client.net.OutboundPacket
import client.net.PacketBit
import client.net.WorldConnectionConfig
import client.player.LocalPlayer
import client.player.PlayerEntity
import java.awt.Canvas
import java.awt.event.KeyEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class FriendIgnoreStringsTest {

    /**
     * The lists are keyed by this long, so "bob", "Bob" and "BOB" all refer to the same entry.
     */
    private fun hash(name: String) = JagString.literal(name).nameToLong()

    private fun lastMessage() = OverheadText.chatMessages!![0].toString()

    private fun sent(): ByteArray = OutboundPacket.outPacket!!.buffer!!.copyOf(OutboundPacket.outPacket!!.cursor)

    @BeforeEach
    fun reset() {
        FriendIgnoreStrings.friendCount = 0
        FriendIgnoreStrings.ignoreCount = 0
        WorldConnectionConfig.loginFlag = 0
        OutboundPacket.outPacket = PacketBit(5000)
        LocalPlayer.localPlayer = PlayerEntity().apply { name = JagString.literal("Alice") }
    }

    @Test
    fun addFriendStoresTheNameAndSendsOpcode28() {
        FriendIgnoreStrings.addFriend(hash("bob smith"))
        assertEquals(1, FriendIgnoreStrings.friendCount)
        // The display name is rebuilt with each word capitalised.
        assertEquals("Bob Smith", FriendIgnoreStrings.friendDisplayNames!![0].toString())
        assertEquals(28, sent()[0].toInt())
        // The whole frame is nine bytes, room for the one-byte opcode and an eight-byte hash.
        assertEquals(9, sent().size)
    }

    @Test
    fun theAddFriendPromptTakesOnlyTheLettersANameMayHold() {
        val keyboard = JavaKeyboardProvider()
        JavaKeyboardProvider.initKeyMappings()
        JavaKeyboardProvider.keyboardProvider = keyboard
        try {
            ChatInput.openPrompt(ChatInput.PROMPT_ADD_FRIEND)
            // An accented letter is not one of them.
            for (c in "Bo\u00e9b\n") keyboard.keyPressed(KeyEvent(Canvas(), KeyEvent.KEY_PRESSED, 0L, 0, if (c == '\n') KeyEvent.VK_ENTER else 0, c))
            JavaKeyboardProvider.processKeyboard()
            ChatInput.processKeys()
            assertEquals("Bob", FriendIgnoreStrings.friendDisplayNames!![0].toString())
        } finally {
            JavaKeyboardProvider.keyboardProvider = null
        }
    }

    @Test
    fun addFriendRefusesDuplicatesIgnoredSelfAndAFullList() {
        FriendIgnoreStrings.addFriend(hash("bob"))
        FriendIgnoreStrings.addFriend(hash("bob"))
        // A duplicate adds no entry and leaves a message starting with the friend's name.
        assertTrue(lastMessage().startsWith("Bob"), lastMessage())
        FriendIgnoreStrings.addIgnore(hash("carl"))
        FriendIgnoreStrings.addFriend(hash("carl"))
        assertTrue(lastMessage().contains("Carl"), lastMessage())
        FriendIgnoreStrings.addFriend(hash("alice"))
        assertEquals(FriendIgnoreStrings.STR_CANT_ADD_SELF_2.toString(), lastMessage())
        assertEquals(1, FriendIgnoreStrings.friendCount)

        // Faking 100 friends reaches the limit for loginFlag 0; with loginFlag 1 a 101st is
        // accepted.
        FriendIgnoreStrings.friendCount = 100
        FriendIgnoreStrings.addFriend(hash("dave"))
        assertEquals(100, FriendIgnoreStrings.friendCount)
        WorldConnectionConfig.loginFlag = 1
        FriendIgnoreStrings.addFriend(hash("dave"))
        assertEquals(101, FriendIgnoreStrings.friendCount)
    }

    @Test
    fun addIgnoreRefusesFriendsSelfAndAFullList() {
        FriendIgnoreStrings.addFriend(hash("bob"))
        FriendIgnoreStrings.addIgnore(hash("bob"))
        assertEquals(0, FriendIgnoreStrings.ignoreCount)
        FriendIgnoreStrings.addIgnore(hash("alice"))
        assertEquals(FriendIgnoreStrings.cantIgnoreSelfText.toString(), lastMessage())
        FriendIgnoreStrings.addIgnore(hash("eve"))
        assertEquals(1, FriendIgnoreStrings.ignoreCount)
        // The upper-case EVE still matches, so the ignore lookup does not depend on case.
        assertTrue(FriendIgnoreStrings.isOnIgnoreList(JagString.literal("EVE")))
        FriendIgnoreStrings.ignoreCount = 100
        FriendIgnoreStrings.addIgnore(hash("frank"))
        assertEquals(100, FriendIgnoreStrings.ignoreCount)
    }

    @Test
    fun removeFriendShiftsTheListAndSendsOnlyForAKnownName() {
        for (name in listOf("a", "b", "c")) FriendIgnoreStrings.addFriend(hash(name))
        // A fresh buffer, so the cursor counts only what removeFriend writes.
        OutboundPacket.outPacket = PacketBit(5000)
        FriendIgnoreStrings.removeFriend(hash("zed"))
        assertEquals(0, OutboundPacket.outPacket!!.cursor)
        FriendIgnoreStrings.removeFriend(hash("a"))
        assertEquals(2, FriendIgnoreStrings.friendCount)
        // Removing the first entry shifts b and c down one slot in the hash array.
        assertEquals(hash("b"), LocationModelCache.friendNameHashes!![0])
        assertEquals(hash("c"), LocationModelCache.friendNameHashes!![1])
        assertTrue(OutboundPacket.outPacket!!.cursor > 0)
    }
}
