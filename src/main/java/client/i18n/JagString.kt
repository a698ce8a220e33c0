package client.i18n

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Byte string: one CP1252 byte per character. Only the first [length] bytes of [bytes] belong to
 * the string.
 */
class JagString {

    /**
     * Whenever length > 0, bytes must be non-null and hold at least length entries, because the
     * methods read it with !!.
     */
    @JvmField var length: Int = 0

    @JvmField var bytes: ByteArray? = null

    fun length(): Int = length

    /** Exact, case-sensitive comparison; false for null. */
    fun equalsJagString(other: JagString?): Boolean {
        if (other == null || other.length != length) {
            return false
        }
        val a = bytes
        val b = other.bytes
        for (i in 0 until length) {
            if (a!![i] != b!![i]) {
                return false
            }
        }
        return true
    }

    /** Comparison ignoring case (ASCII and Latin-1 letters); false for null. */
    fun equalsIgnoreCase(other: JagString?): Boolean {
        if (other == null || other.length != length) {
            return false
        }
        val a = bytes
        val b = other.bytes
        for (i in 0 until length) {
            // lower folds A..Z and Latin-1 0xC0..0xDE by adding 32, but skips 0xD7, which is not a
            // letter.
            if (lower(a!![i].toInt() and 0xFF) != lower(b!![i].toInt() and 0xFF)) {
                return false
            }
        }
        return true
    }

    /** Case-sensitive prefix test. */
    fun startsWith(prefix: JagString): Boolean {
        if (prefix.length > length) {
            return false
        }
        val a = bytes
        val b = prefix.bytes
        for (i in 0 until prefix.length) {
            if (a!![i] != b!![i]) {
                return false
            }
        }
        return true
    }

    /** The bytes from [start] to the end (empty when [start] is past the end). */
    fun substringFrom(start: Int): JagString {
        // A negative start gives the whole string and a start past the end gives an empty one.
        val from = start.coerceIn(0, length)
        return of(bytes, from, length - from)
    }

    /** Strips leading and trailing blanks (bytes <= 32, and the non-breaking space 160). */
    fun trim(): JagString {
        var start = 0
        var end = length
        val b = bytes
        while (start < end && isBlank(b!![start].toInt() and 0xFF)) {
            start++
        }
        while (end > start && isBlank(b!![end - 1].toInt() and 0xFF)) {
            end--
        }
        // When nothing is stripped the result is this same object, not a copy.
        if (start == 0 && end == length) {
            return this
        }
        return of(b, start, end - start)
    }

