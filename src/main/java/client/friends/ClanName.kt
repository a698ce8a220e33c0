/*
 * Holds assorted client state, including one volatile field, and can detach the shared mouse
 * provider from an AWT component.
 */
package client.friends

import client.i18n.JagString
import client.input.JavaMouseProvider
import client.input.MouseInput
import client.util.LruCache
import java.awt.Component
import java.awt.event.FocusListener
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener

object ClanName {

    var spriteWidths: IntArray? = null
    var currentSongId: Int = 0
    /**
     * Volatile, so a write from one thread is visible to reads on another. It starts at -1.
     */
    @Volatile
    var mouseX: Int = -1
    var ifTypeModelCache: LruCache? = LruCache(50)
    var soundEffectIds: IntArray? = IntArray(50)
    var clanName: JagString? = null
    var dragComponentIndex: Int = -1

    /**
     * Clears four of the fields; mouseX, currentSongId and dragComponentIndex keep their values.
     */
    fun destroy() {
        spriteWidths = null
        clanName = null
        soundEffectIds = null
        ifTypeModelCache = null
    }

    /**
     * Removes the single provider object under each of its three listener roles, then zeroes the
     * button state so no press stays recorded after detaching.
     */
    fun removeMouseListeners(component: Component) {
        component.removeMouseListener(JavaMouseProvider.mouseProvider as MouseListener?)
        component.removeMouseMotionListener(JavaMouseProvider.mouseProvider as MouseMotionListener?)
        component.removeFocusListener(JavaMouseProvider.mouseProvider as FocusListener?)
        MouseInput.mouseButtonState = 0
    }
}
