/*
 * Sets the JS5 idle countdown to 1 under a shared lock and then waits on that lock until another
 * thread notifies it.
 */
package client.audio

import client.cache.Js5NetSystem
import client.gfx.SpriteGroupLoader

import org.openrs2.deob.annotation.OriginalMember

object AudioDevice {

    @OriginalMember(owner = "client!ja", name = "c", descriptor = "(B)V")
    fun stopJs5ProviderThread() {
        synchronized(SpriteGroupLoader.js5Lock!!) {
            // When the countdown is already zero, the method returns at once without setting it or
            // waiting.
            if (Js5NetSystem.js5IdleCountdown != 0) {
                Js5NetSystem.js5IdleCountdown = 1
                try {
                    (SpriteGroupLoader.js5Lock as java.lang.Object).wait()
                } catch (e: InterruptedException) {
                }
            }
        }
    }
}
