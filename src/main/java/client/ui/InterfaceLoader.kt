/*
 * Lazily decodes interface groups from the JS5 interface index into InterfaceArray.interfaces and
 * runs component hooks through the CS2 interpreter or the login screen. loadInterface is the gate:
 * the two hook runners call it first and only then read interfaces[groupId]. A per-group loaded
 * flag lets repeat calls return immediately.
 */
package client.ui

import client.cs.CS2Interpreter
import client.gfx.SpriteGroupLoader
import client.login.LoginScreen
import client.net.IncomingPacketDispatcher
import client.net.Packet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object InterfaceLoader {
    @OriginalMember(owner = "client!df", name = "h", descriptor = "[I")
    @JvmField
    public var tabWidgetWidths: IntArray? = IntArray(100)

    @OriginalMember(owner = "client!ue", name = "y", descriptor = "[I")
    @JvmField
    public var widgetX: IntArray? = IntArray(100)

    @OriginalMember(owner = "client!jb", name = "a", descriptor = "(II)V")
    public fun runInterfaceCloseHooks(@OriginalArg(0) groupId: Int) {
        // -1 means no group. A group whose data is not ready yet is skipped silently, with no
        // retry here.
        if (groupId == -1 || !loadInterface(groupId)) {
            return
        }
        for (widget in InterfaceArray.interfaces!![groupId]!!) {
            // The widget's onClose value becomes the script arguments of one HookRequest, and each
            // widget runs its own script.
            val hooks = widget!!.onClose
            if (hooks != null) {
                val request = HookRequest()
                request.widget = widget
                request.scriptArgs = hooks
                CS2Interpreter.executeCS2(request)
            }
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!df", name = "b", descriptor = "(II)Z")
    public fun loadInterface(@OriginalArg(0) groupId: Int): Boolean {
        // A group marked loaded returns at once, even if some of its slots stayed null.
        if (SpriteGroupLoader.js5GroupLoaded!![groupId]) {
            return true
        }
        val js5 = IncomingPacketDispatcher.js5InterfaceIndex!!
        if (!js5.isGroupReady(groupId)) {
            // Returning false lets callers retry on a later call once the JS5 data arrives.
            return false
        }
        val fileCount = js5.getFileCount(groupId)
        if (fileCount == 0) {
            SpriteGroupLoader.js5GroupLoaded!![groupId] = true
            return true
        }
        // An existing array is reused, so a second pass decodes only files still missing.
        if (InterfaceArray.interfaces!![groupId] == null) {
            InterfaceArray.interfaces!![groupId] = arrayOfNulls(fileCount)
        }
        for (fileId in 0 until fileCount) {
            if (InterfaceArray.interfaces!![groupId]!![fileId] == null) {
                val data = js5.getFile(groupId, fileId)
                if (data != null) {
                    InterfaceArray.interfaces!![groupId]!![fileId] = IfType()
                    val ifType = InterfaceArray.interfaces!![groupId]!![fileId]!!
                    // Packs the group id into the high 16 bits; group 5, file 3 gives 5*65536+3 =
                    // 327683.
                    ifType.uid = (groupId shl 16) + fileId
                    // A first byte of -1 (0xFF) selects the dynamic decoder; any other first byte
                    // selects the static one.
                    if (data[0] == (-1).toByte()) {
                        ifType.decodeDynamic(Packet(data))
                    } else {
                        ifType.decodeStatic(Packet(data))
                    }
                }
            }
        }
        SpriteGroupLoader.js5GroupLoaded!![groupId] = true
        return true
    }

    @JvmStatic
    @OriginalMember(owner = "client!df", name = "a", descriptor = "(I)V")
    public fun destroy() {
        // Only tabWidgetWidths is released; widgetX keeps its array.
        tabWidgetWidths = null
    }

    @OriginalMember(owner = "client!wa", name = "a", descriptor = "(IIB)V")
    public fun fireInterfaceLifecycleHook(@OriginalArg(0) groupId: Int, @OriginalArg(1) componentId: Int) {
        // If the group is not yet loaded, no hook runs and the request is dropped.
        if (loadInterface(groupId)) {
            LoginScreen.runInterfaceHooks(InterfaceArray.interfaces!![groupId]!!, componentId)
        }
    }
}
