/*
 * Presents an int pixel array as an AWT BufferedImage, so that pixels written into the array
 * appear whenever the image is drawn. init must run before either draw method, since it sizes and
 * allocates the array, builds the image over it and stores the component used as image observer.
 * Both draw methods paint the whole image at the graphics origin, and drawSubRegion limits what
 * reaches the target by clipping.
 */
package client.gfx

import java.awt.Component
import java.awt.Graphics
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.awt.image.DirectColorModel
import java.awt.image.Raster
import java.util.Hashtable
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ca")
public class AwtPixMap : PixMap() {

    @OriginalMember(owner = "client!ca", name = "t", descriptor = "Ljava/awt/Component;")
    private var component: Component? = null

    @OriginalMember(owner = "client!ca", name = "a", descriptor = "(Ljava/awt/Graphics;III)V")
    override fun drawTo(
        @OriginalArg(0) graphics: Graphics?
    ) {
        graphics!!.drawImage(image, 0, 0, component)
    }

    @OriginalMember(owner = "client!ca", name = "a", descriptor = "(IIILjava/awt/Component;)V")
    override fun init(
        @OriginalArg(1) height: Int,
        @OriginalArg(2) width: Int,
        @OriginalArg(3) component: Component?
    ) {
        this.height = height
        this.width = width
        pixels = IntArray(width * height + 1)

        val pixels = pixels
        val buffer = DataBufferInt(pixels, pixels!!.size)
        // The masks pick red, green and blue out of 0xRRGGBB ints, and with no alpha mask the top
        // byte of each pixel is ignored.
        val colorModel = DirectColorModel(32, 0xff0000, 65280, 255)
        // The raster wraps the pixels array itself rather than a copy, so later writes to pixels
        // show in image without rebuilding it.
        val raster = Raster.createWritableRaster(colorModel.createCompatibleSampleModel(this.width, this.height), buffer, null)
        this.image = BufferedImage(colorModel, raster, false, Hashtable<Any, Any>())
        this.component = component
        bind()
    }

    @OriginalMember(owner = "client!ca", name = "a", descriptor = "(ILjava/awt/Graphics;IIII)V")
    override fun drawSubRegion(
        @OriginalArg(1) graphics: Graphics?,
        @OriginalArg(2) width: Int,
        @OriginalArg(3) height: Int,
        @OriginalArg(4) x: Int,
        @OriginalArg(5) y: Int
    ) {
        val clip = graphics!!.clip
        // clipRect intersects with the current clip, and restoring the saved clip afterwards keeps
        // later drawing on this Graphics from being confined to the region.
        graphics.clipRect(x, y, width, height)
        graphics.drawImage(image, 0, 0, component)
        graphics.setClip(clip)
    }
}
