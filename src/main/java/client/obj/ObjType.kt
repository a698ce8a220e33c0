package client.obj

import client.cache.Js5MasterProvider
import client.i18n.JagString
import client.loc.LocationModelCache
import client.model.Model
import client.model.SoftwareModel
import client.net.Packet
import client.util.DoublyLinkable
import client.util.LruCache
import kotlin.jvm.JvmField

/**
 * An item config (config group 10).
 *
 * Opcodes (0 ends): 1 = u16 model id; 2 = string name; 4 = u16 zoom2d; 5 = u16 xan2d;
 * 6 = u16 yan2d; 7 = s16 xof2d; 8 = s16 yof2d; 11 = stackable; 12 = i32 cost; 16 = members only;
 * 30..34 = string ground option 1..5; 35..39 = string inventory option 1..5; 40 = recolour
 * (u8 n, n pairs of u16 from, to); 41 = retexture (same layout); 95 = u16 zan2d;
 * 97 = u16 note linked (unnoted) item id; 98 = u16 note template item id; 100..109 = u16 count
 * item, u16 count threshold for stack slot 0..9; 113 = u8 ambient; 114 = u8 contrast;
 * 115 = u8 team.
 */
class ObjType : DoublyLinkable() {

    @JvmField var id: Int = 0
    @JvmField var name: JagString? = null
    @JvmField var cost: Int = 1
    @JvmField var stackable: Int = 0
    @JvmField var membersOnly: Boolean = false
    @JvmField var team: Int = 0
    @JvmField var groundOptions: Array<JagString?>? = arrayOfNulls(5)
    @JvmField var inventoryOptions: Array<JagString?>? = arrayOfNulls(5)
    @JvmField var noteLinkedItemId: Int = -1
    @JvmField var noteTemplateItemId: Int = -1
    @JvmField var countObj: IntArray? = null
    @JvmField var countCo: IntArray? = null

    @JvmField var zoom2d: Int = 2000
    @JvmField var xan2d: Int = 0
    @JvmField var yan2d: Int = 0
    @JvmField var zan2d: Int = 0
    @JvmField var xof2d: Int = 0
    @JvmField var yof2d: Int = 0

    @JvmField var modelId: Int = 0
    private var recolorFrom: ShortArray? = null
    private var recolorTo: ShortArray? = null
    private var retextureFrom: ShortArray? = null
    private var retextureTo: ShortArray? = null
    private var ambient: Int = 0
    private var contrast: Int = 0

    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUnsignedByte()
            if (opcode == 0) {
                break
            }
            decodeOpcode(opcode, packet)
        }
    }

    private fun readSignedShort(packet: Packet): Int {
        val v = packet.readUnsignedShort()
        return if (v > 32767) v - 65536 else v
    }

    private fun decodeOpcode(opcode: Int, packet: Packet) {
        when (opcode) {
            1 -> modelId = packet.readUnsignedShort()
            2 -> name = packet.readString()
            4 -> zoom2d = packet.readUnsignedShort()
            // Masked into 0..2047.
            5 -> xan2d = packet.readUnsignedShort() and 2047
            6 -> yan2d = packet.readUnsignedShort() and 2047
            7 -> xof2d = readSignedShort(packet)
            8 -> yof2d = readSignedShort(packet)
            // Stored as an int flag, 1 meaning stackable; nothing in decode sets it back to 0.
            11 -> stackable = 1
            // Signed 32-bit, so wire values over 0x7FFFFFFF decode as negative.
            12 -> cost = packet.readInt()
            16 -> membersOnly = true
            in 30..34 -> groundOptions!![opcode - 30] = packet.readString()
            in 35..39 -> inventoryOptions!![opcode - 35] = packet.readString()
            40 -> {
                val pairs = packet.readShortPairs()
                recolorFrom = pairs[0]
                recolorTo = pairs[1]
            }
            41 -> {
                val pairs = packet.readShortPairs()
                retextureFrom = pairs[0]
                retextureTo = pairs[1]
            }
            95 -> zan2d = packet.readUnsignedShort() and 2047
            97 -> noteLinkedItemId = packet.readUnsignedShort()
            98 -> noteTemplateItemId = packet.readUnsignedShort()
            in 100..109 -> {
                // Both arrays are created together on the first count opcode, so they are either
                // both null or both set.
                if (countObj == null) {
                    countObj = IntArray(10)
                    countCo = IntArray(10)
                }
                // Opcodes 100..109 fill slots 0..9.
                countObj!![opcode - 100] = packet.readUnsignedShort()
                countCo!![opcode - 100] = packet.readUnsignedShort()
            }
            113 -> ambient = packet.readUnsignedByte()
            114 -> contrast = packet.readUnsignedByte()
            115 -> team = packet.readUnsignedByte()
        }
    }

    /** Runs after [decode]; this plain format has no derived fields to fill in. */
    fun postDecode() {
    }

    /** Makes this a bank note: the picture of [template] with the name and value of [linked]. */
    fun toNote(linked: ObjType, template: ObjType) {
        modelId = template.modelId
        zoom2d = template.zoom2d
        xan2d = template.xan2d
        yan2d = template.yan2d
        zan2d = template.zan2d
        xof2d = template.xof2d
        yof2d = template.yof2d
        recolorFrom = template.recolorFrom
        recolorTo = template.recolorTo
        retextureFrom = template.retextureFrom
        retextureTo = template.retextureTo
        name = linked.name
        membersOnly = linked.membersOnly
        cost = linked.cost
        // Notes always stack, whatever the linked item's flag.
        stackable = 1
    }

    /**
     * The lit model for a stack of [count] (the stack-size variant when one applies), cached by
     * item id; null while the model file is not loaded.
     */
    fun getInventoryModel(count: Int): SoftwareModel? {
        if (countObj != null && count > 1) {
            var countId = -1
            for (i in 0 until 10) {
                // The last matching slot wins and slots with a threshold of 0 are skipped:
                // thresholds 2, 5 and a count of 7 select slot 1.
                if (count >= countCo!![i] && countCo!![i] != 0) {
                    countId = countObj!![i]
                }
            }
            if (countId != -1) {
                // Requests count 1 so the variant item cannot forward to a further stack variant.
                return ObjTypeCache.getObjType(countId).getInventoryModel(1)
            }
        }
        val cache = LocationModelCache.objModelCache
        // Keyed by item id only, so each stack variant is cached under its own id.
        val cached = cache?.get(id) as SoftwareModel?
        if (cached != null) {
            return cached
        }
        val index = Js5MasterProvider.js5ModelIndex ?: return null
        val base = Model.loadModelFromIndex(index, modelId) ?: return null
        base.recolour(recolorFrom, recolorTo, retextureFrom, retextureTo)
        // Lighting here differs from NpcType, which uses 850 + contrast and direction -30, -50,
        // -30.
        val model = base.calculateLighting(64 + ambient, 768 + contrast, -50, -10, -50)
        // Item models are marked pickable before they are cached, so cached copies keep the flag.
        model.setPickable(true)
        cache?.put(id, model)
        return model
    }

    companion object {

        /** The inventory type cache. */
        @JvmField
        var invTypeCache: LruCache? = LruCache(64)

        /** Rendered item icons keyed by shadow, outline, id and count. */
        @JvmField
        var objSpriteCache: LruCache? = LruCache(100)
    }
}
