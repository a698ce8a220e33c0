package client.camera

import client.audio.MidiInstrument
import client.cache.Js5Index
import client.entity.PathingEntity
import client.gfx.HighDetailMode
import client.map.MinimapLevel
import client.map.MinimapRenderer
import client.npc.NpcRepository
import client.player.LocalPlayer
import client.player.PlayerArray
import client.scene.SceneBaseZ
import client.scene.SceneLoadState
import client.scene.SceneTileHeights3D
import client.scene.WorldBaseCoord

object CameraTarget {

	@JvmField
	var cameraShakeJitter: IntArray? = IntArray(5)
	
	var screenShakePhase: IntArray? = IntArray(5)
	
	var cameraTileX: Int = 0

	@JvmField
	var cameraY: Int = 0

	var hintArrowTileXOffset: Int = 0

	var cameraTargetX = 0

	var cameraMoveToX: Int = 0

	var cameraXOffset: Int = 0

	var cameraShakeX: Int = 0

	var cameraShakeDirection: Int = 1

	var cameraShakeTicks: IntArray? = IntArray(5)

	var cameraZ = 0

	var cameraTileY = 0

	public var pendingMidiSong: Int = 0

	public var spriteByteBufferPool: Array<ByteArray?>? = arrayOfNulls<ByteArray>(1000)

	var cameraX = 0

	var cameraHeightOffset = 0

	var interfaceRedrawFlags: BooleanArray? = BooleanArray(100)

	var lowMemoryFlag = 0
	
	/**
	 * Update entity's rotation to face a target rotation over multiple ticks
	 */
	fun updateFaceDirection(entity: PathingEntity) {
		if (entity.turnSpeed == 0) {
			return  // Entity cannot turn
		}
		
		var deltaY = 0
		var deltaX = 0
		
		// Face NPC entity (if faceEntityId < 32768)
		if (entity.faceEntityId != -1 && entity.faceEntityId < 32768) {
			val npcEntities = NpcRepository.npcEntities!!
			val faceNpc = npcEntities[entity.faceEntityId]
			if (faceNpc != null) {
				deltaY = entity.fineY - faceNpc.fineY
				deltaX = entity.fineX - faceNpc.fineX
				if (deltaY != 0 || deltaX != 0) {
					// 325.949 is about 2048 / (2 * pi), so this maps atan2 radians onto the
					// 2048-unit circle; the mask folds negative angles into 0-2047.
					entity.targetRotation = (Math.atan2(deltaY.toDouble(), deltaX.toDouble()) * 325.949).toInt() and 2047
				}
			}
		}

		// Face player entity (if faceEntityId >= 32768)
		if (entity.faceEntityId >= 32768) {
			// Ids of 32768 and above address the player array; the local player is read from slot
			// 2047, not from its own index.
			var playerIdx = entity.faceEntityId - 32768
			if (playerIdx == LocalPlayer.localPlayerIndex) {
				playerIdx = 2047  // Local player special case
			}
			
			val players = PlayerArray.players!!
			val facePlayer = players[playerIdx]
			if (facePlayer != null) {
				deltaX = entity.fineX - facePlayer.fineX
				deltaY = entity.fineY - facePlayer.fineY
				if (deltaY != 0 || deltaX != 0) {
					entity.targetRotation = (Math.atan2(deltaY.toDouble(), deltaX.toDouble()) * 325.949).toInt() and 2047
				}
			}
		}

		// Face tile coordinates (if faceX/faceY set and not moving or catching up)
		if ((entity.faceY != 0 || entity.faceX != 0) && (entity.pathLength == 0 || entity.movementSeqCatchup > 0)) {
			// The face target is in world tiles; subtracting the base twice and scaling by 64
			// turns it into the same fine units as fineX and fineY.
			deltaY = entity.fineY - (entity.faceY - WorldBaseCoord.baseY - WorldBaseCoord.baseY) * 64
			deltaX = entity.fineX - (entity.faceX - SceneBaseZ.baseZ - SceneBaseZ.baseZ) * 64
			if (deltaY != 0 || deltaX != 0) {
				entity.targetRotation = (Math.atan2(deltaY.toDouble(), deltaX.toDouble()) * 325.949).toInt() and 2047
			}
			// The tile target is consumed after one use, so it is applied once and later calls
			// fall back to entity facing.
			entity.faceY = 0
			entity.faceX = 0
		}

		// Masking with 2047 keeps the difference in 0-2047, so 1024 splits clockwise from
		// counter-clockwise turning.
		var remainingDelta = entity.targetRotation - entity.currentRotation and 2047
		if (remainingDelta == 0) {
			entity.turnProgressCycles = 0
			return  // Already facing target direction
		}
		
		entity.turnProgressCycles++
		var stillTurning = false
		
		// Rotate clockwise if target is < 180° (1024 units) ahead
		if (remainingDelta <= 1024) {
			entity.currentRotation += entity.turnSpeed
			stillTurning = true
			// Snap to the target when one step would overshoot; for example turnSpeed 32 with 20
			// units left sets the rotation to the target rather than going 12 past it.
			if (entity.turnSpeed > remainingDelta || 2048 - entity.turnSpeed < remainingDelta) {
				stillTurning = false
				entity.currentRotation = entity.targetRotation
			}
			// The turn sequence replaces the ready sequence only while a partial step is still
			// turning, or after more than 25 turning ticks; walkSeqId is used when no turn
			// sequence is defined.
			if (entity.readySeqId == entity.movementSeqId && (entity.turnProgressCycles > 25 || stillTurning)) {
				if (entity.turnCwSeqId == -1) {
					entity.movementSeqId = entity.walkSeqId
				} else {
					entity.movementSeqId = entity.turnCwSeqId
				}
			}
		} else {
			// Rotate counter-clockwise if target is > 180° (1024 units) ahead
			entity.currentRotation -= entity.turnSpeed
			stillTurning = true
			if (entity.turnSpeed > remainingDelta || remainingDelta > 2048 - entity.turnSpeed) {
				entity.currentRotation = entity.targetRotation
				stillTurning = false
			}
			if (entity.movementSeqId == entity.readySeqId && (entity.turnProgressCycles > 25 || stillTurning)) {
				if (entity.turnCcwSeqId == -1) {
					entity.movementSeqId = entity.walkSeqId
				} else {
					entity.movementSeqId = entity.turnCcwSeqId
				}
			}
		}
		
		// Wrap rotation to 0-2047 range
		entity.currentRotation = entity.currentRotation and 2047
	}
	
