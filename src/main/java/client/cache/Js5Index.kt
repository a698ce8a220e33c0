package client.cache

import client.i18n.JagString
import client.net.Packet
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream
import kotlin.jvm.JvmField

/**
 * The file-lookup side of one js5 archive: it decodes the archive index and unpacks groups into
 * files. Where the bytes come from (disk or network) is up to the subclass, which hands the index
 * to [decodeIndex] and serves packed group containers through [fetchGroup].
 *
 * Every lookup returns null (or -1, 0, an empty array) while the index or group is not loaded yet,
 * and starts the load as a side effect, so callers poll.
 */
abstract class Js5Index {

    /** Version stored in the decoded index (protocol 6 and later), else 0. */
    @JvmField var indexVersion: Int = 0

    /** Count of groups in the index. */
    @JvmField var groupCount: Int = 0

    /** Group ids in index order. */
    @JvmField var groupIds: IntArray? = null

    /** By group id: name hash, crc, version, file count, file-id capacity (highest id + 1), file ids. */
    @JvmField var groupNameHashes: IntArray? = null
    @JvmField var groupCrcs: IntArray? = null
    @JvmField var groupVersions: IntArray? = null
    @JvmField var groupFileCounts: IntArray? = null
    @JvmField var groupFileCapacities: IntArray? = null
    @JvmField var groupFileIds: Array<IntArray?>? = null

    /** By group id then file id: the file name hashes (named archives only). */
    @JvmField var fileNameHashes: Array<IntArray?>? = null

    /**
     * Name hash to group id. On a hash collision the first group in index order wins.
     */
    private var groupNameTable: HashMap<Int, Int>? = null
    private var fileNameTables: Array<HashMap<Int, Int>?>? = null

    /** By group id then file id: unpacked files. */
    private var unpackedFiles: Array<Array<ByteArray?>?>? = null

    /** True once an index has been decoded. */
    protected val indexDecoded: Boolean
        get() = groupFileCapacities != null

    /** True once the index is decoded; starts loading it otherwise. */
    abstract fun isIndexReady(): Boolean

    /**
     * The packed container of `group` (compression byte, lengths, data; trailing bytes allowed),
     * or null while it is not available, in which case the load is started. `priority` asks for it
     * to be fetched ahead of background loads.
     */
    protected abstract fun fetchGroup(group: Int, priority: Boolean): ByteArray?

    /** Drops the packed copy of `group` once it has been unpacked. */
    protected abstract fun releaseGroup(group: Int)

    /** Decodes an archive index (already unpacked from its container). */
    protected fun decodeIndex(data: ByteArray) {
        val p = Packet(data)
        val protocol = p.readUnsignedByte()
        if (protocol != 5 && protocol != 6) throw RuntimeException("bad js5 index protocol $protocol")
        val version = if (protocol >= 6) p.readInt() else 0
        val flags = p.readUnsignedByte()
        val named = (flags and 1) != 0
        val count = p.readUnsignedShort()
        val ids = IntArray(count)
        // Ids are delta-coded. Deltas 0, 3, 1 give ids 0, 3, 4 and a capacity of 5.
        var last = 0
        var capacity = -1
        for (i in 0 until count) {
            last += p.readUnsignedShort()
            ids[i] = last
            if (last > capacity) capacity = last
        }
        // Capacity is the highest id + 1, or 0 for an empty index. Per-group arrays are indexed by
        // group id, so ids missing from the index read 0 or null.
        capacity++

        val nameHashes = if (named) IntArray(capacity) else null
        val nameTable = if (named) HashMap<Int, Int>() else null
        if (named) {
            for (i in 0 until count) {
                val h = p.readInt()
                nameHashes!![ids[i]] = h
                nameTable!!.putIfAbsent(h, ids[i])
            }
        }
        // Each section is a full pass over the groups in the order: names, crcs, versions, file
        // counts, file-id deltas, file names.
        val crcs = IntArray(capacity)
        for (i in 0 until count) crcs[ids[i]] = p.readInt()
        val versions = IntArray(capacity)
        for (i in 0 until count) versions[ids[i]] = p.readInt()
        val fileCounts = IntArray(capacity)
        for (i in 0 until count) fileCounts[ids[i]] = p.readUnsignedShort()
        val fileCaps = IntArray(capacity)
        val fileIds = arrayOfNulls<IntArray>(capacity)
        for (i in 0 until count) {
            val group = ids[i]
            val n = fileCounts[group]
            val list = IntArray(n)
            // File ids are delta-coded per group, starting again from 0.
            var f = 0
            var max = -1
            for (k in 0 until n) {
                f += p.readUnsignedShort()
                list[k] = f
                if (f > max) max = f
            }
            fileIds[group] = list
            // A group with no files gets capacity 0.
            fileCaps[group] = max + 1
        }
        var fileHashes: Array<IntArray?>? = null
        var fileTables: Array<HashMap<Int, Int>?>? = null
        if (named) {
            fileHashes = arrayOfNulls(capacity)
            fileTables = arrayOfNulls(capacity)
            for (i in 0 until count) {
                val group = ids[i]
                val hashes = IntArray(fileCaps[group])
                val table = HashMap<Int, Int>()
                for (f in fileIds[group]!!) {
                    val h = p.readInt()
                    hashes[f] = h
                    table.putIfAbsent(h, f)
                }
                fileHashes[group] = hashes
                fileTables[group] = table
            }
        }

        // Nothing is stored until the whole index has parsed, so a malformed index throws and
        // leaves the previous state intact.
        indexVersion = version
        groupCount = count
        groupIds = ids
        groupNameHashes = nameHashes
        groupNameTable = nameTable
        groupCrcs = crcs
        groupVersions = versions
        groupFileCounts = fileCounts
        groupFileIds = fileIds
        fileNameHashes = fileHashes
        fileNameTables = fileTables
        unpackedFiles = arrayOfNulls(capacity)
        // Assigned last because indexDecoded tests this field.
        groupFileCapacities = fileCaps
    }

