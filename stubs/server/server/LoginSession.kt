// STAND-IN: part of the stand-in host server used to run the client locally. It is not the
// game's real server; it accepts the login that the client's LoginScreen.login() sends.
package server

import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket

/**
 * The login exchange after the first byte (14):
 *   server: u8 0 (go on), i64 server key
 *   client: u8 16 (new login) or 18 (reconnect), u16 block length, then the block: i32 revision,
 *           u8 flag, i64 client key, i64 server key, i64 base-37 name, string password, 24 bytes
 *   server: u8 response; 2 = logged in, followed by u8 rights, u8 flag, u8 reflection check,
 *           u16 player index, u8 members, i32 last address; 15 = reconnected; others refuse.
 */
class LoginSession(
    private val server: StandInServer,
    private val socket: Socket,
    private val tag: String,
    private val world: Int,
) {
    fun run(input: DataInputStream, out: OutputStream) {
        val serverKey = (Math.random() * 99999999.0).toLong() shl 32 or (Math.random() * 99999999.0).toLong()
        out.write(Buf().p1(0).p8(serverKey).toByteArray())
        out.flush()

        val type = input.readUnsignedByte()
        if (type != 16 && type != 18) {
            server.log("$tag login: unexpected block type $type")
            out.write(RESPONSE_MALFORMED)
            out.flush()
            return
        }
        val length = input.readUnsignedShort()
        val block = ByteArray(length)
        input.readFully(block)
        val r = Rd(block)
        val revision = r.g4()
        val flag = r.g1()
        val clientKey = r.g8()
        val echoedKey = r.g8()
        val nameHash = r.g8()
        val password = r.gstr()
        val name = nameFromHash(nameHash)
        val reconnect = type == 18
        server.log("$tag login ${if (reconnect) "(reconnect) " else ""}name '$name' revision $revision flag $flag password ${"*".repeat(password.length)} (${r.remaining} bytes after)")

        val refusal = server.opts.refuse.entries.firstOrNull { nameToHash(it.key) == nameHash }?.value
        val code = when {
            revision != server.opts.revision -> RESPONSE_OUT_OF_DATE
            echoedKey != serverKey -> RESPONSE_BAD_SESSION
            password.isEmpty() -> RESPONSE_INVALID
            refusal != null -> refusal
            reconnect -> RESPONSE_RECONNECTED
            else -> RESPONSE_OK
        }
        val b = Buf().p1(code)
        if (code == RESPONSE_OK) {
            val members = world in server.opts.members
            b.p1(0).p1(0).p1(0).p2(PLAYER_INDEX).p1(if (members) 1 else 0).p4(0x7F000001)
        }
        out.write(b.toByteArray())
        out.flush()
        server.log("$tag login '$name' -> response $code")
        if (code != RESPONSE_OK && code != RESPONSE_RECONNECTED) return
        GameSession(server, socket, "$tag[$name]", world, name, out).run(input, !reconnect)
    }

    companion object {
        const val OPCODE = 14
        const val RESPONSE_OK = 2
        const val RESPONSE_INVALID = 3
        const val RESPONSE_OUT_OF_DATE = 6
        const val RESPONSE_BAD_SESSION = 10
        const val RESPONSE_RECONNECTED = 15
        const val RESPONSE_MALFORMED = 22
        const val PLAYER_INDEX = 1

        /** Base-37 name hash: '_'/space 0, a-z 1..26, 0-9 27..36, trailing blanks dropped. */
        fun nameToHash(name: String): Long {
            var h = 0L
            for (ch in name.take(12)) {
                h *= 37L
                when (ch) {
                    in 'A'..'Z' -> h += (ch - 'A' + 1).toLong()
                    in 'a'..'z' -> h += (ch - 'a' + 1).toLong()
                    in '0'..'9' -> h += (ch - '0' + 27).toLong()
                }
            }
            while (h != 0L && h % 37L == 0L) h /= 37L
            return h
        }

        fun nameFromHash(hash: Long): String {
            if (hash <= 0L) return "?"
            val sb = StringBuilder()
            var h = hash
            while (h != 0L) {
                val s = (h % 37L).toInt()
                h /= 37L
                sb.append(if (s == 0) ' ' else if (s <= 26) 'a' + (s - 1) else '0' + (s - 27))
            }
            return sb.reverse().toString()
        }
    }
}
