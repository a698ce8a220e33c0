package client.worldlist

import client.boot.SignLink

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads [url] on a background thread (started through the SignLink). [pollResponse] returns
 * null while the download runs and the whole body once it is done; it throws if it failed.
 */
public class WorldList(signLink: SignLink, private val url: URL) : Runnable {
    /**
     * Written by the download thread and read by pollers; volatile makes the finished array
     * visible to them.
     */
    @Volatile
    private var body: ByteArray? = null

    @Volatile
    private var failure: IOException? = null

    init {
        // With no request back from the SignLink, a daemon thread does the download so it still
        // runs and never holds the JVM open at exit.
        if (signLink.submitStartThreadRequest(1, this) == null) {
            val thread = Thread(this, "worldlist")
            thread.isDaemon = true
            thread.start()
        }
    }

    override fun run() {
        try {
            val connection = url.openConnection()
            // Ten-second limits on connect and on each read, so a stalled server ends as a failure
            // instead of leaving pollResponse null forever.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.useCaches = false
            // Any status but 200 is a failure, and its body is never read.
            if (connection is HttpURLConnection && connection.responseCode != 200) {
                throw IOException("world list: HTTP " + connection.responseCode)
            }
            val out = ByteArrayOutputStream()
            connection.getInputStream().use { input ->
                val chunk = ByteArray(4096)
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) {
                        break
                    }
                    out.write(chunk, 0, n)
                }
            }
            // Set only after the last chunk, so a poller never sees a partial body.
            body = out.toByteArray()
        } catch (e: IOException) {
            failure = e
        } catch (e: RuntimeException) {
            // Wrapped so that pollResponse has one exception type to throw.
            failure = IOException(e)
        }
    }

    /** The body once downloaded, else null. Throws the download's error if it failed. */
    public fun pollResponse(): ByteArray? {
        // Checked before the body, and rethrown on every poll rather than once.
        val error = failure
        if (error != null) {
            throw error
        }
        return body
    }

    public companion object {
        @JvmField
        public var worldEntries: Array<WorldEntry?>? = null
    }
}
