/*
 * A Linkable node that carries one integer, set once through the constructor and read from Java as
 * a plain field.
 */
package client.login

import client.util.Linkable

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!fb")
class ServerKeyProperties
@OriginalMember(owner = "client!fb", name = "<init>", descriptor = "(I)V")
constructor(
    @OriginalArg(0)
    @OriginalMember(owner = "client!fb", name = "t", descriptor = "I")
    @JvmField
    val value: Int,
) : Linkable()
