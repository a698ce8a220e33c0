package client.cache

import java.io.EOFException
import java.io.IOException
import java.io.RandomAccessFile

/**
 * A random-access file with one position and a read-ahead buffer. Writes go straight to the file
 * and update any buffered copy of the bytes they cover, so reads after writes see the new data.
 * The write buffer size is accepted for the callers' sake; writes are not held back.
 */
class BufferedFile(file: RandomAccessFile, readBufSize: Int, writeBufSize: Int) {

    private var file: RandomAccessFile? = file
    private val readBuf = ByteArray(readBufSize)
    /**
     * -1 means nothing is buffered. Otherwise readBuf holds file bytes [readBufPos, readBufPos +
     * readBufLen).
     */
    private var readBufPos = -1L
    private var readBufLen = 0
    private var position = 0L
    /**
     * Read once here and updated only by write, so changes made to the file outside this object
     * are not seen.
     */
    private var fileLength: Long = file.length()

    @Synchronized
    fun seek(pos: Long) {
        if (pos < 0) throw IOException("negative seek")
        position = pos
    }

    @Synchronized
    fun length(): Long = fileLength

    /** Reads up to `length` bytes into `dst[offset...]`; returns the count, or -1 at the end of the file. */
    @Synchronized
    fun read(dst: ByteArray, offset: Int, length: Int): Int {
        val f = file ?: throw IOException("closed")
        if (length <= 0) return 0
        if (position >= fileLength) return -1
        var done = 0
        while (done < length && position < fileLength) {
            if (readBufPos >= 0 && position >= readBufPos && position < readBufPos + readBufLen) {
                val off = (position - readBufPos).toInt()
                val n = minOf(length - done, readBufLen - off)
                System.arraycopy(readBuf, off, dst, offset + done, n)
                done += n
                position += n
            } else if (length - done >= readBuf.size) {
                f.seek(position)
                val n = f.read(dst, offset + done, length - done)
                if (n <= 0) break
                done += n
                position += n
            } else {
                f.seek(position)
                var filled = 0
                // Near the end of the file this fill can be shorter than the buffer.
                while (filled < readBuf.size) {
                    val n = f.read(readBuf, filled, readBuf.size - filled)
                    if (n <= 0) break
                    filled += n
                }
                readBufPos = position
                readBufLen = filled
                // Nothing could be read even though fileLength says more exists, so the loop stops
                // instead of spinning.
                if (filled == 0) break
            }
        }
        return if (done == 0) -1 else done
    }

    /** Reads exactly `dst.size` bytes; throws EOFException on a short file. */
    fun readFully(dst: ByteArray) {
        readFully(dst, 0, dst.size)
    }

    @Synchronized
    fun readFully(dst: ByteArray, offset: Int, length: Int) {
        var done = 0
        while (done < length) {
            val n = read(dst, offset + done, length - done)
            if (n < 0) throw EOFException()
            done += n
        }
    }

    /** Writes `src[offset until offset + length]` at the position. */
    @Synchronized
    fun write(src: ByteArray, offset: Int, length: Int) {
        val f = file ?: throw IOException("closed")
        if (length <= 0) return
        f.seek(position)
        f.write(src, offset, length)
        // Keep the read buffer coherent with the bytes just written.
        if (readBufPos >= 0) {
            // Example: the buffer covers 100..199 and 100 bytes are written at 150. Then start is
            // 150 and end is 200, and 50 bytes are copied into readBuf from index 50.
            val start = maxOf(position, readBufPos)
            val end = minOf(position + length, readBufPos + readBufLen)
            if (start < end) {
                System.arraycopy(src, offset + (start - position).toInt(), readBuf, (start - readBufPos).toInt(), (end - start).toInt())
            }
        }
        position += length
        // Writing past the end extends the tracked length.
        if (position > fileLength) fileLength = position
    }

    @Synchronized
    fun close() {
        val f = file ?: return
        // Cleared before closing, so later reads and writes throw "closed" and a second close does
        // nothing.
        file = null
        f.close()
    }
}
