/*
 * Keeps one shared, nullable list of tile spot animations, which destroy releases.
 */
package client.proj

import client.util.LinkList
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object SpotAnimEntityList {

    /** Spot animations placed on tiles. */
    @JvmField
    var spotAnimEntityList: LinkList? = LinkList()

    @JvmStatic
    fun destroy() {
        // Nulls rather than empties the list, so later readers must handle null.
        spotAnimEntityList = null
    }
}