    /** Forgets the decoded index and every unpacked file. */
    protected fun clearIndex() {
        // Cleared first so indexDecoded turns false before the other fields go.
        groupFileCapacities = null
        groupIds = null
        groupNameHashes = null
        groupNameTable = null
        groupCrcs = null
        groupVersions = null
        groupFileCounts = null
        groupFileIds = null
        fileNameHashes = null
        fileNameTables = null
        unpackedFiles = null
        groupCount = 0
        indexVersion = 0
    }

    /** True if the index is decoded and lists `group`. */
    fun isGroupValid(group: Int): Boolean {
        if (!isIndexReady()) return false
        val caps = groupFileCapacities ?: return false
        // Ids that fall in gaps have a null file-id list.
        return group >= 0 && group < caps.size && groupFileIds!![group] != null
    }

    /** True if the index is decoded and lists `file` in `group`. */
    fun isFileValid(group: Int, file: Int): Boolean {
        if (!isGroupValid(group)) return false
        // binarySearch relies on the ascending order that non-negative deltas produce.
        return file >= 0 && file < groupFileCapacities!![group] && groupFileIds!![group]!!.binarySearch(file) >= 0
    }

    /** False until the whole group is available; starts its load. */
    fun isGroupReady(group: Int): Boolean {
        if (!isGroupValid(group)) return false
        if (unpackedFiles!![group] != null) return true
        return fetchGroup(group, true) != null
    }

    /** False until the group holding `file` is available; starts its load. */
    fun isFileReady(group: Int, file: Int): Boolean {
        if (!isFileValid(group, file)) return false
        if (unpackedFiles!![group]?.get(file) != null) return true
        return fetchGroup(group, true) != null
    }

    /** The bytes of `file` in `group`, or null while not loaded (or for ids the index lacks). */
    fun getFile(group: Int, file: Int): ByteArray? {
        if (!isFileValid(group, file)) return null
        var files = unpackedFiles!![group]
        if (files == null) {
            if (!unpackGroup(group)) return null
            files = unpackedFiles!![group] ?: return null
        }
        return files[file]
    }

    /** [getFile] with the arguments in (file, group) order. */
    fun getFileFlat(file: Int, group: Int): ByteArray? = getFile(group, file)

    /**
     * For archives that hold one file per group: the single file of group `id` (or, for an archive
     * with a single group 0, its file `id`).
     */
    fun getFileSingleDecrypted(id: Int): ByteArray? {
        if (!isIndexReady()) return null
        val caps = groupFileCapacities ?: return null
        // A group with capacity 1 can hold only file 0.
        if (id >= 0 && id < caps.size && groupFileIds!![id] != null && caps[id] == 1) return getFile(id, 0)
        // With a single group, id is taken as a file id within group 0.
        if (groupCount == 1 && caps.isNotEmpty() && groupFileIds!![0] != null) return getFile(0, id)
        return null
    }

    /** The file-id capacity of `group` (highest file id + 1), or 0; starts the group's load. */
    fun getFileCount(group: Int): Int {
        if (!isGroupValid(group)) return 0
        // Asked for without priority, since only the count is wanted.
        if (unpackedFiles!![group] == null) fetchGroup(group, false)
        return groupFileCapacities!![group]
    }

    /** The file ids of `group` (empty while the index is not loaded or the group is unknown). */
    fun getFileIds(group: Int): IntArray {
        if (!isGroupValid(group)) return IntArray(0)
        // This is the index's own array, so changing it changes the index.
        return groupFileIds!![group]!!
    }

    /** The group id capacity (highest group id + 1), or 0 while the index is not loaded. */
    fun getGroupCapacity(): Int {
        if (!isIndexReady()) return 0
        return groupFileCapacities?.size ?: 0
    }

