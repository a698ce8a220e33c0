package client.scene

import client.cache.Js5Index
import client.net.Packet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Holds the config index that floor types are read from: underlays in group 1 of it, overlays in
 * group 4.
 */
object FloType {

    @JvmField
    var js5FloorIndex: Js5Index? = null

    /** Overlay colours already read, by overlay type. */
    private val overlayColours = HashMap<Int, Int>()

    /**
     * The RGB colour of overlay type [id] (opcode 1: u24 colour; 0 ends the type), or -1 when the
     * type has no colour, so the underlay shows through.
     */
    @JvmStatic
    fun getOverlayRgb(id: Int): Int = overlayColours.getOrPut(id) {
        // A missing file returns -1 from getOverlayRgb without caching it, so a later call reads
        // the file again.
        val packet = Packet(js5FloorIndex?.getFile(4, id) ?: return -1)
        var rgb = -1
        while (true) {
            when (packet.readUnsignedByte()) {
                0 -> break
                // readMedium reads 24 bits, one RGB colour.
                1 -> rgb = packet.readMedium()
            }
        }
        rgb
    }

    @JvmStatic
    fun destroy() {
        js5FloorIndex = null
        // The cache is cleared with the index, so a new index is never answered from old entries.
        overlayColours.clear()
    }
}
