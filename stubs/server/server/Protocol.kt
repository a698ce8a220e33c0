// STAND-IN: part of the stand-in host server used to run the client locally. It is not the
// game's real server; the packet layouts here mirror what the client's own code reads and writes.
package server

/** Game-packet tables and the packets that put a player in the stand-in world. */
object Protocol {
    /**
     * Server -> client payload sizes (-1: byte length, -2: short length), a copy of the client's
     * IncomingPacket.packetSizes (the stand-in does not link against client classes).
     */
    @JvmField
    val SERVER_PACKET_SIZES = intArrayOf(
        0, 0, -2, 0, -2, 6, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 5, 2, 0, 0, 0, 0,
        3, -2, 0, 0, -2, 0, 8, 2, 0, -2, -2, 0, 0, 3, 11, 0,
        0, 0, 0, -2, 0, 0, 0, 6, 0, 6, 0, 4, 0, 0, 0, 0,
        0, 0, 0, 0, -1, 0, 0, 0, 0, 3, -2, 0, 6, -1, 0, 0,
        0, 0, 15, 0, 0, 0, 0, 0, 0, -2, 0, 0, 10, 0, -1, 0,
        0, 0, 0, 5, 0, 0, 0, 7, 0, 4, -2, 0, 2, 0, 1, 7,
        5, 0, 0, 2, 0, 0, 0, 24, 6, 0, 1, 0, 0, 0, 0, 0,
        0, 0, 5, 0, 0, 0, 0, 0, 0, 2, 7, 0, 0, 0, 6, 0,
        0, 0, 0, 4, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 12, 0, 0, 14, 0, 0, 0, 0, -2, 0, 10, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 5, 0, 1, 0, 0, 0, 3, 0, 0, 0, 0, 0, 2,
        6, 6, 6, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0,
        -2, 0, 0, 0, 0, 0, 0, -2, 6, 0, 0, 0, 0, 4, -1, 8,
        0, 0, 0, 0, 6, 0, 0, 4, 0, 0, 0, 0, 0, 0, 4, 0,
    )

    /**
     * Client -> server payload sizes, from what the client's code writes after each opcode
     * (-1: byte length, -2: short length, -3: not known to the stand-in).
     */
    @JvmField
    val CLIENT_PACKET_SIZES = clientSizes()

    private fun clientSizes(): IntArray {
        val s = IntArray(256)
        s.fill(-3)
        s[23] = 8      // FriendIgnoreStrings / OutboundPacket.sendIdleLogout: long
        s[28] = 8      // add ignore: long
        s[35] = 2      // player option: short LE
        s[38] = 8      // add friend: long
        s[81] = 2      // player option: short LE add
        s[89] = -1     // client command: byte length + string
        s[113] = 0     // close interfaces
        s[135] = 8     // clan: long
        s[138] = 2     // player option: short add
        s[172] = 6     // widget action: int LE + short add
        s[193] = 2     // player option: short
        s[205] = 9     // byte sub + long LE
        s[239] = 8     // long
        return s
    }

    const val KEEP_ALIVE_MS = 10000L

    /** Sends what puts a fresh player in the world. */
    fun enterWorld(s: GameSession) {
    }

    /** Something the client accepts and ignores, so its server-idle timer does not run out. */
    fun keepAlive(s: GameSession) {
    }

    fun onClientPacket(s: GameSession, opcode: Int, payload: ByteArray) {
    }
}
