/*
 * Stores the clan owner name; destroy also drops a sprite group held by another object.
 */
package client.friends

import client.gfx.SpriteGroupLoader
import client.i18n.JagString

object ClanOwnerName {

    var clanOwnerName: JagString? = null

    fun destroy() {
        SpriteGroupLoader.headIconHintSprites = null
        clanOwnerName = null
    }
}
