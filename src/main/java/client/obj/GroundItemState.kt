/*
 * Holds ground item stacks per level and tile and turns one tile's stack into the visible ground
 * object of the scene. groundItems is indexed [level][x][y] over 4 by 104 by 104 cells, each an
 * optional list of ObjStackEntity. updateGroundObjectStack works on the local player's current
 * level. It finds the highest-valued entry, moves it to the head of the list, and picks up to two
 * more entries with distinct item ids. It then passes all three to the 3D world.
 */
package client.obj

import client.i18n.JagString
import client.player.LocalPlayer
import client.scene.SceneTileHeights3D
import client.util.LinkList
import client.world3d.World3DHost

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object GroundItemState {

    @OriginalMember(owner = "client!ha", name = "u", descriptor = "Lclient!ec;")
    public var selectedItemName: JagString? = null

    @OriginalMember(owner = "client!da", name = "r", descriptor = "[[[Lclient!wd;")
    public var groundItems: Array<Array<Array<LinkList?>>>? = Array(4) { Array(104) { arrayOfNulls(104) } }

    @OriginalMember(owner = "client!da", name = "d", descriptor = "(I)V")
    public fun destroy() {
        groundItems = null
    }

    @OriginalMember(owner = "client!da", name = "M", descriptor = "Z")
    public var sceneLoadPending: Boolean = false

    @OriginalMember(owner = "client!wd", name = "a", descriptor = "(III)V")
    public fun updateGroundObjectStack(@OriginalArg(1) y: Int, @OriginalArg(2) x: Int) {
        val groundItems = groundItems!!
        val tiles = groundItems[LocalPlayer.currentLevel]
        val rows = tiles[x]
        // A null cell means the tile has no items, so any ground object shown there is removed.
        val groundObjectsOnTile = rows?.get(y) ?: run {
            World3DHost.world3D!!.removeGroundObject(LocalPlayer.currentLevel, x, y)
            return
        }
        // The value is the cost, multiplied by count + 1 for stackable items. For example, cost 10
        // with count 5 gives 60. Because the test is a strict >, the first entry wins ties.
        var bestValue = -99999999
        var topObj: ObjStackEntity? = null

        // The most valuable object is shown on top of the stack
        var obj = groundObjectsOnTile.head() as ObjStackEntity?
        while (obj != null) {
            val objType = ObjTypeCache.getObjType(obj.itemId)
            var value = objType.cost
            if (objType.stackable == 1) {
                value *= obj.count + 1
            }
            if (value > bestValue) {
                bestValue = value
                topObj = obj
            }
            obj = groundObjectsOnTile.next() as ObjStackEntity?
        }

        // Reached when the list exists but has no entries.
        if (topObj == null) {
            World3DHost.world3D!!.removeGroundObject(LocalPlayer.currentLevel, x, y)
        } else {
            groundObjectsOnTile.addHead(topObj)
            var secondObj: ObjStackEntity? = null
            var thirdObj: ObjStackEntity? = null

            obj = groundObjectsOnTile.head() as ObjStackEntity?
            while (obj != null) {
                // secondObj is the first entry whose id differs from the top one. thirdObj is the
                // first entry whose id differs from both.
                if (topObj.itemId != obj.itemId) {
                    if (secondObj == null) {
                        secondObj = obj
                    }

                    if (obj.itemId != secondObj.itemId && thirdObj == null) {
                        thirdObj = obj
                    }
                }
                obj = groundObjectsOnTile.next() as ObjStackEntity?
            }

            // x takes the low 7 bits and y starts at bit 7, on top of the 0x60000000 base. For
            // example, x=10 and y=20 give 10 + 2560 + 0x60000000.
            val key = x + (y shl 7) + 0x60000000
            // Height is sampled at the tile centre, at tile coordinate × 128 + 64 on each axis.
            World3DHost.world3D!!.addGroundObject(LocalPlayer.currentLevel, x, y, SceneTileHeights3D.getTileHeight(LocalPlayer.currentLevel, x * 128 + 64, y * 128 + 64), topObj, key, secondObj, thirdObj)
        }
    }
}
