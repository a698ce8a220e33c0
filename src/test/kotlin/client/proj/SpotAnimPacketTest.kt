/*
 * Checks how long a spot animation and a projectile last after packets 120 and 82 spawn them.
 * Config archive 2 serves spot anim 0 in group 13, which plays seq 0 from group 12: two frames of
 * 2 cycles each. Each tick() moves Client.gameCycle on and then runs the shared advance in
 * IncomingPacketDispatcher. The assertions count ticks: the spot anim is still linked after 4 and
 * gone after 10, and the projectile is partway along x after 5 and gone after 10.
 */
package client.proj

import client.anim.SeqType
import client.boot.Client
import client.cache.Js5Fixture
import client.cache.Js5NetSystem
import client.net.IncomingPacketDispatcher
import client.player.LocalPlayer
import client.player.PlayerDesignDefaults
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpotAnimPacketTest {

    /** One game tick: the cycle moves on and the spot animations and projectiles advance. */
    private fun tick() {
        // The spot anims and projectiles are checked against this cycle, so it must move for
        // either to make progress.
        Client.gameCycle++
        IncomingPacketDispatcher.advanceSpotAnims()
    }

    @Test
    fun aSpotAnimationPlaysItsSequenceOnceAndAProjectileFliesToItsTargetAndEnds() {
        try {
            Js5Fixture.withGameStream(mapOf(2 to mapOf(
                13 to Pair(Js5Fixture.container(byteArrayOf(2, 0, 0, 0)), listOf("spotanim0")),
                12 to Pair(Js5Fixture.container(Js5Fixture.bytes { writeByte(1); writeShort(2); writeShort(2); writeInt(0); writeShort(2); writeInt(1); writeByte(0) }), listOf("seq0")),
            ))) { server ->
                // Spot anim 0 plays seq 0 (opcode 2); seq 0 has two frames of 2 cycles.
                PlayerDesignDefaults.js5Config = Js5NetSystem.createJs5Provider(2, false, false, true) // as GameAssetLoader.handOut
                // Both caches are cleared so the spot anim and seq are decoded from the configs
                // served here.
                SpotAnimTypeCache.spotAnimTypeCache!!.clear()
                SeqType.seqTypeCache!!.clear()
                LocalPlayer.currentLevel = 0

                // 120 SPAWN_SPOT_ANIMATION: u8 x, u8 z, u16 id, u8 height, u8 delay 2.
                Js5Fixture.receive(server, Js5Fixture.bytes { writeByte(120); writeByte(20); writeByte(20); writeShort(0); writeByte(0); writeByte(2) })
                // The list is empty before the packet, so its head is the spot anim just spawned.
                val spots = SpotAnimEntityList.spotAnimEntityList!!
                val spot = spots.head() as IncomingPacketDispatcher.SpotAnimEntity
                // A delay of 2 plus two frames of 2 cycles outlasts 4 ticks, so the spot anim is
                // still linked; by tick 10 it has been unlinked.
                repeat(4) { tick() }
                assertTrue(spot.isLinked)
                repeat(6) { tick() }
                assertNull(spots.head())

                // 82 SPAWN_PROJECTILE from (20, 20) to 4 tiles along x, no target entity, flying 10 ticks.
                Js5Fixture.receive(server, Js5Fixture.bytes {
                    writeByte(82); writeByte(20); writeByte(20); writeByte(4); writeByte(0); writeShort(0); writeShort(0)
                    writeByte(10); writeByte(10); writeShort(0); writeShort(10); writeByte(0)
                })
                val projectiles = ProjectileState.projAnimEntityList!!
                val projectile = projectiles.head() as IncomingPacketDispatcher.ProjectileEntity
                repeat(5) { tick() }
                // Halfway through its 10 ticks, x lies past the start centre, 20 * 128 + 64 =
                // 2624, and short of the target centre, 24 * 128 + 64 = 3136.
                assertTrue(projectile.x in 20 * 128 + 65 until 24 * 128 + 64, "x ${projectile.x}")
                // The z offset is 0, so z stays at tile 20's centre.
                assertEquals(20 * 128 + 64, projectile.z)
                assertEquals(40, projectile.currentHeight)
                repeat(5) { tick() }
                // Once its 10-tick flight is over, the projectile is removed from the list.
                assertNull(projectiles.head())
            }
        } finally {
            // These lists are static and shared, so they are emptied even if an assertion fails.
            SpotAnimEntityList.spotAnimEntityList!!.clear()
            ProjectileState.projAnimEntityList!!.clear()
            PlayerDesignDefaults.js5Config = null
        }
    }
}
