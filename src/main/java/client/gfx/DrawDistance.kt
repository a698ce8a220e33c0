/*
 * Holds one compile-time integer constant, DRAW_DISTANCE, with the value 3.
 */
package client.gfx

import org.openrs2.deob.annotation.OriginalMember

public object DrawDistance {

    @OriginalMember(owner = "client!dc", name = "p", descriptor = "I")
    public const val DRAW_DISTANCE: Int = 3

}