    /**
     * Parses a signed decimal number, e.g. "-12" or "+5". Invalid or empty input gives 0, and a
     * value outside the Int range is clamped.
     */
    fun parseIntBase10(): Int {
        val b = bytes
        var i = 0
        var negative = false
        if (length > 0) {
            val c = b!![0].toInt()
            if (c == '-'.code || c == '+'.code) {
                negative = c == '-'.code
                i = 1
            }
        }
        // A lone "-" or "+" gives 0, the same as empty input.
        if (i >= length) {
            return 0
        }
        var value = 0L
        while (i < length) {
            val d = (b!![i].toInt() and 0xFF) - '0'.code
            if (d !in 0..9) {
                return 0
            }
            value = value * 10 + d
            // Capping at 2^31 keeps value bounded on long digit runs while "-2147483648" still
            // parses exactly. Positive values above Int.MAX_VALUE are clamped when the result is
            // converted.
            if (value > 0x80000000L) {
                value = 0x80000000L
            }
            i++
        }
        if (negative) {
            value = -value
        }
        return value.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Canonical stored form of a player name: lower-case letters and digits, every other
     * character '_', leading and trailing '_' removed, at most 12 characters.
     */
    fun toSafeName(): JagString {
        val out = ByteArray(12)
        var n = 0
        var pendingBlank = false
        val b = bytes
        for (i in 0 until length) {
            var c = b!![i].toInt() and 0xFF
            if (c in 'A'.code..'Z'.code) {
                c += 32
            }
            if (c in 'a'.code..'z'.code || c in '0'.code..'9'.code) {
                // A run of other characters becomes one '_', and only between kept characters. For
                // example, "  Ab  Cd!" becomes "ab_cd".
                if (pendingBlank && n > 0) {
                    if (n >= 12) break
                    out[n++] = '_'.code.toByte()
                }
                pendingBlank = false
                if (n >= 12) break
                out[n++] = c.toByte()
            } else {
                pendingBlank = true
            }
        }
        return of(out, 0, n)
    }

    /** Display form of a name: '_' becomes a space and each word starts with a capital. */
    fun toDisplayName(): JagString {
        // Only letters change case. For example, "ab_cd" becomes "Ab Cd".
        val out = ByteArray(length)
        var wordStart = true
        val b = bytes
        for (i in 0 until length) {
            var c = b!![i].toInt() and 0xFF
            if (c == '_'.code || c == ' '.code) {
                c = ' '.code
                wordStart = true
            } else if (wordStart) {
                if (c in 'a'.code..'z'.code) {
                    c -= 32
                }
                wordStart = false
            } else if (c in 'A'.code..'Z'.code) {
                c += 32
            }
            out[i] = c.toByte()
        }
        return of(out, 0, length)
    }

    /**
     * Base-37 hash of the name (see [Base37Alphabet]): per character h = h*37 + symbol, with
     * 'a'..'z' (either case) = 1..26, '0'..'9' = 27..36 and anything else = 0 (blank); only the
     * first 12 characters count, and trailing blanks are stripped.
     */
    fun nameToLong(): Long {
        var hash = 0L
        val b = bytes
        for (i in 0 until minOf(length, 12)) {
            val c = b!![i].toInt() and 0xFF
            // For example, "ab" gives 1 * 37 + 2 = 39.
            hash *= 37L
            when (c) {
                in 'A'.code..'Z'.code -> hash += (c + 1 - 'A'.code).toLong()
                in 'a'.code..'z'.code -> hash += (c + 1 - 'a'.code).toLong()
                in '0'.code..'9'.code -> hash += (c + 27 - '0'.code).toLong()
            }
        }
        // For example, "a_" first gives 37 and ends as 1, the same as "a". A name of blanks only
        // gives 0.
        while (hash != 0L && hash % 37L == 0L) {
            hash /= 37L
        }
        return hash
    }

    /** A copy of the first [length] bytes. */
    fun toByteArray(): ByteArray {
        val out = ByteArray(length)
        if (length > 0) {
            System.arraycopy(bytes!!, 0, out, 0, length)
        }
        return out
    }

    /** Decodes the bytes as CP1252, for debugging and for APIs that take a java String. */
    override fun toString(): String {
        val chars = CharArray(length)
        val b = bytes
        for (i in 0 until length) {
            chars[i] = decodeCp1252(b!![i].toInt() and 0xFF)
        }
        return String(chars)
    }

    companion object {

        /** CP1252 characters of bytes 0x80..0x9F (0 where the code page leaves the byte unused). */
        private const val CP1252_HIGH =
            "\u20ac\u0000\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u0000\u017d\u0000" +
                "\u0000\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u0000\u017e\u0178"

        /** Builds a string from a Java string, one CP1252 byte per char ('?' when unmappable). */
        @JvmStatic
        fun literal(s: String): JagString {
            val out = ByteArray(s.length)
            for (i in s.indices) {
                out[i] = encodeCp1252(s[i]).toByte()
            }
            val str = JagString()
            str.bytes = out
            str.length = out.size
            return str
        }

        private fun encodeCp1252(c: Char): Int {
            val code = c.code
            if (code in 1..0x7F || code in 0xA0..0xFF) {
                return code
            }
            if (code == 0) {
                return 0
            }
            val index = CP1252_HIGH.indexOf(c)
            return if (index >= 0) 0x80 + index else '?'.code
        }

        private fun decodeCp1252(b: Int): Char {
            if (b in 0x80..0x9F) {
                val c = CP1252_HIGH[b - 0x80]
                return if (c.code == 0) b.toChar() else c
            }
            return b.toChar()
        }

        /**
         * This always copies. off + len must lie within src.
         */
        private fun of(src: ByteArray?, off: Int, len: Int): JagString {
            val out = ByteArray(len)
            if (len > 0) {
                System.arraycopy(src!!, off, out, 0, len)
            }
            val str = JagString()
            str.bytes = out
            str.length = len
            return str
        }

        private fun lower(c: Int): Int =
            if (c in 'A'.code..'Z'.code || c in 0xC0..0xDE && c != 0xD7) c + 32 else c

        private fun isBlank(c: Int): Boolean = c <= 32 || c == 160
    }
}
