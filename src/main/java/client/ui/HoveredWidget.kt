package client.ui

import client.chat.OverheadText

import org.openrs2.deob.annotation.OriginalMember

/**
 * Cursor-hover and scrollbar-drag state. hoveredWidgetUid holds -1 when no component UID is
 * recorded.
 */
object HoveredWidget {
    /**
     * The component currently under the cursor (may be null).
     */
    @OriginalMember(owner = "client!kb", name = "d", descriptor = "Lclient!f;")
    var hoveredWidget: IfType? = null

    /**
     * The last hovered component.
     */
    @OriginalMember(owner = "client!ha", name = "K", descriptor = "Lclient!f;")
    var lastHoveredWidget: IfType? = null

    /**
     * UID of the hovered interface component, -1 by default.
     */
    @OriginalMember(owner = "client!wa", name = "u", descriptor = "I")
    var hoveredWidgetUid: Int = -1

    /**
     * Slop area used when initiating a scrollbar drag.
     */
    @OriginalMember(owner = "client!kc", name = "r", descriptor = "I")
    var scrollbarDragSlop: Int = 0

    /**
     * Mouse button that initiated the scrollbar drag.
     */
    @OriginalMember(owner = "client!mc", name = "q", descriptor = "I")
    var scrollbarDragMouseButton: Int = 0

    /**
     * Clears hoveredWidget and OverheadText.ignoreDisplayNames. lastHoveredWidget, hoveredWidgetUid
     * and the drag fields keep their values.
     */
    @OriginalMember(owner = "client!kb", name = "b", descriptor = "(I)V")
    fun destroy() {
        hoveredWidget = null
        OverheadText.ignoreDisplayNames = null
    }
}
