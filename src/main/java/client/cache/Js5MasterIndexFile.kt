package client.cache

import kotlin.jvm.JvmField

object Js5MasterIndexFile {

    /** The idx255 file: where the downloaded archive indexes are kept. Closed by Client.releaseResources. */
    @JvmField var js5MasterIndexBufferedFile: BufferedFile? = null

    /** Highest archive-load count seen, used as the divisor of the loading percentage. */
    @JvmField var peakMissingMapGroups: Int = 0

    /** Width of the sprite last decoded by the sprite decoder. */
    @JvmField var spriteAtlasWidth: Int = 0

    @JvmField var bodyColorSwatches: Array<ShortArray>? = null

    /**
     * Releases only the swatch table; the idx255 file and the other fields keep their values.
     */
    fun destroy() {
        bodyColorSwatches = null
    }
}
