package client.config

import java.io.File
import java.io.FileInputStream
import java.util.Properties

// Runtime configuration loaded from `config/server.properties`.
//
// `config/server.properties` (simple `key=value`):
//   server.address=127.0.0.1   # host of the server; a bare host / IP - no scheme (http is
//                              # assumed), no port
//   worldlist.port=8080        # the HTTP port used for the derived world-list URL
//   worldlist.url=...          # OPTIONAL full world-list URL; empty = derived from the two above
object Configuration {

    /** Host of the server. */
    var SERVER_ADDRESS: String = "127.0.0.1"

    /** HTTP port used when deriving the world-list URL. */
    var WORLDLIST_PORT: Int = 8080

    /**
     * Full world-list URL, or empty to derive `http://{server}:{port}/slr.ws?order=LPWM`.
     */
    var WORLDLIST_URL: String = ""

    /**
     * Safe to call only at startup or with defaults in place: every missing key keeps the current
     * field value, so a second call layers over the first.
     */
    fun read() {
        val file = File("config/server.properties")
        if (!file.exists()) {
            println("[config] config/server.properties not found - using defaults (server=$SERVER_ADDRESS)")
            return
        }
        try {
            val props = Properties()
            FileInputStream(file).use { props.load(it) }
            SERVER_ADDRESS = props.getProperty("server.address", SERVER_ADDRESS).trim()
            // A non-numeric port (e.g. "80x") yields null from toIntOrNull and keeps the previous
            // port rather than failing the whole load.
            WORLDLIST_PORT = props.getProperty("worldlist.port", WORLDLIST_PORT.toString()).trim().toIntOrNull() ?: WORLDLIST_PORT
            // Defaults to empty, not the current value, so removing the key reverts to the derived
            // URL.
            WORLDLIST_URL = props.getProperty("worldlist.url", "").trim()
            println("[config] loaded config/server.properties (server=$SERVER_ADDRESS worldlist=${worldlistUrl()})")
        } catch (e: Exception) {
            println("[config] failed to read config/server.properties (${e.message}) - using defaults")
        }
    }

    /** The world-list URL to request, resolving a configured override or the derived one. */
    fun worldlistUrl(): String =
        if (WORLDLIST_URL.isNotEmpty()) WORLDLIST_URL
        else "http://$SERVER_ADDRESS:$WORLDLIST_PORT/slr.ws?order=LPWM"
}
