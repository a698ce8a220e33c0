/*
 * Holds the small font, which FontProvider.loadFonts points at plain 11; destroy clears it.
 */
package client.font

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Holds the small font. */
public object FontSmall {
    @JvmField
    public var fontSmall: SoftwareFont? = null

    @JvmStatic
    public fun destroy() {
        fontSmall = null
    }
}
