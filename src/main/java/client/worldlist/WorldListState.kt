/*
 * Fetches, sorts, draws and handles clicks on the login world selector, keeping its state in one
 * singleton object. loadWorldList is meant to be polled: the first call starts a WorldList
 * request, and a later call parses the reply into WorldList.worldEntries, sorts it and sets
 * SceneRenderData.worldSelectOpen. drawWorldSelector paints the header and a column-major grid of
 * world cells and stores the hovered clickable world in selectedWorldIndex. handleWorldSelect
 * reads that index on a click, so a draw has to happen before the click is handled. Header arrow
 * clicks go through reorderWorldList, which rewrites the key order in MouseInput.worldListSortKeys
 * and the directions held here, then resorts the entries with sortWorldList.
 */
package client.worldlist

import client.boot.GameShell
import client.cache.Js5MasterIndexFile
import client.config.Configuration
import client.font.FontMetrics
import client.font.SoftwareFont
import client.friends.ClanName
import client.gfx.Js5SpriteLoader
import client.gfx.Pix32
import client.gfx.PixelRect
import client.gfx.ScrollbarArchive
import client.gfx.SpriteGroupLoader
import client.gfx.SpriteSetLoader
import client.i18n.GermanLocalization
import client.i18n.JagString
import client.input.MouseInput
import client.login.LoginMessageLines
import client.login.LoginScreen
import client.login.TitleBackgroundSprite
import client.login.TitleScreenInit
import client.map.MinimapLevel
import client.map.MinimapRenderer
import client.net.Packet
import client.net.WorldConnectionConfig
import client.obj.ObjTypeCache
import client.player.LocalPlayer
import client.player.PlayerDesignDefaults
import client.scene.SceneRenderData
import client.ui.InterfaceArray
import client.world3d.World3DHost

