package client.ui

import client.audio.AudioMixer
import client.audio.SfxChannel
import client.cache.Js5NetSystem
import client.chat.ChatEffectCommands

import kotlin.jvm.JvmField

/**
 * Selection/targeting state, the hint type, the per-slot heights of the redraw rectangles, and
 * sub-interface closing.
 */
object InterfaceAnimation {
    /** 1 while an item is selected for "use" (the tooltip reads "Use item ->"). */
    @JvmField
    var itemSelected: Int = 0

    /** True while a target-mode verb (a spell or a component action) is waiting for a target. */
    @JvmField
    var targetVerbSelected: Boolean = false

    /** 2 = hint arrow over a tile. */
    @JvmField
    var hintType: Int = 0

    /** Height of each top-level redraw slot (see MenuBuilder.processTopLevelInterface). */
    @JvmField
    var tabWidgetHeights: IntArray? = IntArray(100)

    /**
     * Detaches the sub-interface [pointer]: it is unlinked from IfChildLookup.componentPointerTable,
     * the close hooks of its interface run, and the parent component (the table key) is redrawn.
     * With [unload] the interface's components are also dropped so a later open decodes them anew.
     */
    fun closeInterface(unload: Boolean, pointer: ComponentPointer) {
        // The table key of the pointer is the uid of the parent component; that component is
        // looked up and redrawn after the unlink.
        val parentUid = pointer.key.toInt()
        val interfaceId = pointer.interfaceId
        pointer.unlink()
        // Close hooks run on every close, whether or not the interface is unloaded.
        InterfaceLoader.runInterfaceCloseHooks(interfaceId)
        // Only a non-negative id that fits both arrays is unloaded. Any other id still gets the
        // unlink, the hooks and the redraw, but its arrays are left as they are.
        if (unload && interfaceId >= 0) {
            val interfaces = InterfaceArray.interfaces
            val loaded = client.gfx.SpriteGroupLoader.js5GroupLoaded
            if (interfaces != null && interfaceId < interfaces.size && loaded != null && interfaceId < loaded.size) {
                interfaces[interfaceId] = null
                loaded[interfaceId] = false
            }
        }
        val parent = ChatEffectCommands.getComponent(parentUid)
        if (parent != null) {
            Js5NetSystem.invalidateComponent(parent)
        }
        // A component belongs to the closed interface when the high 16 bits of its uid equal the
        // id. For example, uid 0x00A3_0005 belongs to interface 0xA3.
        if (InterfaceArray.openedInterface != null && InterfaceArray.openedInterface!!.uid shr 16 == interfaceId) {
            InterfaceArray.openedInterface = null
        }
    }

    /** Lets the music and sound-effect channels refill their buffers once per tick. */
    fun pollAudioChannels() {
        AudioMixer.audioChannel?.poll()
        SfxChannel.musicChannel?.poll()
    }

    /**
     * After this, tabWidgetHeights is null and readers must check for it.
     */
    fun destroy() {
        tabWidgetHeights = null
    }
}
