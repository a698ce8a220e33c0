/*
 * Keeps a frame buffer in an int array and shows it through an Image backed by a
 * MemoryImageSource. init allocates the pixels and the image, then binds; each draw first calls
 * newPixels so the image takes the current array contents, then paints it at the origin.
 */
package client.gfx

import java.awt.Component
import java.awt.Graphics
import java.awt.Toolkit
import java.awt.image.DirectColorModel
import java.awt.image.MemoryImageSource

/**
 * The fallback frame buffer: a MemoryImageSource over [pixels], pushed to the image before each
 * draw. Same contract and argument order as AwtPixMap.
 */
public class BufferedPixMap : PixMap() {
    private var target: Component? = null

    private var source: MemoryImageSource? = null

    override fun init(height: Int, width: Int, component: Component?) {
        this.height = height
        this.width = width
        pixels = IntArray(width * height + 1)
        // Each int is read as 0xRRGGBB with no alpha mask, so pixels are opaque.
        val colorModel = DirectColorModel(32, 0xff0000, 0xff00, 0xff)
        val source = MemoryImageSource(width, height, colorModel, pixels, 0, width)
        // Animated with full-buffer updates, newPixels() resends the whole array each time.
        source.setAnimated(true)
        source.setFullBufferUpdates(true)
        this.source = source
        image = component?.createImage(source) ?: Toolkit.getDefaultToolkit().createImage(source)
        this.target = component
        bind()
    }

    override fun drawTo(graphics: Graphics?) {
        source?.newPixels()
        graphics!!.drawImage(image, 0, 0, target)
    }

    override fun drawSubRegion(graphics: Graphics?, width: Int, height: Int, x: Int, y: Int) {
        source?.newPixels()
        // Paints the whole image clipped to the region, then restores the caller's clip.
        val clip = graphics!!.clip
        graphics.clipRect(x, y, width, height)
        graphics.drawImage(image, 0, 0, target)
        graphics.setClip(clip)
    }
}
