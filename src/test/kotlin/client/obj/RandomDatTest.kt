package client.obj

import client.cache.BufferedFile
import client.login.LoginMessagePool
import client.net.OutgoingPacket
import client.net.Packet
import java.io.File
import java.io.RandomAccessFile
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RandomDatTest {

    private fun open(file: File) = BufferedFile(RandomAccessFile(file, "rw"), 24, 0)

    /** The 24 bytes the login block would carry. */
    private fun loginBytes(): ByteArray {
        val packet = Packet(30)
        ObjTypeCache.writeRandomDat(packet)
        assertEquals(24, packet.cursor)
        return packet.buffer!!.copyOf(24)
    }

    /** The save-settings packet: its payload sits at offset 24 with the cursor at its length. */
    private fun save(settings: ByteArray) {
        val packet = Packet(48)
        System.arraycopy(settings, 0, packet.buffer!!, 24, 24)
        packet.cursor = 24
        OutgoingPacket.writeRandomDat(packet)
        assertEquals(48, packet.cursor)
    }

    @Test
    fun theSaveSettingsPacketWritesRandomDatAndTheNextStartSendsItBack() {
        val file = File.createTempFile("random", ".dat")
        try {
            LoginMessagePool.clientSettingsFile = open(file)
            // An empty file, then an all-zero one, cannot be read: 24 x 0xFF are sent.
            assertArrayEquals(ByteArray(24) { -1 }, loginBytes())
            save(ByteArray(24))
            assertArrayEquals(ByteArray(24) { -1 }, loginBytes())

            val settings = ByteArray(24) { (it * 7 + 1).toByte() }
            save(settings)
            assertArrayEquals(settings, loginBytes())

            LoginMessagePool.clientSettingsFile!!.close()
            LoginMessagePool.clientSettingsFile = open(file)
            assertArrayEquals(settings, loginBytes())
            LoginMessagePool.clientSettingsFile!!.close()

            LoginMessagePool.clientSettingsFile = null
            assertArrayEquals(ByteArray(24), loginBytes())
        } finally {
            file.delete()
        }
    }
}
