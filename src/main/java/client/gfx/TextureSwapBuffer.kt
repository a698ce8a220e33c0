/*
 * Holds one shared IntArray texture buffer reference, which starts as null and is set back to null
 * by destroy.
 */
package client.gfx

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object TextureSwapBuffer {

	@JvmField
	@OriginalMember(owner = "client!vb", name = "u", descriptor = "[I")
	var textureSwapBuffer: IntArray? = null

	@JvmStatic
	@OriginalMember(owner = "client!vb", name = "b", descriptor = "()V")
	fun destroy() {
		textureSwapBuffer = null
	}
}
