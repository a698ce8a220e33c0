package client.cache

import client.net.FileStream
import client.util.Linkable
import kotlin.jvm.JvmField

/** Per-provider request used by the js5 downloader. */
class Js5NetProviderRequest : Linkable() {

    /**
     * Kind of operation this request performs against store for provider.
     */
    @JvmField var operationType: Int = 0
    @JvmField var store: FileStream? = null
    @JvmField var data: ByteArray? = null
    @JvmField var provider: Js5Provider? = null
}
