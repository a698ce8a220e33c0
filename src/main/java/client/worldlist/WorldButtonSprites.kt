package client.worldlist

import client.gfx.Pix8

import kotlin.jvm.JvmStatic

/** The world selector's legend markers: [0] free world, [1] members world. */
public object WorldButtonSprites {
    public var starSprites: Array<Pix8?>? = null

    @JvmStatic
    public fun destroy() {
        // Releases both markers; the array stays null until set again.
        starSprites = null
    }
}
