package client.ui

import client.chat.ChatEffectCommands
import client.util.HashTable

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object IfChildLookup {
    /**
     * The currently scrolling input widget, if any.
     */
    @OriginalMember(owner = "client!jf", name = "n", descriptor = "I")
    var scrollInputWidget: Int = 0

    /**
     * Table of component pointers.
     */
    @OriginalMember(owner = "client!pe", name = "w", descriptor = "Lclient!wc;")
    var componentPointerTable: HashTable = HashTable(8)

    /**
     * Retrieves a child component from a parent component ID.
     * If [child] is -1, returns the parent component itself.
     *
     * @param child The index of the child component (-1 for the parent itself).
     * @param componentId The packed component ID of the parent.
     * @return The child component, or null if not found.
     *
     * @see ChatEffectCommands.getComponent
     */
    @OriginalMember(owner = "client!se", name = "a", descriptor = "(IIB)Lclient!f;")
    fun getChildComponent(@OriginalArg(0) child: Int, @OriginalArg(1) componentId: Int): IfType? {
        val component = ChatEffectCommands.getComponent(componentId)
        // -1 selects the parent, so a missing parent comes back as null here without any children
        // check.
        if (child == -1) {
            return component
        }
        // A null parent, or one with no children array, yields null for any child index except -1.
        if (component != null && component.children != null) {
            val children = component.children!!
            // An index at or past the array size returns null instead of throwing.
            if (children.size > child) {
                return children[child]
            }
        }
        return null
    }

    /**
     * Checks whether bit 29 of [targetSlot] is set, marking the interface as draggable.
     *
     * @return true if the interface is draggable, false otherwise
     */
    @OriginalMember(owner = "client!i", name = "a", descriptor = "(II)Z")
    fun isInterfaceDraggable(@OriginalArg(1) targetSlot: Int): Boolean {
        // Example: 0x20000000 (only bit 29) gives true, while 0x10000000 or 0x40000000 alone give
        // false.
        return targetSlot shr 29 and 1 != 0
    }

    /**
     * Takes bits 11 to 16 as a value from 0 to 63. For example, 0x1F800 gives 63 and 0x800 gives
     * 1.
     */
    @OriginalMember(owner = "client!oa", name = "a", descriptor = "(ZI)I")
    fun extractWidgetSubId(
        @OriginalArg(1) entry: Int,
    ): Int =
        entry shr 11 and 0x3F
}
