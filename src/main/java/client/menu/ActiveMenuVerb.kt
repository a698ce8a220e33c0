package client.menu

import client.i18n.JagString
import client.login.ServerKeyProperties
import client.ui.IfType

import org.jetbrains.annotations.Nullable
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object ActiveMenuVerb {
    @OriginalMember(owner = "client!va", name = "C", descriptor = "Lclient!ec;")
    @Nullable
    var activeMenuActionVerb: JagString? = null

    /**
     * Clears the cached verb so a later session starts without a stale one.
     */
    @OriginalMember(owner = "client!va", name = "b", descriptor = "(I)V")
    fun destroy() {
        activeMenuActionVerb = null
    }

    @OriginalMember(owner = "client!va", name = "a", descriptor = "(ILclient!f;)I")
    fun getWidgetServerKey(@OriginalArg(1) widget: IfType): Int {
        // Per-component entry keyed by (uid << 32) + child index; falls back to the widget's own flags.
        // The uid fills the high 32 bits and the child index the low 32, so each child of one
        // parent gets its own key; the table must already exist, since a null table throws here.
        val props = IfType.serverKeyTable!![(widget.uid.toLong() shl 32) + widget.childIndex.toLong()] as ServerKeyProperties?
        return props?.value ?: widget.flags
    }
}
