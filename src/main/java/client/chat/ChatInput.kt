package client.chat

import client.friends.FriendIgnoreStrings
import client.i18n.Base37Alphabet
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.input.JavaKeyboardProvider
import client.login.LoginScreen
import client.net.OutboundPacket
import client.player.LocalPlayer
import client.scene.SceneMapping
import client.ui.InterfaceArray

import kotlin.jvm.JvmField

/**
 * The chatbox input line: the keys typed in game, the name/message prompts, and what Enter sends
 * (a `::` command, public chat, a friend/ignore change or a private message).
 */
object ChatInput {
    const val PROMPT_NONE = 0
    const val PROMPT_ADD_FRIEND = 1
    const val PROMPT_DEL_FRIEND = 2
    const val PROMPT_ADD_IGNORE = 3
    const val PROMPT_DEL_IGNORE = 4
    const val PROMPT_MESSAGE_NAME = 5
    const val PROMPT_MESSAGE_TEXT = 6

    /** Public chat: opcode, u8 length, u8 colour, u8 effect, u8 char count, huffman bytes. */
    const val OP_PUBLIC_CHAT = 27

    /** Private message: opcode, u8 length, i64 name hash, u8 char count, huffman bytes. */
    const val OP_PRIVATE_MESSAGE = 164

    @JvmField
    var prompt: Int = PROMPT_NONE

    /** Colour effect (0 yellow .. 11 glow3) of the local player's last public line. */
    @JvmField
    var localChatColour: Int = 0

    /**
     * 80 bytes is the longest line accepted.
     */
    private val typed = ByteArray(80)
    private var typedLength = 0
    private var messageTarget = 0L

    private val PROMPTS = arrayOf(
        "", "Enter name of friend to add to list", "Enter name of friend to delete from list",
        "Enter name of player to add to list", "Enter name of player to delete from list",
        "Enter name of friend to message", "Enter message to send to ",
    )

    fun openPrompt(type: Int) {
        prompt = type
        typedLength = 0
    }

    /** Reads this tick's key presses into the input line. */
    fun processKeys() {
        while (JavaKeyboardProvider.nextKeyPress()) {
            val ch = JavaKeyboardProvider.keyChar
            when (JavaKeyboardProvider.keyCode) {
                JavaKeyboardProvider.KEY_ENTER -> submit()
                JavaKeyboardProvider.KEY_BACKSPACE -> if (typedLength > 0) typedLength--
                JavaKeyboardProvider.KEY_ESCAPE -> openPrompt(PROMPT_NONE)
                else -> {
                    val nameChar = LoginScreen.isNameChar(ch)
                    // Name prompts take up to 12 name characters; other input takes up to 80
                    // printable characters.
                    val max = if (prompt in PROMPT_ADD_FRIEND..PROMPT_MESSAGE_NAME) 12 else 80
                    // Control characters below 32 and DEL (127) are never stored.
                    if (ch >= 32 && ch != 127 && typedLength < max && (nameChar || prompt !in PROMPT_ADD_FRIEND..PROMPT_MESSAGE_NAME)) {
                        typed[typedLength++] = ch.toByte()
                    }
                }
            }
        }
    }

    /** The line drawn at the bottom of the chatbox: the prompt (if any), the text and a cursor. */
    fun inputLine(): JagString {
        var label = PROMPTS[prompt]
        // If the hash does not decode to a name, no name is shown.
        if (prompt == PROMPT_MESSAGE_TEXT) label += Base37Alphabet.decodeBase37Name(messageTarget)?.toDisplayName()?.toString() ?: ""
        val prefix = if (prompt == PROMPT_NONE) "" else "$label: "
        return JagStringConcat.concatStrings(JagString.literal(prefix), text(), JagString.literal("*"))
    }

    private fun text(): JagString {
        val s = JagString()
        s.bytes = typed.copyOf(typedLength)
        s.length = typedLength
        return s
    }

    private fun submit() {
        val text = text()
        val type = prompt
        // Cleared before dispatch; PROMPT_MESSAGE_NAME then opens the message prompt afterwards.
        typedLength = 0
        prompt = PROMPT_NONE
        // Only the name prompts hash their text.
        val hash = if (type != PROMPT_NONE && type != PROMPT_MESSAGE_TEXT) text.nameToLong() else 0L
        when (type) {
            PROMPT_ADD_FRIEND -> FriendIgnoreStrings.addFriend(hash)
            PROMPT_DEL_FRIEND -> FriendIgnoreStrings.removeFriend(hash)
            PROMPT_ADD_IGNORE -> FriendIgnoreStrings.addIgnore(hash)
            PROMPT_DEL_IGNORE -> SceneMapping.removeIgnore(hash)
            // A name that hashes to 0 closes the prompt instead of opening the message prompt.
            PROMPT_MESSAGE_NAME -> if (hash != 0L) {
                messageTarget = hash
                prompt = PROMPT_MESSAGE_TEXT
            }
            PROMPT_MESSAGE_TEXT -> sendPrivateMessage(messageTarget, text)
            else -> {
                // Pressing Enter on an empty line sends nothing.
                if (text.length == 0) return
                if (text.startsWith(ChatEffectCommands.COMMAND_PREFIX!!)) {
                    ChatEffectCommands.processCommand(text)
                } else {
                    sendPublicChat(text)
                }
            }
        }
    }

