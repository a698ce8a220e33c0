package client.scene

import client.cache.Js5Index

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Holds the config index that floor (underlay) types are read from: group 1 of it. */
object FloType {

    @JvmField
    var js5FloorIndex: Js5Index? = null

    @JvmStatic
    fun destroy() {
        js5FloorIndex = null
    }
}
