package client.boot

import client.net.PrivilegedRequest
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.Socket

/**
 * Opens the cache's files in one cache folder, and serves requests to open a socket or start a
 * thread on its own thread. Each request is polled through [PrivilegedRequest.status] (0 pending,
 * 1 done, 2 failed) and [PrivilegedRequest.result].
 */
class SignLink(cacheId: Int) : Runnable {

    @JvmField var cacheDatFile: RandomAccessFile? = null

    @JvmField var cacheIdxFiles: Array<RandomAccessFile?>? = null

    @JvmField var cacheIdx255: RandomAccessFile? = null

    @JvmField var randomDatFile: RandomAccessFile? = null

    /**
     * Requests run one at a time, in submission order, on the SignLink thread. Every access to the
     * queue holds its lock.
     */
    private val queue = ArrayDeque<Pair<PrivilegedRequest, () -> Any?>>()

    @Volatile private var stopped = false

    init {
        // Any file that cannot be opened leaves every handle null, and the client runs without a
        // disk cache.
        try {
            val dir = File(CACHE_FOLDER, cacheId.toString())
            dir.mkdirs()
            cacheDatFile = RandomAccessFile(File(dir, "main_file_cache.dat2"), "rw")
            // Opens idx0 through idx15. If any open throws partway, the catch below sets every
            // handle back to null.
            cacheIdxFiles = Array(16) { RandomAccessFile(File(dir, "main_file_cache.idx$it"), "rw") }
            cacheIdx255 = RandomAccessFile(File(dir, "main_file_cache.idx255"), "rw")
            randomDatFile = RandomAccessFile(File(dir, "random.dat"), "rw")
        } catch (_: IOException) {
            cacheDatFile = null
            cacheIdxFiles = null
            cacheIdx255 = null
            randomDatFile = null
        }
        val thread = Thread(this, "SignLink")
        // As a daemon, this thread does not keep the JVM running when the client exits.
        thread.isDaemon = true
        thread.start()
    }

    fun submitOpenSocketRequest(host: String?, port: Int): PrivilegedRequest =
        submit { Socket(host, port).apply { soTimeout = 30000; tcpNoDelay = true } }

    /**
     * On success the result is the started Thread.
     */
    fun submitStartThreadRequest(priority: Int, runnable: Runnable): PrivilegedRequest? =
        submit { Thread(runnable).apply { isDaemon = true; this.priority = priority; start() } }

    private fun submit(action: () -> Any?): PrivilegedRequest {
        val request = PrivilegedRequest()
        synchronized(queue) {
            queue.addLast(Pair(request, action))
            (queue as Object).notifyAll()
        }
        return request
    }

    override fun run() {
        while (!stopped) {
            val next: Pair<PrivilegedRequest, () -> Any?>
            synchronized(queue) {
                // Re-checked after every wake-up because wait can return spuriously. Interrupts
                // are swallowed and the loop waits again.
                while (queue.isEmpty() && !stopped) {
                    try {
                        (queue as Object).wait()
                    } catch (_: InterruptedException) {
                    }
                }
                // Requests still queued when stopped are dropped, and their status stays 0.
                if (stopped) return
                next = queue.removeFirst()
            }
            try {
                // The result is assigned before status becomes 1.
                next.first.result = next.second()
                next.first.status = 1
            } catch (_: Exception) {
                next.first.status = 2
            }
        }
    }

    /** Ends the request thread. */
    fun stop() {
        synchronized(queue) {
            // Setting the flag under the lock means the waiting thread cannot check it and then
            // miss this notify.
            stopped = true
            (queue as Object).notifyAll()
        }
    }

    companion object {
        /** The folder that holds one cache folder per cache id. */
        const val CACHE_FOLDER = "cache"
    }
}
