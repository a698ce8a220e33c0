/*
 * A Wall stores a position, flags, two orientations, a uid and up to two models. Its companion
 * holds small lookup tables and rotateLocCoord, which turns a coordinate inside an 8-unit span by
 * a number of quarter turns.
 */
package client.scene

import client.entity.Entity
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ab")
class Wall {
	@OriginalMember(owner = "client!ab", name = "b", descriptor = "I")
	var x: Int = 0

	@OriginalMember(owner = "client!ab", name = "j", descriptor = "I")
	var y: Int = 0

	@OriginalMember(owner = "client!ab", name = "k", descriptor = "I")
	var z: Int = 0

	@OriginalMember(owner = "client!ab", name = "n", descriptor = "I")
	@JvmField
	var flags: Int = 0

	@OriginalMember(owner = "client!ab", name = "f", descriptor = "I")
	var orientationA: Int = 0

	@OriginalMember(owner = "client!ab", name = "i", descriptor = "I")
	var orientationB: Int = 0

	@OriginalMember(owner = "client!ab", name = "h", descriptor = "I")
	var uid: Int = 0

	@OriginalMember(owner = "client!ab", name = "a", descriptor = "Lclient!dd;")
	@JvmField
	var modelA: Entity? = null

	@OriginalMember(owner = "client!ab", name = "d", descriptor = "Lclient!dd;")
	@JvmField
	var modelB: Entity? = null

	companion object {
		@OriginalMember(owner = "client!te", name = "d", descriptor = "[I")
		@JvmField
		var wallFaceBitmask: IntArray = intArrayOf(1, 2, 4, 8)

		@OriginalMember(owner = "client!ud", name = "db", descriptor = "[I")
		var locRotationDeltaX: IntArray? = intArrayOf(1, -1, -1, 1)

		/**
		 * Each entry equals the wallFaceBitmask entry at the same index shifted left by 4, for
		 * example 1 shl 4 = 16.
		 */
		@OriginalMember(owner = "client!rc", name = "W", descriptor = "[I")
		var wallTypeSizes: IntArray? = intArrayOf(16, 32, 64, 128)

		/**
		 * Only the low two bits of rotation count, so rotation 5 acts like 1. Orientation only
		 * swaps the sizes, so it affects only cases 2 and 3. Example: orientation 1, sizeX 2,
		 * sizeY 1 and y 3 with three turns gives spanY 2 and a result of 8 - 2 - 3 = 3.
		 */
		@OriginalMember(owner = "client!ud", name = "a", descriptor = "(IIIIIBI)I")
		fun rotateLocCoord(
			@OriginalArg(0) y: Int,
			@OriginalArg(1) sizeY: Int,
			@OriginalArg(2) orientation: Int,
			@OriginalArg(3) sizeX: Int,
			@OriginalArg(4) x: Int,
			@OriginalArg(6) rotation: Int
		): Int {
			var spanY = sizeY
			var spanX = sizeX
			val turns = rotation and 0x3
			// odd orientations swap the two sizes
			if ((orientation and 0x1) == 1) {
				val temp = spanY
				spanY = spanX
				spanX = temp
			}
			return when (turns) {
				0 -> x
				1 -> y
				// Example: spanX 1 and x 2 give 8 - 1 - 2 = 5. This mirrors the coordinate
				// inside an 8-unit span.
				2 -> 8 - spanX - x
				else -> 8 - spanY - y
			}
		}
	}
}
