/*
 * Holds the buffers for underlay colour blending, which start null, together with a lightness
 * adjustment for overlay colours. destroy nulls four of the arrays and leaves
 * underlayBlendSaturation and underlayFloorData set.
 */
package client.scene

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object UnderlayBlend {
	@OriginalMember(owner = "client!jf", name = "c", descriptor = "[I")
	var underlayBlendSaturation: IntArray? = null

	@OriginalMember(owner = "client!q", name = "Yc", descriptor = "[[[B")
	var underlayFloorData: Array<Array<ByteArray>>? = null

	@OriginalMember(owner = "client!pb", name = "db", descriptor = "[I")
	var underlayBlendLightness: IntArray? = null

	@OriginalMember(owner = "client!fa", name = "L", descriptor = "[I")
	var terrainHueAccumulator: IntArray? = null

	@OriginalMember(owner = "client!ed", name = "s", descriptor = "[I")
	var tileHueAccumulator: IntArray? = null

	@OriginalMember(owner = "client!ud", name = "W", descriptor = "[I")
	var terrainBlendBuffer: IntArray? = null

	/**
	 * Math.random() * 33.0 lies in [0, 33), so toInt gives 0 to 32 and the jitter ranges from -16
	 * to 16.
	 */
	@OriginalMember(owner = "client!qd", name = "uc", descriptor = "I")
	var ambientLightJitter = (Math.random() * 33.0).toInt() - 16

	@OriginalMember(owner = "client!pb", name = "f", descriptor = "(I)V")
	fun destroy() {
		underlayBlendLightness = null
		terrainHueAccumulator = null
		tileHueAccumulator = null
		terrainBlendBuffer = null
	}

	@OriginalMember(owner = "client!i", name = "a", descriptor = "(III)I")
	fun adjustOverlayLightness(@OriginalArg(0) hsl: Int, @OriginalArg(1) lightness: Int): Int {
		var adjusted = lightness
		return when (hsl) {
			-2 -> 12345678
			-1 -> {
				if (adjusted < 2) {
					adjusted = 2
				} else if (adjusted > 126) {
					adjusted = 126
				}
				adjusted
			}
			else -> {
				// Scales the lightness by the low 7 bits of hsl and keeps bits 7 to 15 of hsl.
				// Example: hsl 0x1F40 with lightness 100 gives 64*100/128 = 50, then 50 + 0x1F00.
				adjusted = (hsl and 0x7f) * adjusted / 128
				if (adjusted < 2) {
					adjusted = 2
				} else if (adjusted > 126) {
					adjusted = 126
				}
				// The clamped value is at most 126, so it fits below bit 7 and adding it never
				// carries into the kept bits.
				adjusted + (hsl and 0xff80)
			}
		}
	}
}