    /** The group whose name is `name`, or -1. */
    fun getGroupIdByName(name: JagString): Int {
        if (!isIndexReady()) return -1
        val table = groupNameTable ?: return -1
        return table[nameHash(name)] ?: -1
    }

    /** The file of `group` whose name is `name`, or -1. */
    fun getFileIdByName(name: JagString, group: Int): Int {
        if (!isGroupValid(group)) return -1
        val table = fileNameTables?.get(group) ?: return -1
        return table[nameHash(name)] ?: -1
    }

    /** The file named `fileName` in the group named `groupName`, or null while not loaded. */
    fun getFileByName(groupName: JagString, fileName: JagString): ByteArray? {
        val group = getGroupIdByName(groupName)
        // An unknown group gives -1, which makes getFileIdByName return -1 and getFile return
        // null.
        val file = getFileIdByName(fileName, group)
        return getFile(group, file)
    }

    /** Unpacks `group` into files if its container is available (starting its load otherwise). */
    private fun unpackGroup(group: Int): Boolean {
        val packed = fetchGroup(group, true) ?: return false
        // A container that fails to unpack reports not ready. releaseGroup is not called, so the
        // next lookup tries again.
        val data = try {
            unpackContainer(packed)
        } catch (_: Exception) {
            return false
        }
        val ids = groupFileIds!![group]!!
        val files = arrayOfNulls<ByteArray>(groupFileCapacities!![group])
        val count = ids.size
        // A group with one file has no chunk trailer. The whole data is that file.
        if (count == 1) {
            files[ids[0]] = data
        } else if (count > 1) {
            val len = data.size
            // Trailer layout: the last byte is the chunk count, and before it sit chunks × count
            // i32 sizes, each added to the previous file's size within the same chunk. Example: 2
            // files, 1 chunk, values 10 and 5 give sizes 10 and 15, and the table starts at len -
            // 9.
            val chunks = data[len - 1].toInt() and 0xFF
            val p = Packet(data)
            p.cursor = len - 1 - chunks * count * 4
            val sizes = IntArray(count)
            // The first pass only totals sizes so each output array is allocated once.
            for (c in 0 until chunks) {
                var size = 0
                for (f in 0 until count) {
                    size += p.readInt()
                    sizes[f] += size
                }
            }
            val out = Array(count) { ByteArray(sizes[it]) }
            val filled = IntArray(count)
            // The second pass reads the same table again and copies chunks in stored order.
            p.cursor = len - 1 - chunks * count * 4
            var offset = 0
            for (c in 0 until chunks) {
                var size = 0
                for (f in 0 until count) {
                    size += p.readInt()
                    System.arraycopy(data, offset, out[f], filled[f], size)
                    filled[f] += size
                    offset += size
                }
            }
            for (f in 0 until count) files[ids[f]] = out[f]
        }
        // Stored before releasing so later lookups use this copy instead of fetching.
        unpackedFiles!![group] = files
        releaseGroup(group)
        return true
    }

    companion object {

        /** Unpacks a js5 container: u8 compression (0 none, 1 bzip2, 2 gzip), i32 length, [i32 unpacked length], data. */
        @JvmStatic
        fun unpackContainer(container: ByteArray): ByteArray {
            val p = Packet(container)
            val compression = p.readUnsignedByte()
            val length = p.readInt()
            // The length must fit within the bytes after the 5-byte header.
            if (length < 0 || length > container.size - 5) throw RuntimeException("bad js5 container length")
            if (compression == 0) {
                return container.copyOfRange(5, 5 + length)
            }
            val unpackedLength = p.readInt()
            // The unpacked-length field moves the start of the data to offset 9.
            if (unpackedLength < 0 || length > container.size - 9) throw RuntimeException("bad js5 container length")
            val out = ByteArray(unpackedLength)
            if (compression == 1) {
                // The returned count is not needed because decompress throws on short data.
                BZip2.decompress(out, unpackedLength, container, length, 9)
            } else {
                GZIPInputStream(ByteArrayInputStream(container, 9, length)).use { input ->
                    var done = 0
                    while (done < unpackedLength) {
                        val n = input.read(out, done, unpackedLength - done)
                        if (n < 0) throw RuntimeException("gzip data too short")
                        done += n
                    }
                }
            }
            return out
        }

        /** The name hash the index stores: Java's String.hashCode of the lower-case name. */
        @JvmStatic
        fun nameHash(name: JagString): Int {
            // A name with no bytes hashes to 0.
            val bytes = name.bytes ?: return 0
            var h = 0
            for (i in 0 until name.length) {
                var c = bytes[i].toInt() and 0xFF
                // Adds 32 to A–Z and to 192..222 except 215. For example "Ab" hashes to 97 × 31 +
                // 98 = 3105.
                if (c in 65..90 || (c in 192..222 && c != 215)) c += 32
                h = h * 31 + c
            }
            return h
        }
    }
}
