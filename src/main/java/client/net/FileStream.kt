/*
 * Stores variable-length entries as chains of fixed-size sectors in a data file, with an index
 * file that maps each key to its size and first sector. readEntry walks a chain from its index
 * entry, checks each sector's header against the key, the part number and the archive, and copies
 * the data out. writeEntry first tries to rewrite the existing chain in place. If that chain is
 * missing or does not match, it writes a fresh chain at the end of the data file. Both paths use
 * one shared sector buffer, so every use of it runs under the lock on the data file.
 */
package client.net

import client.cache.BufferedFile
import java.io.IOException

/**
 * One archive's entries in the disk cache. All stores share one data file of 520-byte sectors
 * (an 8-byte header: u16 group, u16 part, u24 next sector, u8 archive; then 512 data bytes), and
 * each store has its own index file of 6-byte entries (u24 size, u24 first sector). Sector 0 is
 * never used, so a first sector of 0 means "no entry". Access is synchronized on the shared data
 * file, because reads run on the game thread and writes on the disk thread.
 */
class FileStream(
    private val archiveId: Int,
    private val dataFile: BufferedFile?,
    private val indexFile: BufferedFile?,
    private val maxEntrySize: Int,
) {

    /**
     * Holds one whole sector (header plus data) and also serves as the buffer for the 6-byte index
     * entry; reads and writes share it, which is why both must hold the data file's lock.
     */
    private val sector = ByteArray(SECTOR_SIZE)

    /** The entry for `key` (a group id, or an archive id in store 255), or null if absent or corrupt. */
    fun readEntry(key: Int): ByteArray? {
        // Without either file there is nothing to read, so the entry counts as absent.
        val data = dataFile ?: return null
        val index = indexFile ?: return null
        synchronized(data) {
            try {
                // An index file too short to hold entry `key` (bytes key*6 to key*6+5) means the
                // entry was never written; for example, key 10 needs at least 66 bytes.
                if (index.length() < key.toLong() * 6 + 6) return null
                index.seek(key.toLong() * 6)
                index.readFully(sector, 0, 6)
                // The 24-bit size and first sector are big-endian and are built byte by byte, with
                // each byte masked to 0..255 so no sign bits leak in.
                val size = ((sector[0].toInt() and 0xFF) shl 16) or ((sector[1].toInt() and 0xFF) shl 8) or (sector[2].toInt() and 0xFF)
                var next = ((sector[3].toInt() and 0xFF) shl 16) or ((sector[4].toInt() and 0xFF) shl 8) or (sector[5].toInt() and 0xFF)
                // A size above maxEntrySize is treated as corruption instead of allocating a large
                // array.
                if (size < 0 || size > maxEntrySize) return null
                // The first sector must be at least 1 and lie inside the data file, because sector
                // 0 marks an empty slot.
                if (next <= 0 || next.toLong() > data.length() / SECTOR_SIZE) return null
                val out = ByteArray(size)
                var done = 0
                var part = 0
                // Example: a 1200-byte entry spans three sectors holding 512, 512 and 176 bytes,
                // numbered as parts 0, 1 and 2.
                while (done < size) {
                    // A next pointer of 0 before all bytes are read means the chain ended early,
                    // so the entry is treated as corrupt.
                    if (next == 0) return null
                    val chunk = minOf(size - done, SECTOR_DATA)
                    data.seek(next.toLong() * SECTOR_SIZE)
                    // Only the header and the used part of the data are read, so a final sector
                    // that ends at the end of the file still reads.
                    data.readFully(sector, 0, chunk + HEADER_SIZE)
                    val group = ((sector[0].toInt() and 0xFF) shl 8) or (sector[1].toInt() and 0xFF)
                    val sectorPart = ((sector[2].toInt() and 0xFF) shl 8) or (sector[3].toInt() and 0xFF)
                    val sectorNext = ((sector[4].toInt() and 0xFF) shl 16) or ((sector[5].toInt() and 0xFF) shl 8) or (sector[6].toInt() and 0xFF)
                    val sectorArchive = sector[7].toInt() and 0xFF
                    // Each sector must name this group (the low 16 bits of key), the expected part
                    // number and this archive; any mismatch is treated as a corrupt entry.
                    if (group != (key and 0xFFFF) || sectorPart != (part and 0xFFFF) || sectorArchive != archiveId) return null
                    if (sectorNext < 0 || sectorNext.toLong() > data.length() / SECTOR_SIZE) return null
                    System.arraycopy(sector, HEADER_SIZE, out, done, chunk)
                    done += chunk
                    part++
                    next = sectorNext
                }
                return out
            } catch (_: IOException) {
                // Any IOException is reported the same way as a missing entry.
                return null
            }
        }
    }

    /** Stores `data[0 until length]` as the entry for `key`, reusing its sectors where it can. */
    fun writeEntry(key: Int, data: ByteArray, length: Int): Boolean {
        val file = dataFile ?: return false
        synchronized(file) {
            // A length outside 0..maxEntrySize is refused before anything is written.
            if (length < 0 || length > maxEntrySize) return false
            // The in-place attempt runs first. If it gives up because there is no index entry, the
            // first sector is bad or a foreign sector sits in the chain, the whole entry is
            // written again as a new chain appended to the file.
            return write(key, data, length, true) || write(key, data, length, false)
        }
    }

    private fun write(key: Int, src: ByteArray, length: Int, overwrite: Boolean): Boolean {
        val data = dataFile!!
        val index = indexFile ?: return false
        try {
            var current: Int
            if (overwrite) {
                // Overwriting needs an existing index entry whose first sector lies inside the
                // data file; otherwise writeEntry falls back to appending.
                if (index.length() < key.toLong() * 6 + 6) return false
                index.seek(key.toLong() * 6)
                index.readFully(sector, 0, 6)
                current = ((sector[3].toInt() and 0xFF) shl 16) or ((sector[4].toInt() and 0xFF) shl 8) or (sector[5].toInt() and 0xFF)
                if (current <= 0 || current.toLong() > data.length() / SECTOR_SIZE) return false
            } else {
                // Appending starts at the first whole sector past the end of the file, rounding
                // up: a 1040-byte file gives sector 2 and a 1041-byte file gives sector 3. An
                // empty file gives 0, which is bumped to 1 because sector 0 is never used.
                current = ((data.length() + SECTOR_SIZE - 1) / SECTOR_SIZE).toInt()
                if (current == 0) current = 1
            }
            sector[0] = (length shr 16).toByte()
            sector[1] = (length shr 8).toByte()
            sector[2] = length.toByte()
            sector[3] = (current shr 16).toByte()
            sector[4] = (current shr 8).toByte()
            sector[5] = current.toByte()
            // The index entry is written before the sectors it points to.
            index.seek(key.toLong() * 6)
            index.write(sector, 0, 6)

            // Reuse stays on while the old chain still has a sector to follow; once it runs out,
            // every later sector is newly allocated at the end of the file.
            var reuse = overwrite
            var done = 0
            var part = 0
            while (done < length) {
                var next = 0
                if (reuse) {
                    data.seek(current.toLong() * SECTOR_SIZE)
                    // A header shorter than 8 bytes, as when the old chain ends at the end of the
                    // file, leaves next at 0, so a new sector is allocated.
                    val n = readHeader(data)
                    if (n == HEADER_SIZE) {
                        val group = ((sector[0].toInt() and 0xFF) shl 8) or (sector[1].toInt() and 0xFF)
                        val sectorPart = ((sector[2].toInt() and 0xFF) shl 8) or (sector[3].toInt() and 0xFF)
                        next = ((sector[4].toInt() and 0xFF) shl 16) or ((sector[5].toInt() and 0xFF) shl 8) or (sector[6].toInt() and 0xFF)
                        val sectorArchive = sector[7].toInt() and 0xFF
                        // An old sector that belongs to another entry aborts this attempt, and
                        // writeEntry then retries by appending.
                        if (group != (key and 0xFFFF) || sectorPart != (part and 0xFFFF) || sectorArchive != archiveId) return false
                        if (next < 0 || next.toLong() > data.length() / SECTOR_SIZE) return false
                    }
                }
                if (next == 0) {
                    reuse = false
                    // The new sector goes past the end of the file. If that is the sector being
                    // written now (current was itself just allocated at the end), it moves one
                    // further so the chain cannot point at itself.
                    next = ((data.length() + SECTOR_SIZE - 1) / SECTOR_SIZE).toInt()
                    if (next == 0) next++
                    if (next == current) next++
                }
                val chunk = minOf(length - done, SECTOR_DATA)
                // The last chunk gets next 0, which ends the chain for readEntry; any further
                // sectors of a longer old chain are left unlinked.
                if (length - done <= SECTOR_DATA) next = 0
                // Only the low 16 bits of key and part fit in the header, which matches the masks
                // readEntry compares against.
                sector[0] = (key shr 8).toByte()
                sector[1] = key.toByte()
                sector[2] = (part shr 8).toByte()
                sector[3] = part.toByte()
                sector[4] = (next shr 16).toByte()
                sector[5] = (next shr 8).toByte()
                sector[6] = next.toByte()
                sector[7] = archiveId.toByte()
                System.arraycopy(src, done, sector, HEADER_SIZE, chunk)
                data.seek(current.toLong() * SECTOR_SIZE)
                data.write(sector, 0, HEADER_SIZE + chunk)
                done += chunk
                part++
                current = next
            }
            return true
        } catch (_: IOException) {
            return false
        }
    }

    /**
     * Reads up to 8 header bytes at the current position, stops early at end of file and returns
     * how many bytes arrived.
     */
    private fun readHeader(data: BufferedFile): Int {
        var done = 0
        while (done < HEADER_SIZE) {
            val n = data.read(sector, done, HEADER_SIZE - done)
            if (n < 0) break
            done += n
        }
        return done
    }

    /**
     * Sector layout: 520 bytes, made of an 8-byte header and 512 data bytes.
     */
    private companion object {
        const val SECTOR_SIZE = 520
        const val HEADER_SIZE = 8
        const val SECTOR_DATA = 512
    }
}
