/*
 * Loads every file of one group from an animation index into frames, indexed by file id, and
 * decodes each file against its AnimBase. The base id comes from the first two bytes of each file.
 * Bases are looked up linearly in a local list, so frames in this group that share a base decode
 * it only once. Bases that are not found are loaded from group 0 of baseIndex. Slots whose ids are
 * not listed stay null.
 */
package client.anim

import client.cache.Js5Index
import client.util.DoublyLinkable
import client.util.LinkList

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!rc")
public class AnimFrameset(
    @OriginalArg(0) animIndex: Js5Index,
    @OriginalArg(1) baseIndex: Js5Index,
    @OriginalArg(2) group: Int,
    @OriginalArg(3) flag: Boolean,
) : DoublyLinkable() {

    @OriginalMember(owner = "client!rc", name = "P", descriptor = "[Lclient!ff;")
    @JvmField
    public val frames: Array<AnimFrame?>

    init {
        val list = LinkList()

        val fileCount = animIndex.getFileCount(group)
        frames = arrayOfNulls(fileCount)

        val ids = animIndex.getFileIds(group)
        val length = ids.size
        for (k in 0 until length) {
            var base: AnimBase? = null

            val data = animIndex.getFile(group, ids[k])!!
            // The id is big-endian, so bytes 0x01 and 0x2C give 300.
            val id = (data[0].toInt() and 0xff) shl 8 or (data[1].toInt() and 0xff)

            base = list.head() as AnimBase?
            while (base != null) {
                if (id == base.id) {
                    break
                }

                base = list.next() as AnimBase?
            }

            if (base == null) {
                // The base file is fetched by its id from group 0, and the null check throws if
                // that file is absent.
                val baseData = baseIndex.getFileFlat(0, id)!!
                base = AnimBase(id, baseData)
                list.addTail(base)
            }

            frames[ids[k]] = AnimFrame(data, base)
        }
    }

    @OriginalMember(owner = "client!rc", name = "a", descriptor = "(IB)Z")
    public fun frameHasAlphaTransform(@OriginalArg(0) index: Int): Boolean {
        // This throws NullPointerException if no frame was decoded at the given index.
        return frames[index]!!.hasAlphaTransform
    }
}
