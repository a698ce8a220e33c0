/*
 * Holds a single baseY coordinate starting at 0; its destroy does nothing, so baseY keeps its
 * value.
 */
package client.scene

import org.openrs2.deob.annotation.OriginalMember

object WorldBaseCoord {
	@OriginalMember(owner = "client!kc", name = "l", descriptor = "I")
	var baseY: Int = 0

	@OriginalMember(owner = "client!kc", name = "a", descriptor = "(I)V")
	fun destroy() {}
}
