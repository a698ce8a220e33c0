package client.input

import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import kotlin.jvm.JvmField

/**
 * Mouse-wheel accumulator. Notches turned with Ctrl held go to the zoom accumulator, all others
 * to the plain wheel accumulator; each consume call returns and resets its own total.
 */
abstract class MouseWheelProvider {

    abstract fun attachToComponent(c: Component?)

    abstract fun detachFromComponent(c: Component?)

    /** Plain wheel notches since the last call (positive = towards the user). */
    abstract fun consumeWheelRotation(): Int

    /** Ctrl+wheel notches since the last call. */
    abstract fun consumeZoomRotation(): Int

    private class AwtWheelProvider : MouseWheelProvider(), MouseWheelListener {

        private var wheel = 0

        private var zoom = 0

        override fun attachToComponent(c: Component?) {
            c?.addMouseWheelListener(this)
        }

        override fun detachFromComponent(c: Component?) {
            c?.removeMouseWheelListener(this)
        }

        /**
         * Synchronized with mouseWheelMoved, so no notch is lost between the read and the reset.
         */
        @Synchronized
        override fun consumeWheelRotation(): Int {
            val r = wheel
            wheel = 0
            return r
        }

        @Synchronized
        override fun consumeZoomRotation(): Int {
            val r = zoom
            zoom = 0
            return r
        }

        @Synchronized
        override fun mouseWheelMoved(e: MouseWheelEvent) {
            // CTRL_DOWN_MASK is an extended modifier, so it is tested on modifiersEx.
            if (e.modifiersEx and InputEvent.CTRL_DOWN_MASK != 0) {
                zoom += e.wheelRotation
            } else {
                wheel += e.wheelRotation
            }
            // Consumed so no other listener acts on the same notches.
            e.consume()
        }
    }

    companion object {
        @JvmField var mouseWheelProvider: MouseWheelProvider? = null

        /** A new AWT wheel provider, or null when the wheel API is unavailable. */
        @JvmStatic
        fun createMouseWheelProvider(): MouseWheelProvider? =
            try {
                // Creating the wheel listener can fail where the wheel API is missing; callers
                // then get null.
                AwtWheelProvider()
            } catch (t: Throwable) {
                null
            }
    }
}
