package client.ui

import client.i18n.JagString
import client.util.LinkList
import client.util.Linkable

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Request object for a pending hook invocation.
 */
@OriginalClass("client!bd")
class HookRequest : Linkable() {

    /** Key code associated with the hook. */
    @JvmField
    @OriginalMember(owner = "client!bd", name = "v", descriptor = "I")
    var keyCode: Int = 0

    /** Tooltip target component. */
    @JvmField
    @OriginalMember(owner = "client!bd", name = "y", descriptor = "Lclient!f;")
    var tooltipComponent: IfType? = null

    /** String hook argument. */
    @JvmField
    @OriginalMember(owner = "client!bd", name = "z", descriptor = "Lclient!ec;")
    var stringArg: JagString? = null

    /**
     * Horizontal mouse offset passed along with the request. It stays 0 unless the creator sets
     * it.
     */
    @JvmField
    @OriginalMember(owner = "client!bd", name = "A", descriptor = "I")
    var mouseDeltaX: Int = 0

    /** Integer hook argument. */
    @JvmField
    @OriginalMember(owner = "client!bd", name = "B", descriptor = "I")
    var intArg: Int = 0

    /** Key character associated with the hook. */
    @JvmField
    @OriginalMember(owner = "client!bd", name = "D", descriptor = "I")
    var keyChar: Int = 0

    /** Script arguments for the hook. */
    @JvmField
    @OriginalMember(owner = "client!bd", name = "E", descriptor = "[Ljava/lang/Object;")
    var scriptArgs: Array<Any?>? = null

    /** The interface component this hook belongs to. */
    @JvmField
    @OriginalMember(owner = "client!bd", name = "F", descriptor = "Lclient!f;")
    var widget: IfType? = null

    /**
     * Vertical counterpart of mouseDeltaX, also 0 by default.
     */
    @JvmField
    @OriginalMember(owner = "client!bd", name = "G", descriptor = "I")
    var mouseDeltaY: Int = 0

    /**
     * Shared request lists, each created empty when the class loads. They are nullable vars, so
     * callers should check for null before adding or polling.
     */
    companion object {

        /**
         * Queue of mouse-exit hook requests.
         */
        @JvmField
        @OriginalMember(owner = "client!ld", name = "c", descriptor = "Lclient!wd;")
        var mouseExitHookQueue: LinkList? = LinkList()

        /**
         * Queue of hook requests.
         */
        @JvmField
        @OriginalMember(owner = "client!bc", name = "f", descriptor = "Lclient!wd;")
        var hookRequestQueue: LinkList? = LinkList()

        /**
         * List of pending hook requests.
         */
        @OriginalMember(owner = "client!q", name = "Kc", descriptor = "Lclient!wd;")
        var hookRequestList: LinkList? = LinkList()
    }
}
