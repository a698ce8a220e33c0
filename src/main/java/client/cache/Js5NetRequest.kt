package client.cache

import client.util.DoublyLinkable
import kotlin.jvm.JvmField

/** Network request used by the js5 sub-system. */
class Js5NetRequest : DoublyLinkable() {

    /**
     * CRC the downloaded data is expected to match.
     */
    @JvmField var expectedCrc: Int = 0
    @JvmField var headerPadding: Byte = 0
    @JvmField var provider: Js5Provider? = null
}
