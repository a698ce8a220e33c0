package client.chat

import kotlin.jvm.JvmField

/**
 * Huffman codec for chat text, built from the huffman archive (10) table: one byte per symbol
 * (256 symbols) giving its code length in bits, 0 for an unused symbol.
 *
 * Codes are canonical, as in DEFLATE: symbols are ordered by (length, symbol value); the first
 * code is all zeros, each next code is the previous plus one, shifted left when the length grows.
 * Bits are packed most significant first; the last byte is padded with zero bits.
 *
 * Also holds the friend-list world ids (200 slots, parallel to the friend arrays).
 */
object ChatHuffman {
    @JvmField
    var friendWorldIds: IntArray? = IntArray(200)

    /** Code per symbol, right-aligned in [codeLengths] bits. */
    private var codes: IntArray? = null

    private var codeLengths: ByteArray? = null

    /**
     * Decoding tree: node n has children tree[2n] (bit 0) and tree[2n+1] (bit 1). A child value
     * >= 0 is the next node index, a negative value v is the leaf for symbol (-v - 1), and 0 (never
     * a valid child, node 0 is the root) means no code.
     */
    private var tree: IntArray? = null

    /** Builds the codes and the decode tree from the per-symbol code lengths. */
    fun init(lengths: ByteArray) {
        val n = lengths.size
        val lens = lengths.copyOf()
        val codeOf = IntArray(n)
        // For example, lengths A=2, B=1, C=3, D=3 give the order B, A, C, D and the codes 0, 10,
        // 110, 111.
        val order = (0 until n).filter { lens[it].toInt() != 0 }
            .sortedWith(compareBy({ lens[it].toInt() and 0xFF }, { it }))
        var code = 0
        var prevLen = 0
        var first = true
        for (sym in order) {
            val len = lens[sym].toInt() and 0xFF
            if (first) {
                code = 0
                first = false
            } else {
                code = (code + 1) shl (len - prevLen)
            }
            prevLen = len
            codeOf[sym] = code
        }
        // Grows by doubling; node n needs slots 2n and 2n+1.
        var t = IntArray(64)
        var nodes = 1
        for (sym in order) {
            val len = lens[sym].toInt() and 0xFF
            var node = 0
            for (bit in len - 1 downTo 0) {
                val b = (codeOf[sym] ushr bit) and 1
                val slot = node * 2 + b
                if (bit == 0) {
                    t[slot] = -sym - 1
                } else {
                    // A slot that is 0, or that holds a leaf when the lengths are not prefix-free,
                    // gets a new inner node.
                    if (t[slot] <= 0) {
                        if ((nodes + 1) * 2 > t.size) t = t.copyOf(t.size * 2)
                        t[slot] = nodes++
                    }
                    node = t[slot]
                }
            }
        }
        codes = codeOf
        codeLengths = lens
        tree = t
    }

    /**
     * Encodes [len] bytes of [src] from [srcOff] into [dst] at [dstOff]. Returns the number of
     * bytes written. Symbols without a code are skipped.
     */
    fun compress(src: ByteArray, srcOff: Int, len: Int, dst: ByteArray, dstOff: Int): Int {
        val codeOf = codes ?: return 0
        val lens = codeLengths!!
        var bitPos = 0
        for (i in srcOff until srcOff + len) {
            val sym = src[i].toInt() and 0xFF
            val n = lens[sym].toInt() and 0xFF
            if (n == 0) continue
            val code = codeOf[sym]
            for (bit in n - 1 downTo 0) {
                val byteIndex = dstOff + (bitPos shr 3)
                // Each output byte is cleared when its first bit is written, so dst does not have
                // to be zeroed first.
                if (bitPos and 7 == 0) dst[byteIndex] = 0
                if ((code ushr bit) and 1 != 0) {
                    dst[byteIndex] = (dst[byteIndex].toInt() or (0x80 ushr (bitPos and 7))).toByte()
                }
                bitPos++
            }
        }
        // Bits are rounded up to whole bytes; 13 bits give 2.
        return (bitPos + 7) shr 3
    }

    /**
     * Decodes [count] symbols from [src] at [srcOff] into [dst] at [dstOff]. Returns the number of
     * source bytes consumed.
     */
    fun decompress(src: ByteArray, srcOff: Int, dst: ByteArray, dstOff: Int, count: Int): Int {
        if (count == 0) return 0
        val t = tree ?: return 0
        var out = 0
        var node = 0
        var pos = srcOff
        // Stops at the end of src even if fewer than count symbols came out.
        while (out < count && pos < src.size) {
            val b = src[pos++].toInt()
            for (bit in 7 downTo 0) {
                val child = t[node * 2 + ((b ushr bit) and 1)]
                if (child < 0) {
                    dst[dstOff + out++] = (-child - 1).toByte()
                    node = 0
                    // Stops partway through a byte. The remaining bits are padding, but the whole
                    // byte counts as consumed.
                    if (out >= count) break
                } else if (child == 0) {
                    // A bit path with no code: stop on corrupt input.
                    return pos - srcOff
                } else {
                    node = child
                }
            }
        }
        return pos - srcOff
    }

    fun destroy() {
        friendWorldIds = null
        codes = null
        codeLengths = null
        tree = null
    }
}
