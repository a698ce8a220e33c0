/*
 * Holds the client's shared js5 providers and indices, the cache file handle and some tooltip and
 * camera state as mutable static fields that other objects read and assign directly.
 * initJs5Provider either reads a provider's crc and version from the master index packet in
 * SceneLoadState or, if that packet is absent, requests it and parks the provider in a slot.
 * drawTooltip builds its text from menu and selection state and draws it with the plain 12 font.
 * startJs5ProviderThread and destroy change state that is shared with the js5 network code.
 */
package client.cache

import client.boot.Client
import client.boot.GameShell
import client.chat.ChatEffectCommands
import client.cs.CS2Interpreter
import client.font.FontProvider
import client.gfx.SpriteGroupLoader
import client.i18n.GermanLocalization
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.menu.ActiveMenuVerb
import client.menu.MenuBuilder
import client.obj.GroundItemState
import client.player.PlayerDesignDefaults
import client.scene.SceneLoadState
import client.ui.IfType
import client.ui.InterfaceAnimation
import client.ui.InterfaceArray
import client.world3d.World3DHost
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Shared holder for the js5 [Js5Provider] and [Js5Index] instances used across the
 * client, the cache file handle, and a few helpers (`crc32`, `setJs5Indices`,
 * `initJs5Provider`, `startJs5ProviderThread`, `destroy`, tooltip drawing).
 */
object Js5MasterProvider {

    @JvmField var minimapPaletteCyan: IntArray? = null
    /**
     * Starts as a 5-element array and becomes null after destroy, so readers must handle both.
     */
    @JvmField var cameraShakeType: IntArray? = IntArray(5)
    @JvmField var chatEffectsMode: Int = 0
    @JvmField var activeTooltipComponent: IfType? = null
    /**
     * Starts as a 100-element array and is nulled by destroy.
     */
    @JvmField var widgetY: IntArray? = IntArray(100)
    @JvmField var js5CacheFile: BufferedFile? = null
    @JvmField var js5Interfaces: Js5Index? = null
    @JvmField var midiIndex: Js5Index? = null
    @JvmField var missingLocModels: Int = 0
    @JvmField var js5MidiSongs: Js5Index? = null
    @JvmField var js5MasterProvider: Js5Provider? = null
    var js5ModelsProvider: Js5Provider? = null
    var js5ModelIndex: Js5Index? = null
    var js5MapTerrainProvider: Js5Provider? = null
    var js5AnimFramesetIndex: Js5Index? = null
    var js5IndexConfig: Js5Index? = null
    var js5SoundEffectIndex: Js5Index? = null
    var js5MidiSoundbankIndex: Js5Index? = null
    var js5SoundsProvider: Js5Provider? = null
    var js5MidiSongProvider: Js5Provider? = null
    var js5NpcConfig: Js5Index? = null
    var js5MusicProvider: Js5Provider? = null
    var js5QuickChatIndex: Js5Index? = null
    var js5Midi: Js5Provider? = null
    var js5Index: Js5Index? = null
    var js5Provider: Js5Provider? = null

    /** Stores the given js5 index into [midiIndex]. */
    @JvmStatic
    fun setJs5AnimIndex(js5AnimIndex: Js5Index?) {
        Js5MasterProvider.midiIndex = js5AnimIndex
    }

    /** Hands a [Js5Provider] its index crc/version, or queues it until the master index arrives. */
    @JvmStatic
    fun initJs5Provider(archiveId: Int, provider: Js5Provider) {
        // Without the master index packet, request it and keep the provider in its
        // slot so it can be served once the response arrives.
        if (SceneLoadState.packet == null) {
            // The provider stays in Js5NetSystem's slot array under its archiveId, so a second
            // call with the same id replaces the earlier provider.
            Js5NetSystem.enqueueJs5Request(true, 0.toByte(), 255, 255, null, 0)
            Js5NetSystem.js5ProviderSlots!![archiveId] = provider
        } else {
            // Each archive has an 8-byte entry, a crc int followed by a version int, and the
            // entries begin at offset 5. For example, archiveId 2 moves the cursor to 21, reads
            // the crc from bytes 21–24 and the version from bytes 25–28.
            SceneLoadState.packet!!.cursor = archiveId * 8 + 5
            val crc = SceneLoadState.packet!!.readInt()
            val version = SceneLoadState.packet!!.readInt()
            // The arguments go in the order version then crc, which is the reverse of the order
            // they were read.
            provider.loadIndex(version, crc)
        }
    }

    /** Wrapper around [Crc32State.crc32] starting at offset 0. */
    fun crc32(end: Int, data: ByteArray): Int = Crc32State.crc32(end, 0, data)

