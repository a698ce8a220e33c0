package client.i18n

import kotlin.jvm.JvmField

/** CP1252 characters of the bytes 0x80..0x9F (0 where the code page leaves a byte unused). */
object Cp1252Decoder {

    /**
     * Indexed by byte - 0x80. JagString keeps its own copy of these characters and does not read
     * this one.
     */
    @JvmField var table: CharArray? = charArrayOf(
        '\u20ac', '\u0000', '\u201a', '\u0192', '\u201e', '\u2026', '\u2020', '\u2021',
        '\u02c6', '\u2030', '\u0160', '\u2039', '\u0152', '\u0000', '\u017d', '\u0000',
        '\u0000', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022', '\u2013', '\u2014',
        '\u02dc', '\u2122', '\u0161', '\u203a', '\u0153', '\u0000', '\u017e', '\u0178',
    )

    /**
     * table is null after this, so readers must allow for that.
     */
    fun destroy() {
        table = null
    }
}
