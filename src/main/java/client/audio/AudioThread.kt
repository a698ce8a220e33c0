/*
 * Runs a background loop that polls two channel slots, sleeps 10 ms and pumps the event queue on
 * each pass until shutdownRequested is set. Both flags are volatile, so another thread can ask for
 * shutdown and watch running to see when the loop has ended. Any exception ends the loop and is
 * reported.
 */
package client.audio

import client.boot.GameShell
import client.boot.SignLink
import client.login.LoginScreen
import client.util.JagException

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!de")
class AudioThread : Runnable {

    @OriginalMember(owner = "client!de", name = "e", descriptor = "Lclient!dc;")
    @JvmField var signLink: SignLink? = null

    @OriginalMember(owner = "client!de", name = "g", descriptor = "[Lclient!qc;")
    @JvmField val channels: Array<AudioChannel?> = arrayOfNulls(2)

    /** Cancellation flag checked by [run] to exit the audio poll loop. */
    @OriginalMember(owner = "client!de", name = "u", descriptor = "Z")
    @Volatile
    var shutdownRequested: Boolean = false

    /** True between the start of [run] and the end of its `finally` block. */
    @OriginalMember(owner = "client!de", name = "q", descriptor = "Z")
    @Volatile
    var running: Boolean = false

    @OriginalMember(owner = "client!de", name = "run", descriptor = "()V")
    override fun run() {
        running = true
        try {
            while (!shutdownRequested) {
                var index = 0
                while (index < channels.size) {
                    // The safe call skips empty slots, so a channel may be absent while the loop
                    // runs.
                    channels[index]?.poll()
                    index++
                }

                LoginScreen.sleepMillis(10L)
                // signLink must be assigned before run starts, because a null here throws, and the
                // catch then reports it and the loop stops.
                GameShell.pumpEventQueue(null, signLink!!)
            }
        } catch (cause: Exception) {
            JagException.report(cause, null)
        } finally {
            running = false
        }
    }
}