import java.awt.Graphics
import java.net.URL

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object WorldListState {
    /**
     * Position in the sorted WorldList.worldEntries of the clickable world under the cursor, or -1
     * for none. drawWorldSelector resets it on every call and handleWorldSelect reads it.
     */
    @OriginalMember(owner = "client!te", name = "s", descriptor = "I")
    @JvmField
    public var selectedWorldIndex: Int = -1

    /**
     * Number of entries parsed from the last world list reply. It is also the loop bound for both
     * drawing and the grid layout.
     */
    @OriginalMember(owner = "client!kf", name = "d", descriptor = "I")
    public var worldCount: Int = 0

    /**
     * Request still in progress. A non-null value means the next loadWorldList call polls instead
     * of starting a new request.
     */
    @OriginalMember(owner = "client!le", name = "B", descriptor = "Lclient!bc;")
    public var worldList: WorldList? = null

    @OriginalMember(owner = "client!m", name = "l", descriptor = "I")
    public var idleCounter: Int = 0

    @OriginalMember(owner = "client!le", name = "l", descriptor = "I")
    public var dragItemSlot: Int = 0

    @OriginalMember(owner = "client!le", name = "s", descriptor = "[Z")
    public var redrawTab: BooleanArray? = BooleanArray(100)

    /**
     * Runs parallel to MouseInput.worldListSortKeys, with slot 0 as the highest priority key. 1
     * sorts ascending and 0 sorts descending, and the init block starts all four keys ascending.
     */
    @OriginalMember(owner = "client!oa", name = "L", descriptor = "[I")
    public var worldListSortDirections: IntArray? = null

    @OriginalMember(owner = "client!le", name = "x", descriptor = "[I")
    public var musicTrackIds: IntArray? = null

    /**
     * Cell background sprites for the grid: index 0 is used for free worlds and index 1 for
     * members worlds.
     */
    @OriginalMember(owner = "client!ka", name = "dd", descriptor = "[Lclient!h;")
    public var slBackSprites: Array<Pix32>? = null

    /**
     * Sets the four sort directions to ascending and allocates 256 music track slots when the
     * object is first used.
     */
    init {
        worldListSortDirections = intArrayOf(1, 1, 1, 1)
        musicTrackIds = IntArray(256)
    }

    @OriginalMember(owner = "client!le", name = "a", descriptor = "(Z)V")
    public fun destroy() {
        // Drops the pending request and the arrays. Within this object, only the init block
        // allocates the sort directions and music ids.
        worldList = null
        redrawTab = null
        musicTrackIds = null
        worldListSortDirections = null
    }

    @OriginalMember(owner = "client!m", name = "b", descriptor = "(I)V")
    public fun loadWorldList() {
        // Any exception, whether from the URL, the request or the parsing, falls through to the
        // catch block. That block clears worldList so the next call starts a fresh request.
        try {
            if (worldList == null) {
                worldList = WorldList(GameShell.signLinkInstance!!, URL(Configuration.worldlistUrl()))
            } else {
                // pollResponse gives null until the reply has arrived, and in that case the call
                // does nothing and the caller polls again later.
                val data: ByteArray? = worldList!!.pollResponse()
                if (data != null) {
                    val buf: Packet = Packet(data)
                    // The reply starts with an unsigned 16-bit world count, followed by one record
                    // per world: id, activity string, signed player count, host string and port.
                    worldCount = buf.readUnsignedShort()
                    WorldList.worldEntries = arrayOfNulls<WorldEntry>(worldCount)
                    for (i in 0 until worldCount) {
                        WorldList.worldEntries!![i] = WorldEntry()
                        val entry: WorldEntry = WorldList.worldEntries!![i]!!
                        val rawWorldId: Int = buf.readUnsignedShort()
                        // The low 15 bits hold the world id and the top bit marks a members world.
                        // For example, a raw value of 32769 gives worldId 1 with members set to
                        // true.
                        entry.worldId = rawWorldId and 32767
                        entry.members = (rawWorldId and 32768) != 0
                        entry.activity = buf.readString()
                        // Read as a signed short so that -1 survives. Later code uses -1 to mark a
                        // world as offline.
                        entry.playerCount = buf.readShort()
                        entry.host = String(buf.readString().toByteArray())
                        entry.port = buf.readUnsignedShort()
                        // Keeps the reply order, and sort key 2 compares this value. Sorting on
                        // key 2 can therefore bring back the server's order.
                        entry.index = i
                        entry.flagId = LocalPlayer.getActivityFlagIndex(entry.activity!!)
                    }

                    // The list is sorted with the current key order before the selector opens, so
                    // the first frame already shows the chosen ordering.
                    sortWorldList(0, WorldList.worldEntries!!.size - 1, worldListSortDirections!!, MouseInput.worldListSortKeys!!, WorldList.worldEntries!!)
                    SceneRenderData.worldSelectOpen = true
                    // Clearing the request means the next loadWorldList call starts a new fetch
                    // rather than parsing the same reply twice.
                    worldList = null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            worldList = null
        }
    }

    /**
     * Moves key [sortKey] to highest priority with [direction] (0 is descending, 1 is ascending).
     * The other keys keep their relative order and directions. For example, with keys [0,1,2,3],
     * calling (0, 2) gives keys [2,0,1,3] and directions [0,d0,d1,d3].
     */
    @OriginalMember(owner = "client!me", name = "a", descriptor = "(IBI)V")
    public fun reorderWorldList(@OriginalArg(0) direction: Int, @OriginalArg(2) sortKey: Int) {
        // A new key list is built with sortKey first and the other keys after it in their old
        // order. Each key keeps its old direction.
        val orders: IntArray = IntArray(4)
        val keys: IntArray = IntArray(4)
        var newIndex: Int = 0
        keys[newIndex] = sortKey
        orders[newIndex++] = direction
        // The loop copies only the keys that differ from sortKey, so the four slots end up filled
        // only if sortKey appears exactly once in the current keys.
        for (i in 0 until 4) {
            if (MouseInput.worldListSortKeys!![i] != sortKey) {
                keys[newIndex] = MouseInput.worldListSortKeys!![i]
                orders[newIndex] = worldListSortDirections!![i]
                newIndex++
            }
        }

        MouseInput.worldListSortKeys = keys
        worldListSortDirections = orders
        // Needs WorldList.worldEntries to be loaded. The whole list is resorted, so any cached
        // selectedWorldIndex is stale until the next draw.
        sortWorldList(0, WorldList.worldEntries!!.size - 1, worldListSortDirections!!, MouseInput.worldListSortKeys!!, WorldList.worldEntries!!)
    }

    @OriginalMember(owner = "client!le", name = "c", descriptor = "(B)Lclient!h;")
    public fun createIndexedSprite(): Pix32 {
        val img: Pix32 = Pix32()
        img.innerWidth = Js5MasterIndexFile.spriteAtlasWidth
        img.height = FontMetrics.spriteHeights!!.get(0)
        img.offsetY = LoginMessageLines.spriteOffsetsY!!.get(0)
        img.width = ClanName.spriteWidths!!.get(0)
        val rawPixels: ByteArray? = SpriteGroupLoader.spriteGroupPixels!!.get(0)
        // Allocates one int per pixel of the sprite, width times height. rawPixels has to hold at
        // least that many bytes.
        val pixels: IntArray = IntArray(img.width * img.height)
        img.offsetX = SpriteGroupLoader.spriteOffsetsX!!.get(0)
        img.pixels = pixels
        img.innerHeight = SpriteSetLoader.spriteAtlasHeight
        for (i in pixels.indices) {
            // Masking with 255 turns signed bytes into palette indices from 0 to 255, so byte -1
            // reads palette entry 255.
            pixels[i] = SpriteGroupLoader.fontPalette!!.get(rawPixels!!.get(i).toInt() and 255)
        }

        // The decode state is cleared only after its arrays have been read, so this call has to
        // come after a sprite group has been decoded.
        SpriteGroupLoader.clearSpriteDecodeState()
        return img
    }

    @OriginalMember(owner = "client!ha", name = "a", descriptor = "(Lclient!nf;ZLclient!nf;)V")
    public fun drawWorldSelector(@OriginalArg(0) boldFont: SoftwareFont, @OriginalArg(2) plainFont: SoftwareFont) {
        // Each sprite set is loaded lazily. If a load returns null, it is tried again on the next
        // frame, and the section of the screen that needs it is skipped until then.
        if (slBackSprites == null) {
            slBackSprites = MinimapLevel.loadPix32Sprites(SpriteGroupLoader.SPRITE_NAME_SL_BACK!!, MinimapRenderer.js5MediaProvider!!, LoginMessageLines.EMPTY_STRING!!)
        }

        if (LoginScreen.flagSprites == null) {
            LoginScreen.flagSprites = Js5SpriteLoader.loadPix8Sprites(LoginMessageLines.EMPTY_STRING!!, SpriteGroupLoader.SPRITE_NAME_SL_FLAGS!!, MinimapRenderer.js5MediaProvider!!)
        }

        if (PlayerDesignDefaults.worldSelectorButtons == null) {
            PlayerDesignDefaults.worldSelectorButtons = Js5SpriteLoader.loadPix8Sprites(LoginMessageLines.EMPTY_STRING!!, SpriteGroupLoader.SPRITE_NAME_SL_ARROWS!!, MinimapRenderer.js5MediaProvider!!)
        }

        if (WorldButtonSprites.starSprites == null) {
            WorldButtonSprites.starSprites = Js5SpriteLoader.loadPix8Sprites(LoginMessageLines.EMPTY_STRING!!, GermanLocalization.STR_SL_STARS!!, MinimapRenderer.js5MediaProvider!!)
        }

        // Blacks out the 765 by 480 list area below a 23-pixel header. The header is then filled
        // with two gradient bars that meet at x 125.
        PixelRect.fillRect(0, 23, 765, 480, 0)
        PixelRect.fillGradientRect(0, 0, 125, 23, 12425273, 9135624)
        PixelRect.fillGradientRect(125, 0, 640, 23, 5197647, 2697513)
        boldFont.drawStringCenter(GermanLocalization.STR_SELECT_WORLD_2, 62, 15, 0, -1)
        if (WorldButtonSprites.starSprites != null) {
            WorldButtonSprites.starSprites!!.get(1)!!.draw(140, 1)
            plainFont.drawStringColored(GermanLocalization.membersOnlyWorldAlias, 152, 10, 16777215, -1)
            WorldButtonSprites.starSprites!!.get(0)!!.draw(140, 12)
            plainFont.drawStringColored(LoginMessageLines.STR_FREE_WORLD, 152, 21, 16777215, -1)
        }

        if (PlayerDesignDefaults.worldSelectorButtons != null) {
            // Each header column has a descending arrow on the left and an ascending arrow on the
            // right. Sprites 2 and 3 replace 0 and 1 only for the column that holds the primary
            // key in slot 0, in the matching direction.
            if (MouseInput.worldListSortKeys!![0] == 0 && worldListSortDirections!![0] == 0) {
                PlayerDesignDefaults.worldSelectorButtons!!.get(2)!!.draw(280, 4)
            } else {
                PlayerDesignDefaults.worldSelectorButtons!!.get(0)!!.draw(280, 4)
            }

            if (MouseInput.worldListSortKeys!![0] == 0 && worldListSortDirections!![0] == 1) {
                PlayerDesignDefaults.worldSelectorButtons!!.get(3)!!.draw(295, 4)
            } else {
                PlayerDesignDefaults.worldSelectorButtons!!.get(1)!!.draw(295, 4)
            }

            boldFont.drawStringColored(GermanLocalization.STR_LOGIN_WORLD_LABEL, 312, 17, 16777215, -1)
            if (MouseInput.worldListSortKeys!![0] == 1 && worldListSortDirections!![0] == 0) {
                PlayerDesignDefaults.worldSelectorButtons!!.get(2)!!.draw(390, 4)
            } else {
                PlayerDesignDefaults.worldSelectorButtons!!.get(0)!!.draw(390, 4)
            }

            if (MouseInput.worldListSortKeys!![0] == 1 && worldListSortDirections!![0] == 1) {
                PlayerDesignDefaults.worldSelectorButtons!!.get(3)!!.draw(405, 4)
            } else {
                PlayerDesignDefaults.worldSelectorButtons!!.get(1)!!.draw(405, 4)
            }

            boldFont.drawStringColored(GermanLocalization.playersText, 422, 17, 16777215, -1)
            if (MouseInput.worldListSortKeys!![0] == 2 && worldListSortDirections!![0] == 0) {
                PlayerDesignDefaults.worldSelectorButtons!!.get(2)!!.draw(500, 4)
            } else {
                PlayerDesignDefaults.worldSelectorButtons!!.get(0)!!.draw(500, 4)
            }

            if (MouseInput.worldListSortKeys!![0] == 2 && worldListSortDirections!![0] == 1) {
                PlayerDesignDefaults.worldSelectorButtons!!.get(3)!!.draw(515, 4)
            } else {
                PlayerDesignDefaults.worldSelectorButtons!!.get(1)!!.draw(515, 4)
            }

            boldFont.drawStringColored(GermanLocalization.STR_LOCATION, 532, 17, 16777215, -1)
            if (MouseInput.worldListSortKeys!![0] == 3 && worldListSortDirections!![0] == 0) {
                PlayerDesignDefaults.worldSelectorButtons!!.get(2)!!.draw(610, 4)
            } else {
                PlayerDesignDefaults.worldSelectorButtons!!.get(0)!!.draw(610, 4)
            }

            if (MouseInput.worldListSortKeys!![0] == 3 && worldListSortDirections!![0] == 1) {
                PlayerDesignDefaults.worldSelectorButtons!!.get(3)!!.draw(625, 4)
            } else {
                PlayerDesignDefaults.worldSelectorButtons!!.get(1)!!.draw(625, 4)
            }

            boldFont.drawStringColored(GermanLocalization.STR_TYPE, 642, 17, 16777215, -1)
        }

        // Black box for the cancel button. It matches the area of 708 to 758 by 4 to 20 that
        // handleWorldSelect tests for a cancel click.
        PixelRect.fillRect(708, 4, 50, 16, 0)
        plainFont.drawStringCenter(SpriteGroupLoader.cancelButtonText, 733, 16, 16777215, -1)
        selectedWorldIndex = -1
        if (slBackSprites != null) {
            // Cells are 88 by 19 pixels and the grid starts at 24 rows by 8 columns. With 50
            // worlds, the loop below settles at 13 rows by 4 columns, which gives 52 cells.
            var currentCols: Int = 0
            var currentRows: Int = 0
            var cols: Int = 8
            var rows: Int = 24

            // Shrink the grid until it no longer has spare rows or columns for the world count
            do {
                currentRows = rows
                currentCols = cols
                // A column is dropped while the remaining columns still fit every world, and up to
                // two rows are dropped per pass. The pass repeats until neither count changes.
                if (rows * (cols - 1) >= worldCount) {
                    cols--
                }

                if (worldCount <= (rows - 1) * cols) {
                    rows--
                }

                if (worldCount <= (rows - 1) * cols) {
                    rows--
                }
            } while (rows != currentRows || cols != currentCols)

            // The vertical gap is the leftover height shared among rows + 1 gaps and capped at 5
            // pixels. For example, with rows = 24, (480 - 456) / 25 = 0.
            var gapY: Int = (480 - rows * 19) / (rows + 1)
            if (gapY > 5) {
                gapY = 5
            }

            // Same capped split for the horizontal gap. With 4 columns, (765 - 352) / 5 = 82,
            // which is capped to 5.
            var gapX: Int = (765 - cols * 88) / (cols + 1)
            if (gapX > 5) {
                gapX = 5
            }

            // Centers the grid horizontally, using cols - 1 gaps between cells.
            val startX: Int = (765 - cols * 88 - gapX * (cols - 1)) / 2
            // Centers the grid vertically inside the 480-pixel area. With 13 rows and a gap of 5,
            // (480 - 60 - 247) / 2 = 86, and the +23 below then moves the grid past the header.
            val startY: Int = (480 - gapY * (rows - 1) - rows * 19) / 2
            var row: Int = 0
            var x: Int = startX
            var y: Int = startY + 23

            for (i in 0 until worldCount) {
                val world: WorldEntry = WorldList.worldEntries!!.get(i)!!
                var clickable: Boolean = true
                var playerCountText: JagString = World3DHost.intToString(world.playerCount)
                // A player count of -1 shows as offline, and a count above 1980 shows as full.
                // Both kinds of world are drawn but never become selectedWorldIndex.
                if (world.playerCount == -1) {
                    playerCountText = GermanLocalization.STR_OFF!!
                    clickable = false
                } else if (world.playerCount > 1980) {
                    playerCountText = GermanLocalization.STR_FULL!!
                    clickable = false
                }

                // The hit test is half-open: x from x to x + 88 and y from y to y + 19, so a
                // cursor on a shared border counts for only one cell.
                if (x <= MouseInput.cursorX && MouseInput.cursorY >= y && x + 88 > MouseInput.cursorX && MouseInput.cursorY < y + 19 && clickable) {
                    selectedWorldIndex = i
                    // Only the hovered clickable cell is drawn opaque. All the other cells are
                    // blended with drawTransparent.
                    slBackSprites!!.get(if (world.members) 1 else 0)!!.drawOpaque(x, y)
                } else {
                    slBackSprites!!.get(if (world.members) 1 else 0)!!.drawTransparent(x, y)
                }

                if (LoginScreen.flagSprites != null) {
                    // Members worlds use flag sprites offset by 8 from the free-world flag with
                    // the same flagId.
                    LoginScreen.flagSprites!!.get((if (world.members) 8 else 0) + world.flagId)!!.draw(x + 29, y)
                }

                boldFont.drawStringCenter(World3DHost.intToString(world.worldId), x + 15, y + 9 + 5, 0, -1)
                plainFont.drawStringCenter(playerCountText, x + 60, y + 5 + 9, 268435455, -1)
                // Fills the grid column by column: each world moves down one cell, and after
                // `rows` worlds the next column starts again at the top.
                y += gapY + 19
                row++
                if (rows <= row) {
                    y = startY + 23
                    row = 0
                    x += gapX + 88
                }
            }
        }

        try {
            // Copies the finished frame from drawArea to the canvas. If getting the graphics or
            // drawing fails, a repaint is requested instead.
            var g: Graphics = GameShell.canvas!!.getGraphics()
            GameShell.drawArea!!.drawTo(g)
        } catch (ignored: Exception) {
            GameShell.canvas!!.repaint()
        }
    }

    // Quicksort on four keys in priority order; sortDirs gives the direction of each key
    @OriginalMember(owner = "client!ha", name = "a", descriptor = "(II[II[I[Lclient!oe;)V")
    public fun sortWorldList(@OriginalArg(0) lo: Int, @OriginalArg(1) hi: Int, @OriginalArg(2) sortDirs: IntArray, @OriginalArg(4) sortKeys: IntArray, @OriginalArg(5) worlds: Array<WorldEntry?>) {
        // Ranges with zero or one entry are already sorted, which also stops the recursion.
        if (lo >= hi) {
            return
        }

        // Hoare partition with the middle entry as pivot. The pivot is swapped into lo and kept in
        // t, while i scans down from hi and j scans up from lo.
        var i: Int = hi + 1
        val piv: Int = (lo + hi) / 2
        val t: WorldEntry = worlds[piv]!!
        worlds[piv] = worlds[lo]
        var j: Int = lo - 1
        worlds[lo] = t
        while (j < i) {
            var scanning: Boolean = true
            var valA: Int = 0
            var valB: Int = 0
            do {
                i--
                var k: Int = 0
                while (k < 4) {
                    // Key 2 compares the reply position, key 1 the player count and key 3 the
                    // members flag. Any other key, including 0, compares the world id.
                    if (sortKeys[k] == 2) {
                        valB = t.index
                        valA = worlds[i]!!.index
                    } else if (sortKeys[k] == 1) {
                        valA = worlds[i]!!.playerCount
                        valB = t.playerCount
                        // In ascending order an offline count of -1 is treated as 2001, which is
                        // above any count shown as a number, so offline worlds sort last in either
                        // direction.
                        if (valA == -1 && sortDirs[k] == 1) {
                            valA = 2001
                        }

                        if (valB == -1 && sortDirs[k] == 1) {
                            valB = 2001
                        }
                    } else if (sortKeys[k] == 3) {
                        valA = if (worlds[i]!!.members) 1 else 0
                        valB = if (t.members) 1 else 0
                    } else {
                        valB = t.worldId
                        valA = worlds[i]!!.worldId
                    }

                    // Ties move on to the next key. When all four keys tie, the scan stops, which
                    // keeps it from running past entries equal to the pivot.
                    if (valA == valB) {
                        if (k == 3) {
                            scanning = false
                        }
                        k++
                        continue
                    }

                    // i stops on an entry that does not belong after the pivot. For ascending
                    // order, that means it stops once worlds[i] is not greater than t.
                    if ((sortDirs[k] != 1 || valA <= valB) && (sortDirs[k] != 0 || valB <= valA)) {
                        scanning = false
                    }
                    break
                }
            } while (scanning)
            scanning = true
            do {
                j++
                var k: Int = 0
                while (k < 4) {
                    if (sortKeys[k] == 2) {
                        valA = t.index
                        valB = worlds[j]!!.index
                    } else if (sortKeys[k] == 1) {
                        valA = t.playerCount
                        if (valA == -1 && sortDirs[k] == 1) {
                            valA = 2001
                        }

                        valB = worlds[j]!!.playerCount
                        if (valB == -1 && sortDirs[k] == 1) {
                            valB = 2001
                        }
                    } else if (sortKeys[k] == 3) {
                        valB = if (worlds[j]!!.members) 1 else 0
                        valA = if (t.members) 1 else 0
                    } else {
                        valA = t.worldId
                        valB = worlds[j]!!.worldId
                    }

                    if (valA == valB) {
                        if (k == 3) {
                            scanning = false
                        }
                        k++
                        continue
                    }

                    // j stops on an entry that does not belong before the pivot. For ascending
                    // order, that means it stops once worlds[j] is not less than t.
                    if ((sortDirs[k] != 1 || valA <= valB) && (sortDirs[k] != 0 || valA >= valB)) {
                        scanning = false
                    }
                    break
                }
            } while (scanning)
            // Swaps the pair that each scan stopped on. Once the scans cross, i marks the end of
            // the left partition.
            if (j < i) {
                val tmp: WorldEntry = worlds[j]!!
                worlds[j] = worlds[i]
                worlds[i] = tmp
            }
        }
        // The split at i follows the Hoare scheme, and both halves are sorted with the same keys
        // and directions.
        sortWorldList(lo, i, sortDirs, sortKeys, worlds)
        sortWorldList(i + 1, hi, sortDirs, sortKeys, worlds)
    }

    @OriginalMember(owner = "client!ra", name = "a", descriptor = "(BLclient!lf;)V")
    public fun handleWorldSelect(@OriginalArg(1) gameShell: GameShell) {
        // Only click type 1 is handled, and any other click leaves the selector unchanged.
        if (InterfaceArray.mouseClickType != 1) {
            return
        }

        // Each header arrow is hit-tested on x together with a vertical band of 4 to 18 held in
        // LoginScreen.clickY. The left arrow of a pair sorts descending and the wider right
        // zone sorts ascending.
        if (MouseInput.clickX >= 280 && MouseInput.clickX <= 294 && LoginScreen.clickY >= 4 && LoginScreen.clickY <= 18) {
            reorderWorldList(0, 0)
            return
        }

        if (MouseInput.clickX >= 295 && MouseInput.clickX <= 360 && LoginScreen.clickY >= 4 && LoginScreen.clickY <= 18) {
            reorderWorldList(1, 0)
            return
        }

        if (MouseInput.clickX >= 390 && MouseInput.clickX <= 404 && LoginScreen.clickY >= 4 && LoginScreen.clickY <= 18) {
            reorderWorldList(0, 1)
            return
        }

        if (MouseInput.clickX >= 405 && MouseInput.clickX <= 470 && LoginScreen.clickY >= 4 && LoginScreen.clickY <= 18) {
            reorderWorldList(1, 1)
            return
        }

        if (MouseInput.clickX >= 500 && MouseInput.clickX <= 514 && LoginScreen.clickY >= 4 && LoginScreen.clickY <= 18) {
            reorderWorldList(0, 2)
            return
        }

        if (MouseInput.clickX >= 515 && MouseInput.clickX <= 580 && LoginScreen.clickY >= 4 && LoginScreen.clickY <= 18) {
            reorderWorldList(1, 2)
            return
        }

        if (MouseInput.clickX >= 610 && MouseInput.clickX <= 624 && LoginScreen.clickY >= 4 && LoginScreen.clickY <= 18) {
            reorderWorldList(0, 3)
            return
        }

        if (MouseInput.clickX >= 625 && MouseInput.clickX <= 690 && LoginScreen.clickY >= 4 && LoginScreen.clickY <= 18) {
            reorderWorldList(1, 3)
            return
        }

        // The cancel button closes the selector without changing the connection settings, and
        // repaints the title background and logo over the list.
        if (MouseInput.clickX >= 708 && LoginScreen.clickY >= 4 && MouseInput.clickX <= 758 && LoginScreen.clickY <= 20) {
            SceneRenderData.worldSelectOpen = false
            TitleBackgroundSprite.titleLeftHalfSprite!!.drawTransparent(0, 0)
            ScrollbarArchive.titleRightHalfSprite!!.drawTransparent(382, 0)
            TitleScreenInit.titleLogoSprite!!.draw(382 - TitleScreenInit.titleLogoSprite!!.width / 2, 18)
            return
        }

        // Clicks on empty space, or on offline and full worlds, leave selectedWorldIndex at -1 and
        // do nothing.
        if (selectedWorldIndex == -1) {
            return
        }

        val entry: WorldEntry = WorldList.worldEntries!!.get(selectedWorldIndex)!!
        ObjTypeCache.membersWorld = entry.members
        var host: String? = entry.host
        // A null or empty host falls back to Configuration.SERVER_ADDRESS, and a port of zero
        // falls back to 43594.
        if (host.isNullOrEmpty()) {
            host = Configuration.SERVER_ADDRESS
        }

        val port: Int = if (entry.port > 0) entry.port else 43594
        WorldConnectionConfig.serverHost = host
        WorldConnectionConfig.worldPort = port
        // The chosen port is written to all three port fields, so every port the connection may
        // try points at this world.
        WorldConnectionConfig.worldPortAlt = port
        WorldConnectionConfig.worldPortOverride = port
        WorldConnectionConfig.worldType = 0
        WorldConnectionConfig.worldId = entry.worldId
        println("[world] connecting to world " + entry.worldId + " at " + host + ":" + port)
        // Closes the selector and repaints the title screen in the same way as cancel, after the
        // world settings are stored.
        SceneRenderData.worldSelectOpen = false
        TitleBackgroundSprite.titleLeftHalfSprite!!.drawTransparent(0, 0)
        ScrollbarArchive.titleRightHalfSprite!!.drawTransparent(382, 0)
        TitleScreenInit.titleLogoSprite!!.draw(382 - TitleScreenInit.titleLogoSprite!!.width / 2, 18)
    }
}
