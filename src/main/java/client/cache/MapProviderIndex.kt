package client.cache

object MapProviderIndex {

    fun cleanupStatic68() {
    }
}
