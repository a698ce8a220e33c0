/*
 * Holds two mutable global settings, a game mode that starts at 0 and a high-detail flag that
 * starts false, and destroy, which sets two references held on other objects to null.
 */
package client.gfx

import client.boot.GameShell
import client.cache.Js5MasterProvider
import org.openrs2.deob.annotation.OriginalMember

public object HighDetailMode {

    @OriginalMember(owner = "client!wa", name = "H", descriptor = "I")
    public var clientGameMode: Int = 0

    @OriginalMember(owner = "client!wa", name = "K", descriptor = "Z")
    public var highDetailMode: Boolean = false

    @OriginalMember(owner = "client!wa", name = "d", descriptor = "(I)V")
    public fun destroy() {
        Js5MasterProvider.js5NpcConfig = null
        GameShell.signLinkInstance = null
    }
}
