/*
 * Runs four location packets end to end through a fake game stream: spawn, animate, remove, and a
 * timed change that reverts. Archive 2 is put on disk with a loc group and a seq group. Its
 * provider is built as the client builds it, so loc and seq types load from that disk. Placement
 * and removal take effect only when updateLocSpawnAnimations next runs. The test checks the
 * collision flag, the uid in the scene and the animation frame. The finally block clears the
 * shared caches, spawn list and scene.
 */
package client.loc

import client.anim.SeqType
import client.boot.Client
import client.cache.Js5Fixture
import client.cache.Js5NetSystem
import client.entity.AnimatedLoc
import client.player.LocalPlayer
import client.player.PlayerDesignDefaults
import client.scene.CollisionMap
import client.scene.SceneCollisionMaps
import client.world3d.World3D
import client.world3d.World3DHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocSpawnTest {

    /**
     * True when the loc flag is set on tile 30, 30 of level 0.
     */
    private fun blocked() = SceneCollisionMaps.sceneCollisionMaps!![0]!!.flags[30][30] and CollisionMap.LOC != 0

    @Test
    fun aSpawnedLocBlocksAnimatesAndIsRemovedAndATimedChangeGoesBack() {
        try {
            Js5Fixture.withGameStream(mapOf(2 to mapOf(
                6 to Pair(Js5Fixture.container(Js5Fixture.group(listOf(byteArrayOf(0), byteArrayOf(0)))), listOf("locs", "loc1")),
                12 to Pair(Js5Fixture.container(Js5Fixture.bytes { writeByte(1); writeShort(2); writeShort(3); writeInt(0); writeShort(5); writeInt(1); writeByte(0) }), listOf("seq0")),
            ))) { server ->
                // Locs 0 and 1 with no opcodes (1x1, solid); seq 0 of two frames, 3 and 5 cycles.
                PlayerDesignDefaults.js5Config = Js5NetSystem.createJs5Provider(2, false, false, true) // as GameAssetLoader.handOut
                // The type caches are cleared so loc 0 and seq 0 are read from this archive, not
                // kept from earlier tests.
                LocationModelCache.locTypeCache!!.clear()
                SeqType.seqTypeCache!!.clear()
                // Fresh collision maps and a 4-level 104 by 104 scene, so nothing earlier blocks
                // tile 30, 30.
                SceneCollisionMaps.sceneCollisionMaps = Array(4) { CollisionMap() }
                World3DHost.world3D = World3D(4, 104, 104)
                LocalPlayer.currentLevel = 0

                // 105 SPAWN_LOCATION: u16 loc, u8 x, u8 z; placed by the next tick's updateLocSpawnAnimations.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(105); writeShort(0); writeByte(30); writeByte(30) })
                LocSpawned.updateLocSpawnAnimations()
                assertTrue(blocked())
                val world = World3DHost.world3D!!
                // The loc id sits from bit 14 of the uid, masked to 15 bits.
                assertEquals(0, world.getLocation(0, 30, 30)!!.uid shr 14 and 0x7fff)

                // 147 UPDATE_LOCATION: u8 x, u8 z, u16 seq; frame 1 after 3 cycles, looping after 8.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(147); writeByte(30); writeByte(30); writeShort(0) })
                val animated = world.getLocation(0, 30, 30)!!.model as AnimatedLoc
                // Frame 0 lasts 3 cycles and frame 1 lasts 5, 8 in all; after 4 cycles the loc
                // shows frame 1.
                Client.gameCycle += 4
                assertEquals(1, animated.frame)
                // After 4 + 5 = 9 cycles the 8-cycle loop has restarted, so frame 0 is shown
                // again.
                Client.gameCycle += 5
                assertEquals(0, animated.frame)

                // 150 REMOVE_LOCATION: u8 x, u8 z.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(150); writeByte(30); writeByte(30) })
                LocSpawned.updateLocSpawnAnimations()
                assertNull(world.getLocation(0, 30, 30))
                assertTrue(!blocked())
                // 208 UPDATE_SCENE_OBJECT: loc 1, shape 10 angle 1, for one second (50 ticks); then the tile is as it was before the
                // server's first change: empty.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(208); writeByte(30); writeByte(30); writeShort(1); writeByte(10 shl 2 or 1); writeByte(1) })
                LocSpawned.updateLocSpawnAnimations()
                assertEquals(1, world.getLocation(0, 30, 30)!!.uid shr 14 and 0x7fff)
                // Fifty more updates run out the one-second change, and the tile goes back to
                // empty.
                repeat(50) { LocSpawned.updateLocSpawnAnimations() }
                assertNull(world.getLocation(0, 30, 30))

            }
        } finally {
            LocSpawned.locSpawnList!!.clear()
            PlayerDesignDefaults.js5Config = null
            LocationModelCache.locTypeCache!!.clear()
            World3DHost.world3D = null
        }
    }
}
