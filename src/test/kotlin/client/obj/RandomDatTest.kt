/*
 * Checks the round trip of the 24-byte client settings file. Packet 231 writes it through the
 * dispatcher, and ObjTypeCache.writeRandomDat reads it back into a packet the way the login block
 * would. Both paths share the BufferedFile set on LoginMessagePool.clientSettingsFile, here opened
 * on a temporary file. The test also writes the bytes straight from a packet, reopens the file to
 * show they persisted, and finally clears the file reference.
 */
package client.obj

import client.cache.BufferedFile
import client.cache.Js5Fixture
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
        // Exactly 24 bytes are written, whatever the file holds.
        assertEquals(24, packet.cursor)
        return packet.buffer!!.copyOf(24)
    }

    /** 231 SAVE_CLIENT_SETTINGS through the dispatcher. */
    private fun save(server: java.net.Socket, settings: ByteArray) =
        Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(231); writeShort(settings.size); write(settings) })

    @Test
    fun theSaveSettingsPacketWritesRandomDatAndTheNextStartSendsItBack() {
        val file = File.createTempFile("random", ".dat")
        try {
            LoginMessagePool.clientSettingsFile = open(file)
            // An empty file, then an all-zero one, cannot be read: 24 x 0xFF are sent.
            assertArrayEquals(ByteArray(24) { -1 }, loginBytes())
            // The values 1, 8, 15 and onwards cannot be mistaken for the 0xFF fill or for zeros.
            val settings = ByteArray(24) { (it * 7 + 1).toByte() }
            Js5Fixture.withGameStream(emptyMap()) { server ->
                save(server, ByteArray(24))
                assertArrayEquals(ByteArray(24) { -1 }, loginBytes())
                save(server, settings)
                assertArrayEquals(settings, loginBytes())
            }
            // The 24 bytes at the cursor are written, and the cursor moves past them.
            val packet = Packet(ByteArray(30))
            // Starting at 3 shows the bytes are taken from the cursor, not from the start of the
            // buffer.
            packet.cursor = 3
            settings.reversedArray().copyInto(packet.buffer!!, 3)
            OutgoingPacket.writeRandomDat(packet)
            // 3 + 24 = 27.
            assertEquals(27, packet.cursor)
            assertArrayEquals(settings.reversedArray(), loginBytes())

            // Closing and reopening shows the reversed bytes reached the file itself.
            LoginMessagePool.clientSettingsFile!!.close()
            LoginMessagePool.clientSettingsFile = open(file)
            assertArrayEquals(settings.reversedArray(), loginBytes())
            LoginMessagePool.clientSettingsFile!!.close()

            LoginMessagePool.clientSettingsFile = null
            // With no settings file set, 24 zero bytes are sent instead of 0xFF.
            assertArrayEquals(ByteArray(24), loginBytes())
        } finally {
            file.delete()
        }
    }
}
