package client.net

import client.boot.SignLink
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/**
 * A socket stream. Writes go straight to the socket (so the caller's buffer may be reused as soon
 * as [write] returns); reads block until the asked-for bytes arrive.
 */
class ClientStream(socket: Socket?, signLink: SignLink) {

    /**
     * A null socket fails construction with IOException rather than failing later on first use.
     */
    private val socket: Socket = socket ?: throw IOException("no socket")
    private val input: InputStream = this.socket.getInputStream()
    private val output: OutputStream = this.socket.getOutputStream()

    @Volatile private var closed = false

    /** Sends `src[0 until length]`. */
    fun write(src: ByteArray, length: Int) {
        if (closed) throw IOException("closed")
        // Locking on the stream keeps concurrent writes from interleaving, and the flush sends
        // each call's bytes before it returns.
        synchronized(output) {
            output.write(src, 0, length)
            output.flush()
        }
    }

    /** Reads exactly `length` bytes into `dst[offset...]`. */
    fun read(offset: Int, dst: ByteArray, length: Int) {
        if (closed) throw IOException("closed")
        var done = 0
        // InputStream.read may return fewer bytes than asked for, so loop until length is reached;
        // -1 means the peer closed mid-read.
        while (done < length) {
            val n = input.read(dst, offset + done, length - done)
            if (n < 0) throw EOFException()
            done += n
        }
    }

    /** One unsigned byte, blocking. */
    fun readByte(): Int {
        if (closed) throw IOException("closed")
        val b = input.read()
        if (b < 0) throw EOFException()
        return b
    }

    /** Bytes readable without blocking; -1 once the stream is closed. */
    fun available(): Int {
        if (closed) return -1
        return input.available()
    }

    fun close() {
        if (closed) return
        // Set before the socket closes, so other threads fail fast on their next call; a second
        // close does nothing.
        closed = true
        try {
            socket.close()
        } catch (_: IOException) {
        }
    }
}