    /** Writes [n] huffman-coded bytes of [bytes] after a u8 char count. */
    private fun writeHuffman(bytes: ByteArray, n: Int) {
        val p = OutboundPacket.outPacket!!
        p.writeByte(n)
        // The codec writes straight into the packet buffer, and the cursor moves by the number of
        // bytes it wrote.
        p.cursor += ChatHuffman.compress(bytes, 0, n, p.buffer!!, p.cursor)
    }

    /**
     * Sends public chat. A leading colour word (yellow: red: green: cyan: purple: white: flash1-3:
     * glow1-3:, or the German word each second alias names) and then an effect word (wave: wave2:
     * shake: slide:) are stripped and sent as numbers; the text shows over the local player.
     */
    fun sendPublicChat(text: JagString) {
        var s = text.toString()
        val c = ChatEffectCommands
        val colours = arrayOf(
            c.chatYellowCmdAlias1, c.chatYellowCmdAlias2, c.chatRedCmdAlias, c.chatRedCmdDefault,
            c.chatEffectGreen, c.chatEffectGreen2, c.chatCyanCmdAlias, c.chatCyanCmdAlias2,
            c.chatPurpleCmdAlias, c.chatPurpleCmdAlias2, c.STR_WHITE_2, c.STR_WHITE_3,
            c.STR_FLASH1, c.STR_FLASH1_ALT, c.chatEffectFlash2, c.chatEffectFlash2b,
            c.STR_FLASH3_2, c.STR_FLASH3_3, c.chatEffectGlow1, c.chatEffectGlow1b,
            c.glow2Cmd, c.glow2CmdMod, c.STR_GLOW3, c.STR_GLOW3_2,
        )
        val effects = arrayOf(
            c.CHAT_EFFECT_WAVE, c.CHAT_EFFECT_WAVE2, c.STR_CHAT_EFFECT_WAVE2_COPY, c.STR_CHAT_EFFECT_WAVE2,
            c.chatShakeCmdAlias, c.chatShakeCmdDefault, c.chatSlideCmdAlias, c.chatSlideCmdDefault,
        )
        // The colour word must come before the effect word; the reverse order strips only the
        // effect.
        val colour = prefixIndex(s, colours)
        // Matching ignores case; the matched word's length is cut from the front.
        if (colour >= 0) s = s.substring(colours[colour].toString().length)
        val effect = prefixIndex(s, effects)
        if (effect >= 0) s = s.substring(effects[effect].toString().length)
        val message = JagString.literal(s)
        // A line made only of colour or effect words sends nothing.
        if (message.length == 0) return
        val p = OutboundPacket.outPacket ?: return
        p.writeByte(OP_PUBLIC_CHAT)
        // Placeholder for the size byte, patched once the payload is written.
        val sizeAt = p.cursor
        p.writeByte(0)
        // The aliases come in pairs, so index / 2 is the colour number (index 19 gives 9). No
        // colour word gives -1, which is sent as 0.
        p.writeByte(maxOf(0, colour / 2))
        // Effect pairs map to 1 to 4 (index 5 gives 3); 0 means no effect.
        p.writeByte(if (effect < 0) 0 else effect / 2 + 1)
        writeHuffman(message.bytes!!, message.length)
        // The size counts the bytes after the size byte: colour, effect, count and huffman bytes.
        // With 10 huffman bytes that is 13.
        p.buffer!![sizeAt] = (p.cursor - sizeAt - 1).toByte()
        localChatColour = maxOf(0, colour / 2)
        val player = LocalPlayer.localPlayer ?: return
        player.spokenText = message
        // The text stays over the player for 150 cycles.
        player.chatCyclesRemaining = 150
        // addChatMessage takes the text first and the sender last.
        InterfaceArray.addChatMessage(message, 2, player.name)
    }

    private fun prefixIndex(s: String, words: Array<JagString?>): Int {
        for (i in words.indices) {
            val w = words[i]?.toString() ?: continue
            // The first match in array order wins.
            if (s.startsWith(w, ignoreCase = true)) return i
        }
        return -1
    }

    /** Sends a private message to the player whose name hashes to [nameHash], and lists it. */
    fun sendPrivateMessage(nameHash: Long, text: JagString) {
        if (text.length == 0) return
        val p = OutboundPacket.outPacket ?: return
        p.writeByte(OP_PRIVATE_MESSAGE)
        val sizeAt = p.cursor
        p.writeByte(0)
        p.writeLong(nameHash)
        writeHuffman(text.bytes!!, text.length)
        // The size covers the 8-byte hash, the count byte and the huffman bytes.
        p.buffer!![sizeAt] = (p.cursor - sizeAt - 1).toByte()
        val name = Base37Alphabet.decodeBase37Name(nameHash)?.toDisplayName()
        InterfaceArray.addChatMessage(text, 6, JagStringConcat.concatStrings(JagString.literal("To "), name))
    }
}
