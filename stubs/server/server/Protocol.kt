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
        s[9] = 2       // examine obj: u16 (GameInput)
        s[23] = 8      // delete friend / idle logout: u64 (FriendIgnoreStrings, OutboundPacket)
        s[24] = -1     // walk to a loc (RoutePathfinder)
        s[27] = -1     // public chat: u8 colour, u8 effect, u8 count, huffman bytes (ChatInput)
        s[28] = 8      // add friend: u64 (FriendIgnoreStrings.addFriend)
        s[35] = 2      // player option: u16 LE
        s[38] = 8      // add ignore: u64 (FriendIgnoreStrings.addIgnore)
        s[39] = 0      // map built (SceneBaseZ.loadScene)
        s[43] = 5      // npc option / examine: u8 op, u16 slot, u16 type (GameInput)
        s[75] = 7      // loc option / examine: u8 op, u16 loc id, u16 x, u16 z
        s[81] = 2      // player option: u16 LE add
        s[89] = -1     // client command: string (ChatEffectCommands)
        s[110] = -1    // walk to an entity
        s[113] = 0     // close interfaces (InterfaceArray)
        s[135] = 8     // clan: u64
        s[138] = 2     // player option: u16 add
        s[164] = -1    // private message: u64 name, u8 count, huffman bytes
        s[172] = 6     // component button: i32 LE uid, u16 add slot (OutboundPacket)
        s[184] = -1    // walk to a tile: u16 x, u16 z, u8 run, then i8 pairs
        s[193] = 2     // player option: u16
        s[205] = 9     // u8 sub, u64 LE
        s[208] = 7     // ground obj option: u8 op, u16 obj, u16 x, u16 z
        s[232] = 0     // keep-alive (GameShell.flushOutPacket)
        s[239] = 8     // delete ignore: u64 (SceneMapping)
        // Component options 1..10 (GameInput): i32 uid, u16 slot, u16 obj.
        for (op in intArrayOf(221, 108, 181, 143, 167, 175, 162, 98, 103, 150)) s[op] = 8
        // Use item / target verb on npc, loc, ground obj, player, inventory slot (GameInput): 8-byte source + target.
        intArrayOf(10, 14, 14, 10, 16).forEachIndexed { k, n -> s[intArrayOf(37, 44, 46, 47, 48)[k]] = n; s[intArrayOf(238, 233, 234, 235, 236)[k]] = n }
        return s
    }

    /** One server tick, as often as the world is updated. */
    const val TICK_MS = 600L

    /** Where a new player stands: world tile x/z and plane. The scene is built around chunk x/8, z/8. */
    const val SPAWN_X = 3200
    const val SPAWN_Z = 3200
    const val SPAWN_PLANE = 0

    /** The interface opened as the main game frame (a group of the interfaces archive). */
    const val MAIN_INTERFACE = CacheBuilder.MAIN_INTERFACE

    // Server packet opcodes (the client's IncomingPacket names).
    const val UPDATE_PLAYERS = 2
    const val UPDATE_NPCS = 36
    const val INIT_LOCAL_PLAYER = 33
    const val OPEN_MAIN_INTERFACE = 27
    const val RECEIVE_CHAT_MESSAGE = 77
    const val UPDATE_REGION = 244

    /** Stand-in NPCs around the spawn: slot, npc type id, dx and dz from the player, direction. */
    private val NPCS = arrayOf(
        intArrayOf(1, 0, 3, 2, 4),
        intArrayOf(2, 1, -4, 1, 2),
        intArrayOf(3, 2, 2, -5, 0),
    )

    /**
     * Sends what puts a fresh player in the world:
     *  - 244 UPDATE_REGION (6 bytes): u16 centre chunk x, u16 centre chunk z, u8 plane, u8 0
     *    (SceneLoadState.loadRegion's constructX/constructY/plane; the scene spans chunks +-6);
     *  - 33 INIT_LOCAL_PLAYER (short length): u16 tile x, u16 tile z, u8 plane, string name,
     *    u8 combat level (the local player, whose index came with the login answer);
     *  - 27 OPEN_MAIN_INTERFACE (2 bytes): u16 interface id;
     *  - 77 RECEIVE_CHAT_MESSAGE (byte length): string text;
     *  - 36 UPDATE_NPCS: the stand-in NPCs, in the layout NpcRepository.processNpcUpdate reads.
     */
    fun enterWorld(s: GameSession) {
        s.send(UPDATE_REGION, Buf().p2(SPAWN_X shr 3).p2(SPAWN_Z shr 3).p1(SPAWN_PLANE).p1(0), "region")
        s.send(INIT_LOCAL_PLAYER, Buf().p2(SPAWN_X).p2(SPAWN_Z).p1(SPAWN_PLANE).pstr(s.name).p1(3), "local player")
        s.send(UPDATE_PLAYERS, appearance(LoginSession.PLAYER_INDEX, s.name), "appearance")
        s.send(OPEN_MAIN_INTERFACE, Buf().p2(MAIN_INTERFACE), "main interface")
        s.send(RECEIVE_CHAT_MESSAGE, Buf().pstr("Welcome to the stand-in world."), "chat")
        s.send(UPDATE_NPCS, npcAdd(), "npcs")
        s.send(106, Buf().p2(CacheBuilder.INVENTORY).p2(3).p2(0).p4(1000).p2(1).p4(1).p2(2).p4(1), "inventory")
        s.npcCount = NPCS.size
    }

    /** What the stand-in player wears: obj id per body slot (65535 none), and a colour index per colour slot. */
    private val WORN = IntArray(12) { 65535 }.also { it[4] = 1; it[7] = 2 }
    private val COLOURS = intArrayOf(0, 1, 2, 3, 4)

    /**
     * UPDATE_PLAYERS entry with the name block (flag 0x08): u16 index, u8 0x08, str name, u8 rights 0,
     * u8 combat level, u16 obj per body slot (12), u8 colour index per colour slot (5).
     */
    private fun appearance(index: Int, name: String): Buf {
        val b = Buf().p2(index).p1(0x08).pstr(name).p1(0).p1(3)
        for (obj in WORN) b.p2(obj)
        for (c in COLOURS) b.p1(c)
        return b
    }

    /**
     * NPC update that adds [NPCS]: 8 bits count of tracked NPCs (0); per new NPC 15 bits slot,
     * 3 bits direction, 5 bits dx (local x offset from the player), 1 bit "has update block" (0),
     * 14 bits type, 1 bit "discard path" (1), 5 bits dz; no terminator is needed because fewer
     * than 27 bits are left.
     */
    private fun npcAdd(): Buf {
        val bits = BitWriter()
        bits.put(8, 0)
        for (n in NPCS) {
            bits.put(15, n[0])
            bits.put(3, n[4])
            bits.put(5, n[2] and 31)
            bits.put(1, 0)
            bits.put(14, n[1])
            bits.put(1, 1)
            bits.put(5, n[3] and 31)
        }
        return Buf().pbytes(bits.toByteArray())
    }

    /** Ticks each session has run (the walking npc's clock). */
    private val ticks = java.util.Collections.synchronizedMap(java.util.WeakHashMap<GameSession, Int>())

    /**
     * Each tick, the NPC update: 8 bits count of tracked NPCs, one bit per NPC (0 unchanged).
     * The first of [NPCS] walks (type 1) one tile every 3rd tick, two tiles one way and two back
     * (directions 1 and 6), and every 10th tick plays [AnimContent.SEQ_BOB]: its "has block" bit
     * is set, the new-NPC list ends with slot 32767, and the block follows byte-aligned:
     * u8 mask 0x10, u16 LE-add seq id, u8 add delay.
     */
    fun tick(s: GameSession) {
        val t = (ticks[s] ?: 0) + 1
        ticks[s] = t
        val walk = t % 3 == 0
        val anim = t % 10 == 0 && s.npcCount > 0
        val bits = BitWriter()
        bits.put(8, s.npcCount)
        for (i in 0 until s.npcCount) {
            if (i != 0 || !(walk || anim)) { bits.put(1, 0); continue }
            bits.put(1, 1)
            if (walk) {
                bits.put(2, 1)
                bits.put(3, if ((t / 3) % 4 < 2) 1 else 6)
                bits.put(1, if (anim) 1 else 0)
            } else {
                bits.put(2, 0)
            }
        }
        val b = Buf()
        if (anim) {
            bits.put(15, 32767)
            b.pbytes(bits.toByteArray()).p1(0x10).p2LEAdd(AnimContent.SEQ_BOB).p1Add(0)
        } else {
            b.pbytes(bits.toByteArray())
        }
        s.sendRaw(UPDATE_NPCS, b.toByteArray(), "tick", quiet = true)
    }

    fun onClientPacket(s: GameSession, opcode: Int, payload: ByteArray) {
        when (opcode) {
            43, 75 -> if (payload.size >= 5) {
                val r = Rd(payload)
                val op = r.g1()
                s.note("${if (opcode == 43) "npc" else "loc"} ${if (op == 6) "examine" else "option $op"}: " +
                    if (opcode == 43) "slot ${r.g2()} type ${r.g2()}" else "loc ${r.g2()} at ${r.g2()},${r.g2()}")
            }
            37, 44, 46, 47, 48, 238, 233, 234, 235, 236 -> if (payload.size >= 10) {
                // Use item (37..48) / target verb: i32 source component, u16 slot, u16 obj, then the target.
                val r = Rd(payload)
                fun comp() = r.g4().let { "component ${it shr 16}:${it and 0xFFFF} slot ${r.g2()} obj ${r.g2()}" }
                val from = comp()
                val target = when (maxOf(listOf(37, 44, 46, 47, 48).indexOf(opcode), listOf(238, 233, 234, 235, 236).indexOf(opcode))) {
                    0 -> "npc slot ${r.g2()}"
                    1 -> "loc ${r.g2()} at ${r.g2()},${r.g2()}"
                    2 -> "ground obj ${r.g2()} at ${r.g2()},${r.g2()}"
                    3 -> "player ${r.g2()}"
                    else -> comp()
                }
                s.note("${if (opcode < 100) "use item" else "target verb"} from $from on $target")
            }
            27 -> if (payload.size >= 3) {
                // The stand-in huffman table gives every byte an 8-bit code, so the text is plain.
                val n = payload[2].toInt() and 0xFF
                s.note("public chat: '${String(payload, 3, minOf(n, payload.size - 3), Charsets.ISO_8859_1)}'")
            }
            89 -> {
                // A client command ("::name" sent without the colons): echoed in the chat box.
                val cmd = Rd(payload).gstr()
                s.send(RECEIVE_CHAT_MESSAGE, Buf().pstr("Stand-in server got command: $cmd"), "command reply")
            }
        }
    }
}

/** Most-significant-bit-first bit packer (the client's PacketBit.readBits). */
class BitWriter {
    private val out = java.io.ByteArrayOutputStream()
    private var cur = 0
    private var used = 0

    fun put(count: Int, value: Int) {
        for (i in count - 1 downTo 0) {
            cur = (cur shl 1) or ((value ushr i) and 1)
            if (++used == 8) { out.write(cur); cur = 0; used = 0 }
        }
    }

    fun toByteArray(): ByteArray {
        if (used > 0) { out.write(cur shl (8 - used)); cur = 0; used = 0 }
        return out.toByteArray()
    }
}