    /** Paints the menu tooltip next to the given position. */
    @JvmStatic
    fun drawTooltip(y: Int, x: Int) {
        // Nothing is drawn when there are fewer than two menu options and neither an item nor a
        // target verb is selected.
        if (SceneLoadState.menuOptionCount < 2 && InterfaceAnimation.itemSelected == 0 && !InterfaceAnimation.targetVerbSelected) {
            return
        }
        MenuBuilder.applyShiftDropOverride()
        var tooltip: JagString
        if (InterfaceAnimation.itemSelected == 1 && SceneLoadState.menuOptionCount < 2) {
            tooltip = JagStringConcat.concatStrings(
                GermanLocalization.useText,
                GermanLocalization.STR_SPACE,
                GroundItemState.selectedItemName,
                ChatEffectCommands.TAG_CHAT_PROMPT
            )
        } else if (InterfaceAnimation.targetVerbSelected && SceneLoadState.menuOptionCount < 2) {
            tooltip = JagStringConcat.concatStrings(
                ActiveMenuVerb.activeMenuActionVerb,
                GermanLocalization.STR_SPACE,
                MenuBuilder.activeMenuTargetName,
                ChatEffectCommands.TAG_CHAT_PROMPT
            )
        } else {
            // Falls back to the text of the option at index menuOptionCount - 1.
            tooltip = MenuBuilder.getMenuOptionText(SceneLoadState.menuOptionCount - 1)
        }

        // With more than two options, the count minus two is appended. For example, 5 options
        // append "3" followed by the more-options text.
        if (SceneLoadState.menuOptionCount > 2) {
            tooltip = JagStringConcat.concatStrings(
                tooltip,
                ChatEffectCommands.COL_WHITE_SLASH,
                World3DHost.intToString(SceneLoadState.menuOptionCount - 2),
                GermanLocalization.STR_MORE_OPTIONS
            )
        }

        // The text is offset by (4, 15) from the given point, and the shake phase advances once
        // every 1000 game cycles.
        FontProvider.fontPlain12!!.drawStringShaky(tooltip, x + 4, y + 15, Client.gameCycle / 1000)
    }

    /** Formats `value` as a JagString with optional leading '+'. */
    @JvmStatic
    fun intToString(value: Int, forceSign: Boolean): JagString {
        var remaining = value
        var digits = 1
        // Counts the digits by repeated division, so 0 yields 1 digit. Division truncates toward
        // zero, so negatives count the same way: -305 gives -30, then -3, then 0, which is 3
        // digits.
        var quotient = remaining / 10
        while (quotient != 0) {
            quotient /= 10
            digits++
        }

        var length = digits
        // One extra leading byte is reserved for the '-' or forced '+' sign.
        if (remaining < 0 || forceSign) {
            length = digits + 1
        }

        val bytes = ByteArray(length)
        if (remaining < 0) {
            bytes[0] = '-'.code.toByte()
        } else if (forceSign) {
            bytes[0] = '+'.code.toByte()
        }

        for (i in 0..<digits) {
            // A negative value leaves a negative remainder, so each digit's sign is dropped on its
            // own. This also keeps Int.MIN_VALUE from overflowing, because the whole value is
            // never negated.
            var digit = remaining % 10
            remaining /= 10
            if (digit < 0) digit = -digit
            if (digit > 9) digit += 39
            // Fills the buffer from the right with ASCII digits starting at '0'. For -305, index 3
            // gets '5', index 2 gets '0', index 1 gets '3', and index 0 already holds '-'.
            bytes[length - i - 1] = (48 + digit).toByte()
        }

        return JagString().apply {
            this.length = length
            this.bytes = bytes
        }
    }

    /** Stores the wave/config js5 indices. */
    fun setJs5Indices(js5Models: Js5Index?, js5Config: Js5Index?) {
        // Both indices are written into fields of other objects, not into this object's own
        // fields.
        PlayerDesignDefaults.js5Config = js5Config
        CS2Interpreter.js5Models = js5Models
    }

    /** Stores the animframes/soundeffects/config js5 indices. */
    fun setJs5IndexGroup2(animFramesetIndex: Js5Index?, soundEffectsIndex: Js5Index?, indexConfig: Js5Index?) {
        // The sound-effects index goes to InterfaceArray, while the other two are stored here.
        InterfaceArray.js5SoundEffectsIndex = soundEffectsIndex
        js5IndexConfig = indexConfig
        js5AnimFramesetIndex = animFramesetIndex
    }

    /** Releases several shared references. */
    @JvmStatic
    fun destroy() {
        // Only these six fields are cleared. The other providers, the indices and js5CacheFile are
        // kept.
        js5ModelsProvider = null
        cameraShakeType = null
        activeTooltipComponent = null
        widgetY = null
        js5MasterProvider = null
        minimapPaletteCyan = null
    }

    /** Starts a [Js5ProviderThread] if none is running and resets the idle countdown. */
    fun startJs5ProviderThread() {
        // Holding the lock makes the zero check and the reset one step for other holders of the
        // same lock. A thread is started only when the countdown is 0, so repeated calls before it
        // runs out just push it back to 600.
        synchronized(SpriteGroupLoader.js5Lock!!) {
            if (Js5NetSystem.js5IdleCountdown == 0) {
                GameShell.signLinkInstance!!.submitStartThreadRequest(5, Js5ProviderThread())
            }
            Js5NetSystem.js5IdleCountdown = 600
        }
    }

}
