package client.varp

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object VarpState {

    /** Client-side player variables, indexed by varp id. */
    @JvmField
    var varps: IntArray? = IntArray(2500)

    /** Ids of varps changed since the interfaces last looked, as a ring of 32. */
    @JvmField
    var varChangeRing: IntArray? = IntArray(32)

    @JvmStatic
    fun destroyVarChangeRing() {
        // After this, varChangeRing is null and any later reader must check for it.
        varChangeRing = null
    }
}
