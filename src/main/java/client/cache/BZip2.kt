package client.cache

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.SequenceInputStream

/** The bzip2 decoder for js5 containers, whose streams lack the "BZh1" header. */
object BZip2 {

    private val HEADER = byteArrayOf('B'.code.toByte(), 'Z'.code.toByte(), 'h'.code.toByte(), '1'.code.toByte())

    /**
     * Decompresses `src[srcOff until srcOff + srcLen]` (a headerless bzip2 stream) into
     * `dst[0 until dstLen]` and returns the count of bytes written.
     */
    fun decompress(dst: ByteArray, dstLen: Int, src: ByteArray, srcLen: Int, srcOff: Int): Int {
        // The library decoder needs the "BZh" magic and a block-size digit. '1' is the 100k block
        // size, so those four bytes are prepended.
        val stream = SequenceInputStream(ByteArrayInputStream(HEADER), ByteArrayInputStream(src, srcOff, srcLen))
        BZip2CompressorInputStream(stream).use { input ->
            var done = 0
            while (done < dstLen) {
                val n = input.read(dst, done, dstLen - done)
                if (n < 0) break
                done += n
            }
            // A stream that ends before dstLen bytes is an error, not a partial result. Input past
            // dstLen is never read.
            if (done < dstLen) throw IOException("bzip2 data too short")
            return done
        }
    }

    /** Nothing is kept between calls, so there is nothing to release. */
    fun shutdown() {
    }
}
