/*
 * Open, memberless base for Pix3D and Pix8, linkable through DoublyLinkable.
 */
package client.gfx

import client.util.DoublyLinkable

import org.openrs2.deob.annotation.OriginalClass

@OriginalClass("client!ub")
public open class Pix2D : DoublyLinkable()
