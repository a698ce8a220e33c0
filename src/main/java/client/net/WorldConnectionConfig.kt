/*
 * Holds connection and login state as mutable singleton fields, along with two pure helpers. One
 * helper renders a packed 32-bit address as dotted text. The other rotates a coordinate inside an
 * 8-wide grid. destroy releases the nullable references together, and readers must then cope with
 * null. That includes js5HandshakePacket, which is allocated once when the object initializes and
 * is never recreated here.
 */
package client.net

import client.i18n.GermanLocalization
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.world3d.World3DHost

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object WorldConnectionConfig {

    @OriginalMember(owner = "client!mc", name = "o", descriptor = "I")
    var worldId = 1

    @OriginalMember(owner = "client!ve", name = "n", descriptor = "Ljava/lang/String;")
    var serverHost: String? = null

    @OriginalMember(owner = "client!fc", name = "r", descriptor = "[Lclient!ec;")
    var cs1Strings: Array<JagString?>? = null

    @OriginalMember(owner = "client!fc", name = "y", descriptor = "[I")
    var mapRegionIds: IntArray? = null

    @OriginalMember(owner = "client!fc", name = "E", descriptor = "I")
    var worldPort = 0

    @OriginalMember(owner = "client!dd", name = "L", descriptor = "I")
    var worldPortAlt = 0

    @OriginalMember(owner = "client!be", name = "D", descriptor = "I")
    var worldPortOverride = 0

    @OriginalMember(owner = "client!ka", name = "Yc", descriptor = "I")
    var worldType = 0

    @OriginalMember(owner = "client!bc", name = "d", descriptor = "Lclient!cc;")
    var privilegedRequest: PrivilegedRequest? = null

    @OriginalMember(owner = "client!bc", name = "w", descriptor = "Z")
    var membersWorld = false

    @OriginalMember(owner = "client!fc", name = "z", descriptor = "I")
    var keyFocusIndex = 0

    @OriginalMember(owner = "client!fc", name = "B", descriptor = "I")
    var loginTimer = 0

    @OriginalMember(owner = "client!hc", name = "f", descriptor = "I")
    var loginState = 0

    @OriginalMember(owner = "client!t", name = "n", descriptor = "I")
    var loginRetryCount = 0

    @OriginalMember(owner = "client!we", name = "a", descriptor = "I")
    var loginFlag = 0

    @OriginalMember(owner = "client!u", name = "H", descriptor = "Lclient!ge;")
    var js5HandshakePacket: PacketBit? = PacketBit(5000)

    @OriginalMember(owner = "client!oa", name = "G", descriptor = "J")
    var usernameHash = 0L

    @OriginalMember(owner = "client!uf", name = "h", descriptor = "I")
    var playerRights = 0

    @OriginalMember(owner = "client!pe", name = "e", descriptor = "Z")
    var reflectionCheckEnabled = false

    @OriginalMember(owner = "client!qf", name = "s", descriptor = "I")
    var logoutCountdownSeconds = 0

    @JvmStatic
    @OriginalMember(owner = "client!df", name = "a", descriptor = "(II)Lclient!ec;")
    fun formatIpAddress(
        @OriginalArg(1) address: Int,
    ): JagString {
        // Extracts the four octets, most significant first, by shifting and masking each with 0xFF
        // so a negative Int's sign bits never leak into an octet. For example, 0xC0A80001 yields
        // 192, 168, 0 and 1, joined by IP_DOT_SEPARATOR.
        return JagStringConcat.concatStrings(
            World3DHost.intToString(address ushr 24 and 0xFF),
            GermanLocalization.IP_DOT_SEPARATOR,
            World3DHost.intToString(address ushr 16 and 0xFF),
            GermanLocalization.IP_DOT_SEPARATOR,
            World3DHost.intToString(address ushr 8 and 0xFF),
            GermanLocalization.IP_DOT_SEPARATOR,
            World3DHost.intToString(address and 0xFF),
        )
    }

    @OriginalMember(owner = "client!fc", name = "a", descriptor = "(IIII)I")
    fun rotateChunkX(
        @OriginalArg(0) rotation: Int,
        @OriginalArg(1) x: Int,
        @OriginalArg(3) z: Int,
    ): Int {
        // Only the low two bits of rotation count, so 5 behaves like 1. Each quarter turn either
        // swaps x and z or mirrors one of them within 0..7. For example, rotation 2 with x = 3
        // returns 7 - 3 = 4, and rotation 1 returns z.
        return when (rotation and 0x3) {
            0 -> x
            1 -> z
            2 -> 7 - x
            else -> 7 - z
        }
    }

    @OriginalMember(owner = "client!fc", name = "d", descriptor = "(I)V")
    fun destroy() {
        // Clears only the reference fields. Ports, counters, flags, worldId and usernameHash keep
        // their values.
        mapRegionIds = null
        cs1Strings = null
        privilegedRequest = null
        js5HandshakePacket = null
        serverHost = null
    }
}
