package client.loc

import org.openrs2.deob.annotation.OriginalMember

/**
 * Holds the packed option flags of the location under the mouse.
 */
object LocMouseHoverState {
    /**
     * Only ever written and read as a whole packed value.
     */
    @OriginalMember(owner = "client!me", name = "r", descriptor = "I")
    public var hoveredLocOptionFlags: Int = 0
}
