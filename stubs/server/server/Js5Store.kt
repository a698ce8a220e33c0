// STAND-IN: part of the stand-in host server used to run the client locally. It is not the
// game's real server; it packs placeholder content in the js5 formats that the client decodes.
package server

import java.io.ByteArrayOutputStream
import java.util.TreeMap
import java.util.zip.CRC32
import java.util.zip.GZIPOutputStream

/** One group of an archive: its files (id -> bytes), optional names, and its version. */
class Js5Group(val id: Int, val name: String?) {
    val files = TreeMap<Int, ByteArray>()
    val fileNames = TreeMap<Int, String>()
    var version: Int = 1

    fun file(fileId: Int, data: ByteArray, fileName: String? = null): Js5Group {
        files[fileId] = data
        if (fileName != null) fileNames[fileId] = fileName
        return this
    }
}

/** One archive (0..15): groups by id; `named` when the index carries name hashes. */
class Js5Archive(val id: Int) {
    val groups = TreeMap<Int, Js5Group>()
    var named: Boolean = false
    var version: Int = 1

    fun group(groupId: Int, name: String? = null): Js5Group {
        if (name != null) named = true
        return groups.getOrPut(groupId) { Js5Group(groupId, name) }
    }

    /** Adds a one-file group. */
    fun put(groupId: Int, data: ByteArray, name: String? = null): Js5Group = group(groupId, name).file(0, data)

    fun nextGroupId(): Int = if (groups.isEmpty()) 0 else groups.lastKey() + 1
}

/**
 * The packed form served over js5: every group's container (the bytes sent after the
 * archive/group prefix, without a version trailer), each archive's index container (255/N), and
 * the master index (255/255).
 */
class Js5Store(archives: List<Js5Archive>, compress: Boolean) {
    private val containers = HashMap<Int, ByteArray>()
    val archiveCount: Int = (archives.maxOfOrNull { it.id } ?: -1) + 1
    var groupCount = 0
        private set

    init {
        val byId = archives.associateBy { it.id }
        val master = Buf()
        for (a in 0 until archiveCount) {
            val archive = byId[a]
            if (archive == null) {
                master.p4(0).p4(0)
                continue
            }
            val crcs = TreeMap<Int, Int>()
            for (g in archive.groups.values) {
                val c = container(packGroup(g), if (compress) 2 else 0)
                containers[key(a, g.id)] = c
                crcs[g.id] = crc(c)
                groupCount++
            }
            val idx = container(encodeIndex(archive, crcs), if (compress) 2 else 0)
            containers[key(255, a)] = idx
            master.p4(crc(idx)).p4(archive.version)
        }
        // The master index is read raw at offset 5 + 8k, so it goes uncompressed.
        containers[key(255, 255)] = container(master.toByteArray(), 0)
    }

    fun get(archive: Int, group: Int): ByteArray? = containers[key(archive, group)]

    companion object {
        fun key(archive: Int, group: Int): Int = (archive shl 16) or group

        fun crc(b: ByteArray): Int {
            val c = CRC32()
            c.update(b, 0, b.size)
            return c.value.toInt()
        }

        /** Java String.hashCode of the lower-case name, as the client hashes names. */
        fun nameHash(name: String): Int = name.lowercase().hashCode()

        fun gzip(data: ByteArray): ByteArray {
            val bos = ByteArrayOutputStream()
            GZIPOutputStream(bos).use { it.write(data) }
            return bos.toByteArray()
        }

        /** u8 compression, i32 compressed length, [i32 uncompressed length], data. */
        fun container(data: ByteArray, compression: Int): ByteArray {
            val b = Buf(data.size + 16)
            if (compression == 0) {
                b.p1(0).p4(data.size).pbytes(data)
            } else {
                val z = gzip(data)
                b.p1(2).p4(z.size).p4(data.size).pbytes(z)
            }
            return b.toByteArray()
        }

        /** A one-file group is the file itself; otherwise one chunk of every file then the size table. */
        fun packGroup(g: Js5Group): ByteArray {
            if (g.files.size == 1) return g.files.values.first()
            val b = Buf()
            for (f in g.files.values) b.pbytes(f)
            var prev = 0
            for (f in g.files.values) {
                b.p4(f.size - prev)
                prev = f.size
            }
            b.p1(1)
            return b.toByteArray()
        }

        fun encodeIndex(archive: Js5Archive, crcs: Map<Int, Int>): ByteArray {
            val b = Buf()
            val groups = archive.groups.values.toList()
            b.p1(6).p4(archive.version)
            b.p1(if (archive.named) 1 else 0)
            b.p2(groups.size)
            var prev = 0
            for (g in groups) { b.p2(g.id - prev); prev = g.id }
            if (archive.named) for (g in groups) b.p4(if (g.name != null) nameHash(g.name) else 0)
            for (g in groups) b.p4(crcs[g.id]!!)
            for (g in groups) b.p4(g.version)
            for (g in groups) b.p2(g.files.size)
            for (g in groups) {
                var p = 0
                for (f in g.files.keys) { b.p2(f - p); p = f }
            }
            if (archive.named) for (g in groups) for (f in g.files.keys) {
                val n = g.fileNames[f]
                b.p4(if (n != null) nameHash(n) else 0)
            }
            return b.toByteArray()
        }

        /**
         * A response on the wire: u8 archive, u16 group, then the container; cut into 512-byte
         * blocks, each block after the first starting with a 0xFF marker.
         */
        fun frame(archive: Int, group: Int, container: ByteArray): ByteArray {
            val raw = Buf(container.size + 3).p1(archive).p2(group).pbytes(container).toByteArray()
            val out = ByteArrayOutputStream(raw.size + raw.size / 511 + 1)
            var pos = 0
            var first = true
            while (pos < raw.size) {
                if (!first) out.write(0xFF)
                val n = minOf(if (first) 512 else 511, raw.size - pos)
                out.write(raw, pos, n)
                pos += n
                first = false
            }
            return out.toByteArray()
        }
    }
}
