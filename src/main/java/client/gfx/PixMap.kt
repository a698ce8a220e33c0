package client.gfx

import java.awt.Component
import java.awt.Graphics
import java.awt.Image
import kotlin.jvm.JvmField

/**
 * An off-screen frame buffer of packed 0xRRGGBB pixels backed by an AWT image. Subclasses build
 * [image] over [pixels] in [init] and call [bind].
 */
public abstract class PixMap {
    @JvmField
    public var pixels: IntArray? = null

    @JvmField
    public var width: Int = 0

    @JvmField
    public var height: Int = 0

    @JvmField
    public var image: Image? = null

    /** Makes this buffer the current raster target. */
    public fun bind() {
        // Stores the array reference and the current size, and resets the clip. Replacing pixels
        // or changing the size afterwards needs another bind.
        PixelRect.setTarget(pixels, width, height)
    }

    /** Argument 1 is the height, argument 2 the width. */
    public abstract fun init(height: Int, width: Int, component: Component?)

    /**
     * Called with null while the target is not ready.
     */
    public abstract fun drawTo(graphics: Graphics?)

    public abstract fun drawSubRegion(graphics: Graphics?, width: Int, height: Int, x: Int, y: Int)
}
