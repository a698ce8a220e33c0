package client.cache

import client.gfx.SpriteGroupLoader
import client.proj.ProjectileState

/**
 * The disk queue worker. It carries out the [Js5NetProviderRequest]s in
 * `ProjectileState.diskRequestQueue` in order: operation type 0 writes `data` to the store under
 * `key`, any other type reads the entry and hands it to the provider. A request stays in the list
 * until it is done, so pending writes can be served from memory. When the queue stays empty it
 * counts `Js5NetSystem.js5IdleCountdown` down and ends, notifying the lock's waiters.
 */
class Js5ProviderThread : Runnable {

    override fun run() {
        while (true) {
            val list = ProjectileState.diskRequestQueue ?: return
            var request: Js5NetProviderRequest?
            synchronized(list) {
                // Peeks without removing: the request stays in the list until it is done, so
                // pending writes can be served from memory.
                request = list.head() as Js5NetProviderRequest?
            }
            val req = request
            if (req != null) {
                val store = req.store
                if (req.operationType == 0) {
                    val data = req.data
                    if (store != null && data != null) {
                        // Disk I/O runs outside the list lock so threads queueing requests are not
                        // blocked.
                        store.writeEntry(req.key.toInt(), data, data.size)
                    }
                    synchronized(list) {
                        req.unlink()
                    }
                } else {
                    val data = store?.readEntry(req.key.toInt())
                    synchronized(list) {
                        // Unlinked before the callback, so the provider is called without the list
                        // lock held.
                        req.unlink()
                    }
                    val provider = req.provider
                    if (provider != null && store != null) {
                        // flag false: a miss goes back to the network at normal priority.
                        provider.onDiskDataLoaded(false, data, req.key.toInt(), store)
                    }
                }
                continue
            }

            val lock = SpriteGroupLoader.js5Lock ?: return
            synchronized(lock) {
                // The thread ends when the countdown reaches 1 or less. Each idle pass sleeps 100
                // ms, so a countdown of N allows roughly N × 100 ms of idle time.
                if (Js5NetSystem.js5IdleCountdown <= 1) {
                    Js5NetSystem.js5IdleCountdown = 0
                    (lock as Object).notifyAll()
                    return
                }
                Js5NetSystem.js5IdleCountdown--
            }
            try {
                Thread.sleep(100L)
            } catch (_: InterruptedException) {
            }
        }
    }
}
