package client.cache

import client.map.MinimapLevel
import client.net.FileStream
import client.scene.SceneMapping
import kotlin.jvm.JvmField

/**
 * The net and disk backend of one js5 archive. Its index comes from the disk copy in
 * [masterIndexStore] when that matches the crc and version in the master index, else from the
 * network (archive 255, group [archiveId]); each group comes from [store] when its crc and version
 * match the index, else from the network. Everything that arrives from the network is written back
 * to disk through the disk queue, with the version appended as a u16 trailer (that is what the
 * 2 bytes of header padding asked for on each request are for).
 *
 * Disk reads are synchronous (Js5NetSystem.onJs5DiskResponse); network replies arrive through
 * [writeGroupData] while Js5NetSystem.processJs5Net runs.
 *
 * @param flag1 @param flag2 @param flag3 stored as given; their meaning is not known from the callers.
 */
class Js5Provider(
    @JvmField val store: FileStream?,
    @JvmField val masterIndexStore: FileStream?,
    @JvmField val archiveId: Int,
    @JvmField val flag1: Boolean,
    @JvmField val flag2: Boolean,
    @JvmField val flag3: Boolean,
) : Js5Index() {

    /** crc and version of the index, from the master index; -1 version until it is known. */
    @JvmField var expectedIndexCrc: Int = 0
    @JvmField var expectedIndexVersion: Int = -1

    /** True while the index is being fetched from the network. */
    private var indexRequested = false

    /** Packed group containers by group id (with a u16 version trailer). */
    private var packedGroups: Array<ByteArray?>? = null

    /** By group id: 0 nothing done, 1 asked on the network (normal), 2 asked on the network (priority), 3 unpacked. */
    private var groupStatus: ByteArray? = null

    /** Priority to use if the disk read that [fetchGroup] starts finds nothing usable. */
    private var diskMissPriority = true

    /**
     * Kotlin runs initialisers in declaration order, so the fields above already hold their
     * defaults (version -1, no index) when this registers.
     */
    init {
        Js5MasterProvider.initJs5Provider(archiveId, this)
    }

    /** Takes the index crc and version from the master index and loads the index (disk first). */
    @Synchronized
    fun loadIndex(version: Int, crc: Int) {
        // Already holds the index for this exact crc and version, so there is nothing to load.
        if (indexDecoded && crc == expectedIndexCrc && version == expectedIndexVersion) return
        // A new crc or version replaces a known one, so the old index and every group are dropped
        // and cannot be served under the new index. On the first call (version -1) there is
        // nothing to drop.
        if (expectedIndexVersion != -1 && (crc != expectedIndexCrc || version != expectedIndexVersion)) {
            clearIndex()
            packedGroups = null
            groupStatus = null
            indexRequested = false
        }
        expectedIndexCrc = crc
        expectedIndexVersion = version
        if (masterIndexStore != null) {
            // The disk read is synchronous; onDiskDataLoaded may decode the index before the check
            // below runs.
            Js5NetSystem.onJs5DiskResponse(archiveId, this, masterIndexStore)
        }
        if (!indexDecoded) requestIndex()
    }

    private fun requestIndex() {
        // The disk-miss path, loadIndex and isIndexReady can all get here, but only one network
        // request goes out until a reply clears the flag.
        if (indexRequested) return
        indexRequested = true
        // The index is group archiveId of archive 255, checked against the crc from the master
        // index.
        Js5NetSystem.enqueueJs5Request(true, PADDING, archiveId, 255, this, expectedIndexCrc)
    }

    /**
     * A disk read finished: `data` is the stored entry (null if absent) for `key`, a group id, or
     * the archive id when `store` is the master index store.
     */
    @Synchronized
    fun onDiskDataLoaded(flag: Boolean, data: ByteArray?, key: Int, store: FileStream) {
        // A read counts as an index read only when the two stores are different objects; with one
        // shared store, every read is handled as a group.
        if (store === masterIndexStore && store !== this.store) {
            // Version -1 means loadIndex has not supplied a crc to check against yet.
            if (indexDecoded || expectedIndexVersion == -1) return
            if (data != null && isValid(data, expectedIndexCrc, expectedIndexVersion)) {
                try {
                    decodeIndex(unpackContainer(data))
                    onIndexDecoded()
                    return
                } catch (_: Exception) {
                }
            }
            // A missing entry, a crc or version mismatch, or a container that fails to decode all
            // fall back to the network.
            requestIndex()
            return
        }
        if (!indexDecoded) return
        val packed = packedGroups ?: return
        // Out-of-range ids and gaps in the group id list are ignored.
        if (key < 0 || key >= packed.size || groupFileIds!![key] == null) return
        if (data != null && isValid(data, groupCrcs!![key], groupVersions!![key])) {
            packed[key] = data
            return
        }
        // With flag false the miss is requested at normal priority. Otherwise it uses the priority
        // fetchGroup saved, which is true outside a fetchGroup call.
        request(key, if (flag) diskMissPriority else false)
    }

    /** Network data arrived for `groupId` (or this archive's index when `isArchiveIndex`). */
    @Synchronized
    fun writeGroupData(priority: Boolean, groupId: Int, isArchiveIndex: Boolean, data: ByteArray) {
        if (isArchiveIndex) {
            // An index reply for another archive is ignored.
            if (groupId != archiveId) return
            indexRequested = false
            // The trailer goes into the 2 padding bytes before the disk write, so the stored copy
            // passes isValid next time.
            putTrailer(data, expectedIndexVersion)
            if (masterIndexStore != null) SceneMapping.queueDiskWrite(masterIndexStore, archiveId, data)
            try {
                clearIndex()
                decodeIndex(unpackContainer(data))
                onIndexDecoded()
            } catch (_: Exception) {
                // A failed decode leaves no index. indexRequested is already false, so the next
                // isIndexReady asks again.
                clearIndex()
            }
            return
        }
        if (!indexDecoded) return
        val packed = packedGroups ?: return
        if (groupId < 0 || groupId >= packed.size || groupFileIds!![groupId] == null) return
        putTrailer(data, groupVersions!![groupId])
        if (store != null) SceneMapping.queueDiskWrite(store, groupId, data)
        // Status 3 (released) still gets the disk copy but keeps nothing in memory.
        if (groupStatus!![groupId].toInt() != 3) {
            packed[groupId] = data
            groupStatus!![groupId] = 0
        }
    }

    private fun onIndexDecoded() {
        val capacity = groupFileCapacities!!.size
        // Sized from the index, so every valid group id indexes these arrays.
        packedGroups = arrayOfNulls(capacity)
        groupStatus = ByteArray(capacity)
        indexRequested = false
    }

    @Synchronized
    override fun isIndexReady(): Boolean {
        if (indexDecoded) return true
        // Checking readiness also starts the index download once the master crc is known.
        if (expectedIndexVersion != -1) requestIndex()
        return false
    }

    @Synchronized
    override fun fetchGroup(group: Int, priority: Boolean): ByteArray? {
        if (!indexDecoded) return null
        val packed = packedGroups ?: return null
        if (group < 0 || group >= packed.size || groupFileIds!![group] == null) return null
        packed[group]?.let { return it }
        val status = groupStatus!![group].toInt()
        // A released group (3) is loaded again from disk like a new one.
        if (status == 0 || status == 3) {
            if (store != null) {
                // Carries the caller's priority into onDiskDataLoaded for the length of the
                // synchronous read, then restores the default.
                diskMissPriority = priority
                Js5NetSystem.onJs5DiskResponse(group, this, store)
                diskMissPriority = true
                // The synchronous read may have just filled the slot.
                packed[group]?.let { return it }
            } else {
                request(group, priority)
            }
        } else if (status == 1 && priority) {
            // A pending normal request is upgraded; a priority one (2) just waits.
            request(group, true)
        }
        return null
    }

    override fun releaseGroup(group: Int) {
        val packed = packedGroups ?: return
        if (group >= 0 && group < packed.size) {
            packed[group] = null
            // Status 3 keeps a late network reply for this group out of memory.
            groupStatus!![group] = 3
        }
    }

    /** Asks the network for `group` (or moves an earlier normal request ahead of the queue). */
    private fun request(group: Int, priority: Boolean) {
        val status = groupStatus ?: return
        val current = status[group].toInt()
        // A priority request is never queued twice, and a request is never downgraded.
        if (current == 2 || (current == 1 && !priority)) return
        // An earlier normal request is handed to prioritizeJs5Request before the priority request
        // is queued.
        if (current == 1) Js5NetSystem.prioritizeJs5Request(archiveId, group)
        // In enqueueJs5Request the group goes first and the archive second.
        Js5NetSystem.enqueueJs5Request(priority, PADDING, group, archiveId, this, groupCrcs!![group])
        status[group] = if (priority) 2 else 1
    }

    /** Starts the load of every group not loaded yet, in the background queue. */
    @Synchronized
    fun prefetchAll() {
        if (!isIndexReady()) return
        for (group in groupIds!!) {
            // Only untouched groups (status 0) are fetched; released groups are not loaded again.
            if (packedGroups!![group] == null && groupStatus!![group].toInt() == 0) fetchGroup(group, false)
        }
    }

    /** 0..100: how far the index has come (100 once it is decoded). */
    fun getIndexProgress(): Int {
        if (isIndexReady()) return 100
        val p = MinimapLevel.getJs5DownloadProgress(archiveId, 255)
        // Capped at 99 until the index is decoded, so 100 always means it can be used.
        return if (p >= 100) 99 else p
    }

    /** 0..100: how far `group` has come (100 once it is available). */
    @Synchronized
    fun getGroupProgress(group: Int): Int {
        if (!isGroupValid(group)) return 0
        // Released groups count as complete.
        if (packedGroups!![group] != null || groupStatus!![group].toInt() == 3) return 100
        val p = MinimapLevel.getJs5DownloadProgress(group, archiveId)
        return if (p >= 100) 99 else p
    }

    /** 0..100 over every group of the archive; starts loading the missing ones. */
    fun getPercentageComplete(): Int {
        if (!isIndexReady()) return 0
        prefetchAll()
        val ids = groupIds!!
        if (ids.isEmpty()) return 100
        var total = 0L
        for (group in ids) total += getGroupProgress(group)
        // This is the mean of the per-group values; for example 100, 50 and 0 give 150 / 3 = 50.
        return (total / ids.size).toInt()
    }

    /** True once every group of the archive is available; starts loading the missing ones. */
    fun isFullyLoaded(): Boolean = getPercentageComplete() == 100

    private companion object {
        /** Bytes reserved after each download for the u16 version trailer. */
        const val PADDING: Byte = 2

        /** A disk entry is a container plus a u16 version trailer; checks both against the index. */
        fun isValid(data: ByteArray, crc: Int, version: Int): Boolean {
            // Below 7 bytes there is no room for a container and the 2-byte trailer.
            if (data.size < 7) return false
            val len = data.size - 2
            // The trailer is a big-endian u16, so only the low 16 bits of the version are compared
            // (0x12345 is compared as 0x2345).
            val stored = ((data[len].toInt() and 0xFF) shl 8) or (data[len + 1].toInt() and 0xFF)
            if (stored != (version and 0xFFFF)) return false
            // The crc covers the container only, not the trailer.
            return Crc32State.crc32(len, 0, data) == crc
        }

        fun putTrailer(data: ByteArray, version: Int) {
            val len = data.size
            // Too short to hold a trailer, so it is left unchanged.
            if (len < 2) return
            data[len - 2] = (version shr 8).toByte()
            data[len - 1] = version.toByte()
        }
    }
}
