package client.cache

import java.util.zip.CRC32
import kotlin.jvm.JvmField

object Crc32State {

    @JvmField var crc32: CRC32? = CRC32()

    /** The CRC-32 lookup table (reflected polynomial 0xEDB88320). */
    @JvmField var crcTable: IntArray? = IntArray(256) { n ->
        var c = n
        for (k in 0 until 8) {
            // -0x12477ce0 is 0xEDB88320 as a signed Int.
            c = if (c and 1 != 0) (c ushr 1) xor -0x12477ce0 else c ushr 1
        }
        c
    }

    /** CRC-32 of `data[offset until end]`: the first argument is the end (exclusive) of the range. */
    fun crc32(end: Int, offset: Int, data: ByteArray): Int {
        var table = crcTable
        // Rebuilt here if destroy has dropped the table.
        if (table == null) {
            table = IntArray(256) { n ->
                var c = n
                for (k in 0 until 8) {
                    c = if (c and 1 != 0) (c ushr 1) xor -0x12477ce0 else c ushr 1
                }
                c
            }
            crcTable = table
        }
        var crc = -1
        for (i in offset until end) {
            crc = (crc ushr 8) xor table[(crc xor data[i].toInt()) and 0xFF]
        }
        // The start value -1 and the final inversion are the standard CRC-32 steps. An empty range
        // (offset >= end) gives 0.
        return crc.inv()
    }

    fun destroy() {
        // crc32() uses only the table, never this field.
        crc32 = null
        crcTable = null
    }
}
