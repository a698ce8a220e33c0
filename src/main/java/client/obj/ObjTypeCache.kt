package client.obj

import client.i18n.GermanLocalization
import client.login.LoginMessagePool
import client.net.Packet
import client.net.WorldConnectionConfig
import client.player.PlayerDesignDefaults
import client.util.LruCache

import java.io.IOException
import java.util.Calendar

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Loads item definitions through a 64-entry LRU cache and also holds several client-wide globals.
 * getObjType follows this order: cache lookup, file read from archive 10, decode, postDecode, note
 * resolution, then members stripping and caching. writeRandomDat copies 24 bytes from the open
 * settings file into an outgoing packet. If reading fails, it writes 24 bytes of -1 instead.
 */
public object ObjTypeCache {

    @OriginalMember(owner = "client!lf", name = "J", descriptor = "Lclient!ja;")
    public var objTypeCache: LruCache? = LruCache(64)

    @OriginalMember(owner = "client!v", name = "d", descriptor = "Ljava/util/Calendar;")
    public var calendar: Calendar? = Calendar.getInstance()

    @OriginalMember(owner = "client!v", name = "h", descriptor = "Z")
    public var membersWorld: Boolean = false

    @OriginalMember(owner = "client!v", name = "k", descriptor = "Z")
    public var displayFps: Boolean = false

    public var debugMenuCoords: Boolean = false

    @OriginalMember(owner = "client!v", name = "l", descriptor = "I")
    public var activeWidgetUid: Int = -1

    @OriginalMember(owner = "client!g", name = "N", descriptor = "I")
    public var scrollableInterfaceId: Int = 0

    @OriginalMember(owner = "client!v", name = "a", descriptor = "(II)Lclient!j;")
    public fun getObjType(@OriginalArg(0) id: Int): ObjType {
        val t = objTypeCache!!.get(id) as ObjType?
        if (t != null) {
            return t
        }

        val data = PlayerDesignDefaults.js5ObjConfig!!.getFile(10, id)
        val type = ObjType()
        type.id = id
        if (data != null) {
            type.decode(Packet(data))
        }
        type.postDecode()
        // The linked and template items are fetched through this same method, so they are cached
        // as well. This happens before the note item itself is stored.
        if (type.noteTemplateItemId != -1) {
            type.toNote(this.getObjType(type.noteLinkedItemId), this.getObjType(type.noteTemplateItemId))
        }

        // The check reads WorldConnectionConfig.membersWorld, not this object's own membersWorld
        // field. On a free world it removes the options and team and replaces the name.
        if (!WorldConnectionConfig.membersWorld && type.membersOnly) {
            type.groundOptions = null
            type.team = 0
            type.name = GermanLocalization.membersObjectText
            type.inventoryOptions = null
        }

        objTypeCache!!.put(id, type)
        return type
    }

    @OriginalMember(owner = "client!v", name = "a", descriptor = "(Lclient!jd;B)V")
    public fun writeRandomDat(@OriginalArg(0) packet: Packet) {
        val data = ByteArray(24)
        // With no settings file open, the buffer is sent exactly as allocated.
        if (LoginMessagePool.clientSettingsFile != null) {
            try {
                var allZero = true
                LoginMessagePool.clientSettingsFile!!.seek(0L)
                LoginMessagePool.clientSettingsFile!!.readFully(data)
                for (i in 0..<24) {
                    if (data[i].toInt() != 0) {
                        allZero = false
                        break
                    }
                }

                // An all-zero file is treated as unreadable
                if (allZero) {
                    throw IOException()
                }
            } catch (_: Exception) {
                // Any failure, including a short read or the all-zero case, replaces the whole
                // buffer with -1 bytes. This discards any data that was partly read.
                for (i in 0..<24) {
                    data[i] = -1
                }
            }
        }

        packet.writeBytes(24, data)
    }

    @OriginalMember(owner = "client!v", name = "c", descriptor = "(I)V")
    public fun destroy() {
        // Only the calendar is released; the item cache is left as it is.
        calendar = null
    }
}
