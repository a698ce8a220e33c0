/*
 * Declares a class with no members of its own.
 */
package client.model

import org.openrs2.deob.annotation.OriginalClass

@OriginalClass("client!oc")
class DeferredTextureEffect
