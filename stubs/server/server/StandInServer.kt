// STAND-IN: this is a stand-in for the game's host server, which is not rebuilt. It exists only so
// the client can be run and checked locally: it serves placeholder content and a minimal world.
package server

import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.BufferedReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Command-line options. */
class Options {
    val worlds = ArrayList<Int>()
    val members = HashSet<Int>()
    val refuse = HashMap<String, Int>()
    val bumps = ArrayList<Pair<Int, Int>>()
    val corrupt = HashMap<Int, AtomicInteger>()
    var full = false
    var revision = 468
    var script: String? = null
    var httpPort: Int? = null
    var compress = true

    companion object {
        const val USAGE = """usage: server.StandInServer [options]
  --worlds 1,2          world ids to serve (js5+login on 40000+id and 50000+id); default 1,2
  --members 2           world ids listed as members worlds (default: 2)
  --refuse NAME[:CODE]  refuse a login for NAME with CODE (default 3, invalid username/password)
  --bump A/G | A        raise the version of group G of archive A (or of archive A's index)
  --corrupt A/G[:N]     send group G of archive A with a byte flipped, N times (default always)
  --full                answer every js5 handshake with 7 (server full)
  --revision N          expected client revision (default 468; others get 6, out of date)
  --script FILE         packets (<opcode> <hex>) sent to each player after login; 'wait MS' pauses
  --http-port N         world list port (default: worldlist.port of config/server.properties, or 8080)
  --no-compress         serve groups uncompressed instead of gzip"""

        private fun archiveGroup(s: String): Pair<Int, Int> {
            val p = s.split('/')
            return if (p.size == 1) Pair(255, p[0].toInt()) else Pair(p[0].toInt(), p[1].toInt())
        }

        fun parse(args: Array<String>): Options {
            val o = Options()
            var membersGiven = false
            var i = 0
            fun next(): String {
                if (i + 1 >= args.size) { System.err.println(USAGE); kotlin.system.exitProcess(2) }
                return args[++i]
            }
            while (i < args.size) {
                when (val a = args[i]) {
                    "--worlds", "--world" -> next().split(',').filter { it.isNotBlank() }.forEach { o.worlds.add(it.trim().toInt()) }
                    "--members" -> { membersGiven = true; next().split(',').filter { it.isNotBlank() }.forEach { o.members.add(it.trim().toInt()) } }
                    "--refuse" -> {
                        val v = next()
                        val c = v.lastIndexOf(':')
                        if (c > 0) o.refuse[v.substring(0, c).lowercase()] = v.substring(c + 1).toInt()
                        else o.refuse[v.lowercase()] = 3
                    }
                    "--bump" -> o.bumps.add(archiveGroup(next()))
                    "--corrupt" -> {
                        val v = next()
                        val c = v.indexOf(':')
                        val ag = archiveGroup(if (c > 0) v.substring(0, c) else v)
                        o.corrupt[Js5Store.key(ag.first, ag.second)] = AtomicInteger(if (c > 0) v.substring(c + 1).toInt() else Int.MAX_VALUE)
                    }
                    "--full" -> o.full = true
                    "--revision" -> o.revision = next().toInt()
                    "--script" -> o.script = next()
                    "--http-port" -> o.httpPort = next().toInt()
                    "--no-compress" -> o.compress = false
                    "-h", "--help" -> { println(USAGE); kotlin.system.exitProcess(0) }
                    else -> { System.err.println("unknown option $a\n$USAGE"); kotlin.system.exitProcess(2) }
                }
                i++
            }
            if (o.worlds.isEmpty()) { o.worlds.add(1); o.worlds.add(2) }
            if (!membersGiven) o.members.add(2)
            return o
        }
    }
}

class StandInServer(val opts: Options) {
    lateinit var store: Js5Store
    val sessions = CopyOnWriteArrayList<GameSession>()
    private val connectionIds = AtomicInteger()
    private val loopback: InetAddress = InetAddress.getLoopbackAddress()

    fun log(msg: String) {
        synchronized(this) { println(msg) }
    }

    fun shouldCorrupt(archive: Int, group: Int): Boolean {
        val left = opts.corrupt[Js5Store.key(archive, group)] ?: return false
        while (true) {
            val n = left.get()
            if (n <= 0) return false
            if (left.compareAndSet(n, n - 1)) return true
        }
    }

