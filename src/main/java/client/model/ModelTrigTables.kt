package client.model

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Scratch buffers used while merging vertex normals of joined models. */
object ModelTrigTables {

    @JvmField
    var normalMergeBufferA: IntArray? = IntArray(10000)

    @JvmField
    var normalMergeBufferB: IntArray? = IntArray(10000)

    /**
     * Both fields read null after this call.
     */
    @JvmStatic
    fun releaseNormalMergeBuffers() {
        normalMergeBufferA = null
        normalMergeBufferB = null
    }
}
