/*
 * Plain holder for one decoration placed in the scene: position, offsets, orientation, rotation,
 * flags, a uid and two entity models, with no behavior of its own.
 */
package client.scene

import client.entity.Entity

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!r")
class Decor {

    /**
     * Both model slots start null, and nothing in this class requires either one to be set.
     */
    @OriginalMember(owner = "client!r", name = "b", descriptor = "Lclient!dd;")
    @JvmField
    var modelB: Entity? = null

    @OriginalMember(owner = "client!r", name = "g", descriptor = "I")
    var offsetX = 0

    @OriginalMember(owner = "client!r", name = "h", descriptor = "I")
    var orientation = 0

    @OriginalMember(owner = "client!r", name = "k", descriptor = "I")
    var z = 0

    @OriginalMember(owner = "client!r", name = "m", descriptor = "I")
    var rotation = 0

    @OriginalMember(owner = "client!r", name = "n", descriptor = "I")
    var offsetZ = 0

    @OriginalMember(owner = "client!r", name = "p", descriptor = "Lclient!dd;")
    @JvmField
    var modelA: Entity? = null

    @OriginalMember(owner = "client!r", name = "s", descriptor = "I")
    var y = 0

    @OriginalMember(owner = "client!r", name = "v", descriptor = "I")
    var x = 0

    @OriginalMember(owner = "client!r", name = "e", descriptor = "I")
    var flags = 0

    /**
     * Of the int fields, only uid is a JVM field; all of them start at 0.
     */
    @OriginalMember(owner = "client!r", name = "j", descriptor = "I")
    @JvmField
    var uid = 0

}