    fun start() {
        val t0 = System.currentTimeMillis()
        val archives = CacheBuilder.build()
        for ((a, g) in opts.bumps) {
            if (a == 255) {
                val archive = archives.firstOrNull { it.id == g }
                if (archive == null) log("bump: no archive $g") else { archive.version++; log("bump: archive $g index version -> ${archive.version}") }
            } else {
                val group = archives.firstOrNull { it.id == a }?.groups?.get(g)
                if (group == null) log("bump: no group $a/$g") else { group.version++; log("bump: group $a/$g version -> ${group.version}") }
            }
        }
        store = Js5Store(archives, opts.compress)
        log("cache built: ${store.archiveCount} archives, ${store.groupCount} groups in ${System.currentTimeMillis() - t0} ms")
        for (a in archives) log("  archive ${a.id}: ${a.groups.size} groups${if (a.named) " (named)" else ""}")

        for (w in opts.worlds) {
            listen(40000 + w, w)
            listen(50000 + w, w)
        }
        startWorldList()
        startConsole()
    }

    private fun listen(port: Int, world: Int) {
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(loopback, port))
        log("world $world: listening on 127.0.0.1:$port (js5 + login)")
        val t = Thread({
            while (true) {
                val s = ss.accept()
                val id = connectionIds.incrementAndGet()
                Thread({ handle(s, world, port, id) }, "conn-$id").apply { isDaemon = true }.start()
            }
        }, "accept-$port")
        t.isDaemon = false
        t.start()
    }

    private fun handle(socket: Socket, world: Int, port: Int, id: Int) {
        val tag = "[#$id w$world:$port]"
        log("$tag connection from ${socket.remoteSocketAddress}")
        try {
            socket.tcpNoDelay = true
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            val out = BufferedOutputStream(socket.getOutputStream())
            when (val first = input.read()) {
                -1 -> log("$tag closed before any byte")
                15 -> Js5Session(this, socket, tag).run(input, out)
                LoginSession.OPCODE -> LoginSession(this, socket, tag, world).run(input, out)
                else -> log("$tag unknown first byte $first, closing")
            }
        } catch (e: IOException) {
            log("$tag closed (${e.message})")
        } catch (e: Exception) {
            log("$tag error: $e")
            e.printStackTrace()
        } finally {
            try { socket.close() } catch (_: IOException) {}
        }
    }

    /** The world list on `worldlist.port` of config/server.properties (the file the client reads). */
    private fun startWorldList() {
        var port = 8080
        val f = File("config/server.properties")
        if (f.exists()) {
            val p = Properties()
            FileInputStream(f).use { p.load(it) }
            port = p.getProperty("worldlist.port", "8080").trim().toIntOrNull() ?: 8080
        }
        if (opts.httpPort != null) port = opts.httpPort!!
        val http = HttpServer.create(InetSocketAddress(loopback, port), 0)
        http.createContext("/slr.ws") { ex ->
            val body = worldListBody()
            log("[http] ${ex.requestMethod} ${ex.requestURI} from ${ex.remoteAddress} -> ${opts.worlds.size} worlds (${body.size} bytes)")
            ex.responseHeaders.add("Content-Type", "application/octet-stream")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        log("world list: http://127.0.0.1:$port/slr.ws")
    }

    /** u16 count; per world: u16 id (| 0x8000 members), string activity, s16 players, string host, u16 port. */
    fun worldListBody(): ByteArray {
        val b = Buf()
        b.p2(opts.worlds.size)
        for (w in opts.worlds) {
            b.p2(w or if (w in opts.members) 0x8000 else 0)
            b.pstr(if (w in opts.members) "Members stand-in" else "Stand-in world")
            b.p2(sessions.count { it.world == w })
            b.pstr("127.0.0.1")
            b.p2(40000 + w)
        }
        return b.toByteArray()
    }

    /** Stdin: one packet a line, `<opcode> <hex payload>`, sent to every logged-in player. */
    private fun startConsole() {
        val t = Thread({
            val r = BufferedReader(InputStreamReader(System.`in`))
            while (true) {
                val line = r.readLine() ?: break
                consoleLine(line)
            }
        }, "console")
        t.isDaemon = true
        t.start()
    }

    fun consoleLine(line: String) {
        val l = line.trim()
        if (l.isEmpty() || l.startsWith("#")) return
        val parsed = GameSession.parsePacketLine(l)
        if (parsed == null) {
            log("console: cannot parse '$l' (expected '<opcode> <hex payload>')")
            return
        }
        if (sessions.isEmpty()) {
            log("console: nobody logged in; '$l' dropped")
            return
        }
        for (s in sessions) s.sendRaw(parsed.first, parsed.second, "console")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = Options.parse(args)
            println("stand-in server (a local stand-in for the host server, not the real one)")
            StandInServer(opts).start()
        }
    }
}
