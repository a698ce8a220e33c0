/*
 * Sends ground-item packets through a fake game stream and checks which object heads the pile on
 * level 0 at tile (10, 10). Config archive 2, group 10 serves two obj configs: obj 0, stackable at
 * cost 1, and obj 1 at cost 3. Each add, amount-change and remove packet is followed by a check of
 * the pile's head item, so the expected order follows each item's value rather than the order of
 * arrival.
 */
package client.obj

import client.cache.Js5Fixture
import client.cache.Js5NetSystem
import client.player.LocalPlayer
import client.player.PlayerDesignDefaults
import client.world3d.World3D
import client.world3d.World3DHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class GroundItemPacketTest {

    /**
     * Casts the pile's head to ObjStackEntity and returns its item id. An empty tile gives a null
     * pile, and the nullable cast turns that into null instead of throwing.
     */
    private fun top(): Int? = (GroundItemState.groundItems!![0][10][10]?.head() as ObjStackEntity?)?.itemId

    @Test
    fun theMostValuableObjectTopsThePileAsItemsAreAddedChangedAndRemoved() {
        try {
            // Obj 0 stackable at cost 1, obj 1 at cost 3 (opcodes 11 stackable, 12 cost).
            Js5Fixture.withGameStream(mapOf(2 to mapOf(10 to Pair(Js5Fixture.container(Js5Fixture.group(listOf(
                Js5Fixture.bytes { writeByte(11); writeByte(12); writeInt(1); writeByte(0) },
                Js5Fixture.bytes { writeByte(12); writeInt(3); writeByte(0) },
            ))), listOf("objs", "box"))))) { server ->
                PlayerDesignDefaults.js5ObjConfig = Js5NetSystem.createJs5Provider(2, false, false, true) // as NpcModelLoader.initObjTypes
                // Clears cached obj types so both objs are decoded from the configs served here,
                // not from entries left by other tests.
                ObjTypeCache.objTypeCache!!.clear()
                // A scene of 4 levels of 104x104 tiles for the handlers to place piles in.
                World3DHost.world3D = World3D(4, 104, 104)
                LocalPlayer.currentLevel = 0

                // 26 ADD_GROUND_ITEM: u8 x, u8 z, u16 id, u8 count.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(26); writeByte(10); writeByte(10); writeShort(1); writeByte(1) })
                // Only the box is on the tile, so obj 1 is the head.
                assertEquals(1, top())
                // Five coins are worth 1 * (5 + 1) = 6, more than the box.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(26); writeByte(10); writeByte(10); writeShort(0); writeByte(5) })
                assertEquals(0, top())
                // 138 UPDATE_GROUND_ITEM_AMOUNT: one coin is worth 2.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(138); writeByte(10); writeByte(10); writeShort(0); writeByte(0); writeShort(1) })
                // A single coin's value of 2 is now below the box's 3, so the box returns to the
                // top.
                assertEquals(1, top())
                // 32 REMOVE_GROUND_ITEM: the top item, then all.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(32); writeByte(10); writeByte(10); writeByte(1) })
                // With the box gone, the coins are the only item and head the pile again.
                assertEquals(0, top())
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(32); writeByte(10); writeByte(10); writeByte(0) })
                // Removing the last item sets the tile entry itself to null rather than leaving an
                // empty pile.
                assertNull(GroundItemState.groundItems!![0][10][10])
            }
        } finally {
            // Resets the shared provider, cache and scene so later tests start without these objs.
            PlayerDesignDefaults.js5ObjConfig = null
            ObjTypeCache.objTypeCache!!.clear()
            World3DHost.world3D = null
        }
    }
}
