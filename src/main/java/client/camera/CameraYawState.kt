/*
 * Holds camera yaw state; destroy nulls references held by other objects.
 */
package client.camera

import client.loc.LocationModelCache
import client.ui.IfType

object CameraYawState {

	var cameraYaw = 0

	var cameraYawDelta = 2

	fun destroy() {
		IfType.serverKeyTable = null
		LocationModelCache.locStaticModelCache = null
	}
}
