/*
 * Keeps the NPC model index reference, plus a setup routine that stores the given cache indexes,
 * members flag and title font into holders owned by other objects.
 */
package client.npc

import client.cache.Js5Index
import client.cache.Js5MasterProvider
import client.font.SoftwareFont
import client.login.LoginScreen
import client.net.WorldConnectionConfig
import client.player.PlayerDesignDefaults

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object NpcModelLoader {

    @OriginalMember(owner = "client!cd", name = "f", descriptor = "Lclient!ea;")
    var js5NpcModelIndex: Js5Index? = null

    @JvmStatic
    @OriginalMember(owner = "client!cd", name = "a", descriptor = "(I)V")
    fun destroy() {
        // Only this index is cleared; the values that initObjTypes writes into other objects stay
        // set.
        js5NpcModelIndex = null
    }

    @JvmStatic
    @OriginalMember(owner = "client!cd", name = "a", descriptor = "(Lclient!ea;Lclient!ea;ZLclient!nf;B)V")
    fun initObjTypes(
        @OriginalArg(0) js5ModelIndex: Js5Index?,
        @OriginalArg(1) js5ObjConfig: Js5Index?,
        @OriginalArg(2) membersWorld: Boolean,
        @OriginalArg(3) titleFont: SoftwareFont?,
    ) {
        // Order matters: js5ObjConfig must be stored before getFileCount is called on it, and the
        // non-null assertion throws if a null index was passed.
        PlayerDesignDefaults.js5ObjConfig = js5ObjConfig
        Js5MasterProvider.js5ModelIndex = js5ModelIndex
        // The flag lands in WorldConnectionConfig, where connection code reads it alongside the
        // other world settings.
        WorldConnectionConfig.membersWorld = membersWorld
        PlayerDesignDefaults.js5ObjConfig!!.getFileCount(10)
        LoginScreen.titleFont = titleFont
    }
}
