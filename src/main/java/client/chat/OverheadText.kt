package client.chat

import client.i18n.JagString

import kotlin.jvm.JvmField

/**
 * Chat history arrays (100 entries, newest first, kept parallel by
 * ChatEffectCommands.appendChatMessage), the ignore-list display names, and the per-tick stamp
 * used to add stacked NPCs once per tile.
 */
object OverheadText {
    /**
     * Index i of this, chatSenderNames and chatMessages together describe one message.
     */
    @JvmField
    var chatMessageTypes: IntArray? = IntArray(100)

    @JvmField
    var chatSenderNames: Array<JagString?>? = arrayOfNulls(100)

    @JvmField
    var chatMessages: Array<JagString?>? = arrayOfNulls(100)

    /** The display names of the ignore list. */
    @JvmField
    var ignoreDisplayNames: Array<JagString?>? = arrayOfNulls(100)

    @JvmField
    var entityPlacementCycle: Int = 0

    /**
     * Nulls every array; after this any read through these fields meets null, so it belongs only
     * at shutdown.
     */
    fun destroy() {
        chatMessageTypes = null
        chatSenderNames = null
        chatMessages = null
        ignoreDisplayNames = null
    }
}
