package client.cache

import kotlin.jvm.JvmField

object Js5Group5Index {

    /** The config index; group 5 holds the inventory types. */
    @JvmField var js5Group5Index: Js5Index? = null

    fun destroy() {
        // Lookups see null until a new index is assigned.
        js5Group5Index = null
    }
}
