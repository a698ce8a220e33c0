package client.util

import kotlin.jvm.JvmField

/** Wheel-driven camera zoom. */
object QolState {

    const val MIN_ZOOM: Int = -8

    const val MAX_ZOOM: Int = 8

    /** Zoom steps from the default view (0): negative = closer, positive = further away. */
    @JvmField var zoomLevel: Int = 0

    /** Adds [rotation] wheel notches to [zoomLevel], clamped to MIN_ZOOM..MAX_ZOOM. */
    fun applyWheel(rotation: Int) {
        // For example, zoom 7 with a rotation of 3 gives 10, which is clamped to 8.
        zoomLevel = (zoomLevel + rotation).coerceIn(MIN_ZOOM, MAX_ZOOM)
    }
}
