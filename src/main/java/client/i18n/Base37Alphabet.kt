package client.i18n

import kotlin.jvm.JvmStatic

/**
 * Base-37 name hashes. Symbol values: 0 = '_' (blank, the space of safe names), 1..26 = 'a'..'z',
 * 27..36 = '0'..'9'. A name of up to 12 symbols hashes to sum(symbol[i] * 37^(n-1-i)), with
 * trailing blanks stripped ([JagString.nameToLong]).
 */
object Base37Alphabet {

    /** 37^12: every valid hash is below this. */
    private const val LIMIT = 6582952005840035281L

    private var symbols: ByteArray? = buildTable()

    private fun buildTable(): ByteArray {
        val table = ByteArray(37)
        table[0] = '_'.code.toByte()
        for (i in 0 until 26) {
            table[1 + i] = ('a'.code + i).toByte()
        }
        for (i in 0 until 10) {
            table[27 + i] = ('0'.code + i).toByte()
        }
        return table
    }

    /**
     * Decodes [hash] back to a safe name (lower case, '_' for blanks), or null when no valid name
     * has this hash (<= 0, 12 symbols exceeded, or a trailing blank).
     */
    @JvmStatic
    fun decodeBase37Name(hash: Long): JagString? {
        // A multiple of 37 ends in symbol 0, a trailing blank that nameToLong always strips, so no
        // name hashes to it.
        if (hash <= 0L || hash >= LIMIT || hash % 37L == 0L) {
            return null
        }
        // The table is rebuilt after destroy, so decoding still works.
        val table = symbols ?: buildTable().also { symbols = it }
        val out = ByteArray(12)
        var n = 0
        var h = hash
        while (h != 0L) {
            val rem = (h % 37L).toInt()
            h /= 37L
            // Symbols come out last first and fill from the end. They fit in 12 slots because hash
            // < 37^12.
            out[11 - n] = table[rem]
            n++
        }
        val str = JagString()
        str.bytes = out.copyOfRange(12 - n, 12)
        str.length = n
        return str
    }

    fun destroy() {
        symbols = null
    }
}
