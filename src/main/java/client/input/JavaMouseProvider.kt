package client.input

import client.friends.ClanName
import client.net.OutboundPacket
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import kotlin.jvm.JvmField

/**
 * AWT mouse listener. Callbacks run on the event thread and, while synchronized on this object,
 * write the raw position ([ClanName.mouseX], [OutboundPacket.mouseY]), the held button
 * ([MouseInput.mouseButtonState]) and the pending click read by [MouseInput.pollMouseInput].
 */
class JavaMouseProvider : MouseListener, MouseMotionListener, FocusListener {

    /** Button of the click not yet taken by a tick: 0 none, 1 left, 2 right. */
    @JvmField var pendingClickButton: Int = 0

    @JvmField var pendingClickX: Int = 0

    @JvmField var pendingClickY: Int = 0

    /** Set by any mouse event; cleared by the tick that sees it. */
    @JvmField var activity: Boolean = false

    /**
     * Meta held with any button counts as a right click.
     */
    private fun buttonOf(e: MouseEvent): Int =
        if (e.button == MouseEvent.BUTTON3 || e.isMetaDown) 2 else 1

    @Synchronized
    override fun mousePressed(e: MouseEvent) {
        val button = buttonOf(e)
        ClanName.mouseX = e.x
        OutboundPacket.mouseY = e.y
        // A second press before a tick reads the first overwrites it, so a tick sees only the
        // latest click.
        pendingClickButton = button
        pendingClickX = e.x
        pendingClickY = e.y
        MouseInput.mouseButtonState = button
        activity = true
        // Popup triggers are checked on press, release and click because platforms report them on
        // different events.
        if (e.isPopupTrigger) {
            e.consume()
        }
    }

    @Synchronized
    override fun mouseReleased(e: MouseEvent) {
        // The pending click is kept, so a click released before the tick is still seen.
        MouseInput.mouseButtonState = 0
        activity = true
        if (e.isPopupTrigger) {
            e.consume()
        }
    }

    override fun mouseClicked(e: MouseEvent) {
        if (e.isPopupTrigger) {
            e.consume()
        }
    }

    @Synchronized
    override fun mouseEntered(e: MouseEvent) {
        ClanName.mouseX = e.x
        OutboundPacket.mouseY = e.y
    }

    @Synchronized
    override fun mouseExited(e: MouseEvent) {
        // -1 marks the cursor as outside the component.
        ClanName.mouseX = -1
        OutboundPacket.mouseY = -1
    }

    @Synchronized
    override fun mouseDragged(e: MouseEvent) {
        ClanName.mouseX = e.x
        OutboundPacket.mouseY = e.y
        activity = true
    }

    @Synchronized
    override fun mouseMoved(e: MouseEvent) {
        ClanName.mouseX = e.x
        OutboundPacket.mouseY = e.y
        activity = true
    }

    override fun focusGained(e: FocusEvent) {
    }

    @Synchronized
    override fun focusLost(e: FocusEvent) {
        // A held button is treated as released when focus goes.
        MouseInput.mouseButtonState = 0
    }

    companion object {
        /** The one provider shared by every component; must exist before loadApplication. */
        @JvmField var mouseProvider: JavaMouseProvider? = JavaMouseProvider()
    }
}
