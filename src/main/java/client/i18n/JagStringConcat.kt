/*
 * Joins JagStrings by summing the lengths of the non-null parts, copying their bytes into a shared
 * scratch buffer and returning a new string that holds a trimmed copy. Both public overloads go
 * through the synchronized concat, so two callers never write the scratch buffer at once. After
 * destroy, the next call allocates a new buffer.
 */
package client.i18n

import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

/** Concatenation of [JagString]s. */
object JagStringConcat {

    /** Scratch buffer reused between calls; [destroy] frees it. */
    private var scratch: ByteArray? = null

    /** A new string made of [parts] in order; null parts are skipped. */
    @JvmStatic
    fun concatStrings(vararg parts: JagString?): JagString = concat(parts)

    /**
     * A vararg and an array parameter have the same JVM signature, so this overload needs its own
     * JVM name.
     */
    @JvmStatic
    @JvmName("concatStringsArray")
    fun concatStrings(parts: Array<JagString?>): JagString = concat(parts)

    @Synchronized
    private fun concat(parts: Array<out JagString?>): JagString {
        var total = 0
        for (part in parts) {
            if (part != null) {
                total += part.length
            }
        }
        var buf = scratch
        // The buffer only grows: a first call totalling 10 bytes allocates 256, and a later
        // 300-byte call replaces it with 300.
        if (buf == null || buf.size < total) {
            buf = ByteArray(maxOf(total, 256))
            scratch = buf
        }
        var pos = 0
        for (part in parts) {
            // Zero-length parts are skipped, so their bytes array is only dereferenced when there
            // is something to copy.
            if (part != null && part.length > 0) {
                System.arraycopy(part.bytes!!, 0, buf, pos, part.length)
                pos += part.length
            }
        }
        val out = JagString()
        // Copies exactly total bytes, so the result does not share the scratch buffer that the
        // next call overwrites.
        out.bytes = buf.copyOf(total)
        out.length = total
        return out
    }

    fun destroy() {
        scratch = null
    }
}
