/*
 * Declares a Linkable node that carries an interface id, a parent type and a dirty flag, so
 * instances can be chained in Linkable-based collections.
 */
package client.ui

import client.util.Linkable

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ue")
class ComponentPointer : Linkable() {

    @OriginalMember(owner = "client!ue", name = "r", descriptor = "I")
    @JvmField
    var interfaceId: Int = 0

    @OriginalMember(owner = "client!ue", name = "D", descriptor = "I")
    @JvmField
    var parentType: Int = 0

    @OriginalMember(owner = "client!ue", name = "v", descriptor = "Z")
    @JvmField
    var dirty: Boolean = false
}
