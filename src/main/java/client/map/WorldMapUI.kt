/*
 * Holds the hovered world map widget and the map image as nullable statics that destroy clears
 * together, so later readers must handle null for both.
 */
package client.map

import client.gfx.Pix32
import client.ui.IfType

import org.openrs2.deob.annotation.OriginalMember

object WorldMapUI {
    @OriginalMember(owner = "client!gf", name = "e", descriptor = "Lclient!f;")
    var hoveredWidget: IfType? = null

    @OriginalMember(owner = "client!gf", name = "s", descriptor = "Lclient!h;")
    var mapImage: Pix32? = null

    @OriginalMember(owner = "client!gf", name = "a", descriptor = "(I)V")
    fun destroy() {
        hoveredWidget = null
        mapImage = null
    }
}