	/**
	 * Load a MIDI instrument patch from cache, or null if the file is missing
	 */
	fun loadMidiInstrument(fileId: Int, index: Js5Index): MidiInstrument? {
		val data = index.getFileSingleDecrypted(fileId) ?: return null
		return MidiInstrument(data)
	}
	
	/**
	 * Reload the region or redraw the minimap when the player's level changes
	 */
	fun handleLevelChange() {
		// In high detail a level change reloads the whole region; otherwise only the minimap is
		// redrawn, and only once per plane change.
		if (HighDetailMode.highDetailMode && SceneLoadState.currentLevel != LocalPlayer.currentLevel) {
			SceneLoadState.loadRegion(
				LocalPlayer.currentLevel,
				LocalPlayer.localPlayer!!.pathX!![0],
				SceneBaseZ.localRegionCenterZ, MinimapLevel.localRegionCenterX,
				LocalPlayer.localPlayer!!.pathY!![0]
			)
		} else if (LocalPlayer.currentLevel != SceneBaseZ.lastPlane) {
			SceneBaseZ.lastPlane = LocalPlayer.currentLevel
			MinimapRenderer.renderMinimap(LocalPlayer.currentLevel)
		}
	}
	
	/**
	 * Clear the tile heights of an 8x8 chunk and copy the edges from its neighbours
	 */
	fun clearHeightMap(tileX: Int, tileY: Int, plane: Int) {
		// Clear 8x8 tile chunk
		for (x in 0..7) {
			for (y in 0..7) {
				// Indexes tileX+7 and tileY+7, so callers must keep the chunk inside the height
				// map.
				SceneTileHeights3D.tileHeights!![plane]!![tileX + x]!![y + tileY] = 0
			}
		}
		
		// Copy the west edge heights (y=1 to 7) from the neighbouring column
		if (tileX > 0) {
			// Edge copying starts at 1, leaving the shared corner for the fallback below.
			for (y in 1..7) {
				SceneTileHeights3D.tileHeights!![plane]!![tileX]!![y + tileY] =
					SceneTileHeights3D.tileHeights!![plane]!![tileX - 1]!![tileY + y]
			}
		}
		
		// Copy the south edge heights (x=1 to 7) from the neighbouring row
		if (tileY > 0) {
			for (x in 1..7) {
				SceneTileHeights3D.tileHeights!![plane]!![x + tileX]!![tileY] =
					SceneTileHeights3D.tileHeights!![plane]!![x + tileX]!![tileY - 1]
			}
		}
		
		// Take the southwest corner height from the first non-zero neighbour
		if (tileX > 0 && SceneTileHeights3D.tileHeights!![plane]!![tileX - 1]!![tileY] != 0) {
			// West neighbour
			SceneTileHeights3D.tileHeights!![plane]!![tileX]!![tileY] =
				SceneTileHeights3D.tileHeights!![plane]!![tileX - 1]!![tileY]
		} else if (tileY > 0 && SceneTileHeights3D.tileHeights!![plane]!![tileX]!![tileY - 1] != 0) {
			// South neighbour
			SceneTileHeights3D.tileHeights!![plane]!![tileX]!![tileY] =
				SceneTileHeights3D.tileHeights!![plane]!![tileX]!![tileY - 1]
		} else if (tileX > 0 && tileY > 0 && SceneTileHeights3D.tileHeights!![plane]!![tileX - 1]!![tileY - 1] != 0) {
			// Southwest diagonal neighbour
			SceneTileHeights3D.tileHeights!![plane]!![tileX]!![tileY] =
				SceneTileHeights3D.tileHeights!![plane]!![tileX - 1]!![tileY - 1]
		}
	}

	/**
	 * Releases the interface redraw flags, sprite buffer pool and shake tick arrays.
	 */
	fun destroy() {
		// After this the nulled arrays must not be read until they are reassigned.
		interfaceRedrawFlags = null
		spriteByteBufferPool = null
		cameraShakeTicks = null
	}
}
