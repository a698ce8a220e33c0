/*
 * A stateless object whose only method, destroy, does nothing.
 */
package client.cache

object MapProviderIndex {

    fun destroy() {
    }
}
