/*
 * Asset loading runs as a small state machine on step. Each call runs only the current step, and a
 * step that is still waiting returns without advancing, so the next call tries it again. The
 * provider array built in the first step is shared by all later steps, which reach archives by
 * index. Progress and status text go into the login message and loading-progress fields. destroy
 * clears the array and rewinds step, so loading begins again from the providers.
 */
package client.boot

import client.anim.AnimationProvider
import client.audio.AudioHandshakeState
import client.audio.AudioMixer
import client.audio.SfxChannel
import client.cache.Js5Group5Index
import client.cache.Js5Index
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.cache.Js5Provider
import client.chat.ChatHuffman
import client.font.FontProvider
import client.gfx.Js5SpriteLoader
import client.gfx.ScrollbarArchive
import client.gfx.SpriteGroupLoader
import client.gfx.SpriteSetLoader
import client.friends.LocalPlayerClanRank
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.login.LoginMessageLines
import client.login.LoginMessagePool
import client.login.TitleScreenInit
import client.map.MinimapCompass
import client.map.MinimapLevel
import client.map.MinimapRenderer
import client.net.IncomingPacketDispatcher
import client.npc.NpcModelLoader
import client.obj.ObjTypeCache
import client.player.PlayerAppearance
import client.ui.InterfaceArray
import client.scene.FloType
import client.gfx.HighDetailMode
import client.world3d.World3DHost
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage

/**
 * The staged loader of states 0 and 5: one step a tick, it creates the js5 providers of the
 * sixteen archives, waits for their indexes, loads the fonts and the title screen (state 5), then
 * the configs and the sound system, and moves to the title screen (state 10).
 */
object GameAssetLoader {

    /**
     * handOut reads up to index 15, so the array must hold all sixteen.
     */
    private const val ARCHIVE_COUNT = 16

    /**
     * Runs 0..6; after the last step it is 7, which matches no branch, so further calls do
     * nothing.
     */
    private var step = 0

    /**
     * Null until step 0 runs; the !! uses in later steps depend on that.
     */
    private var providers: Array<Js5Provider>? = null

    fun loadAssets() {
        val js5 = providers
        when (step) {
            0 -> {
                setStatus(LoginMessageLines.CONNECTING_UPDATES, 10)
                val created = Array(ARCHIVE_COUNT) { Js5NetSystem.createJs5Provider(it, false, false, false) }
                providers = created
                handOut(created)
                step++
            }
            1 -> {
                // Each index counts its share of the percentage until every one has arrived.
                var total = 0
                var ready = 0
                for (provider in js5!!) {
                    total += provider.getIndexProgress()
                    if (provider.isIndexReady()) ready++
                }
                // The bar position goes from 10 to 30: at 50 percent it is 10 + 10 = 20.
                val percent = total / ARCHIVE_COUNT
                setStatus(JagStringConcat.concatStrings(LoginMessageLines.LOGIN_CHECKING_UPDATES, World3DHost.intToString(percent), JagString.literal("%")), 10 + percent / 5)
                // The step waits for all sixteen indexes to report ready, even when the average
                // progress already reads 100.
                if (ready == ARCHIVE_COUNT) step++
            }
            // Fonts come from archives 8 and 13; while they are missing the step repeats on later
            // calls.
            2 -> if (FontProvider.loadFonts(js5!![8], js5[13])) {
                setStatus(LoginMessagePool.STR_LOADED_FONTS, 35)
                step++
            }
            3 -> if (TitleScreenInit.loadTitleAssets(js5!![8])) {
                GameShell.gameState = 5
                // Starts fetching all of archive 2, whose completion the next step reports.
                js5[2].prefetchAll()
                step++
            }
            4 -> {
                val percent = js5!![2].getPercentageComplete()
                // The progress runs from 40 to 90; 60 percent gives 40 + 30 = 70.
                setStatus(JagStringConcat.concatStrings(LoginMessageLines.LOADING_CONFIG, World3DHost.intToString(percent), JagString.literal("%")), 40 + percent / 2)
                val huffman = js5[10].getFileByName(SpriteGroupLoader.STR_HUFFMAN!!, LoginMessageLines.EMPTY_STRING!!)
                // Both conditions are needed: archive 2 must be fully loaded and the file named by
                // STR_HUFFMAN must be readable from archive 10.
                if (percent == 100 && huffman != null) {
                    ChatHuffman.init(huffman)
                    NpcModelLoader.initObjTypes(js5[7], js5[2], ObjTypeCache.membersWorld, FontProvider.fontPlain11)
                    step++
                }
            }
            5 -> {
                // This step has no wait condition, so it runs exactly once and moves on.
                AudioHandshakeState.initSoundSystem(false)
                val signLink = GameShell.signLinkInstance!!
                AudioMixer.audioChannel = AnimationProvider.createAudioChannel(signLink, 0, 2048, GameShell.canvas)
                SfxChannel.musicChannel = AnimationProvider.createAudioChannel(signLink, 1, 2048, GameShell.canvas)
                setStatus(LoginMessageLines.SOUND_ENGINE_READY, 95)
                step++
            }
            6 -> {
                // No status is set here; until every sprite is present the step returns and
                // repeats on later calls.
                if (!loadSprites(js5!![8])) return
                // The interface cache holds a slot for each group of the interface archive.
                val interfaceCount = js5[3].getGroupCapacity()
                // The interface array and the loaded flags have the same length, one entry per
                // group of archive 3.
                InterfaceArray.interfaces = arrayOfNulls(interfaceCount)
                SpriteGroupLoader.js5GroupLoaded = BooleanArray(interfaceCount)
                setStatus(LoginMessagePool.STR_VISIBILITY_MAP, 100)
                // The move to state 10 comes only after the interface storage exists.
                GameShell.gameState = 10
                step++
            }
        }
    }

    /**
     * The sprites drawn in game, each fetched by its group's name and handed to its holder: the
     * minimap's compass, mapback mask and flag, the hint arrow and the scroll bar. False while one
     * is not yet available.
     */
    fun loadSprites(sprites: Js5Index): Boolean {
        val empty = LoginMessageLines.EMPTY_STRING!!
        // Each sprite loads only while its holder is null, so sprites found on an earlier call are
        // kept while the rest are retried.
        if (MinimapCompass.compassSprites == null) {
            MinimapCompass.compassSprites = MinimapLevel.loadPix32Sprites(SpriteGroupLoader.STR_COMPASS!!, sprites, empty)
        }
        if (MinimapRenderer.minimapImage == null) {
            MinimapRenderer.minimapImage = SpriteSetLoader.loadSprite8(sprites, sprites.getGroupIdByName(SpriteGroupLoader.STR_MAPBACK!!))
        }
        if (SpriteGroupLoader.mapMarkerSprites == null) {
            SpriteGroupLoader.mapMarkerSprites = Js5SpriteLoader.loadPix32Sprites(empty, SpriteGroupLoader.STR_MAPMARKER!!, sprites)
        }
        if (SpriteGroupLoader.headIconHintSprites == null) {
            SpriteGroupLoader.headIconHintSprites = Js5SpriteLoader.loadPix32Sprites(empty, SpriteGroupLoader.STR_HEADICONS_HINT!!, sprites)
        }
        if (ScrollbarArchive.scrollbarSprites == null) {
            ScrollbarArchive.scrollbarSprites = Js5SpriteLoader.loadPix8Sprites(empty, SpriteGroupLoader.SCROLLBAR_SPRITE_NAME!!, sprites)
        }
        // The result is true only when all five holders are set.
        return MinimapCompass.compassSprites != null && MinimapRenderer.minimapImage != null && SpriteGroupLoader.mapMarkerSprites != null &&
            SpriteGroupLoader.headIconHintSprites != null && ScrollbarArchive.scrollbarSprites != null
    }

    /** Hands each archive's provider to the fields and setters that read it. */
    private fun handOut(js5: Array<Js5Provider>) {
        // Archive 2 is handed to several holders here and below, so all of them read the same
        // provider object.
        Js5MasterProvider.setJs5IndexGroup2(js5[1], js5[4], js5[0])
        Js5MasterProvider.setJs5Indices(js5[7], js5[2])
        Js5MasterProvider.setJs5AnimIndex(js5[0])
        LoginMessageLines.setJs5IndexGroup1(js5[5], HighDetailMode.highDetailMode, js5[12])
        Js5MasterProvider.js5Index = js5[2]
        Js5MasterProvider.js5NpcConfig = js5[2]
        Js5MasterProvider.js5Provider = js5[4]
        Js5MasterProvider.js5MapTerrainProvider = js5[5]
        Js5MasterProvider.js5MidiSongs = js5[6]
        Js5MasterProvider.js5MidiSoundbankIndex = js5[15]
        Js5Group5Index.js5Group5Index = js5[2]
        FloType.js5FloorIndex = js5[2]
        IncomingPacketDispatcher.js5InterfaceIndex = js5[3]
        MinimapRenderer.js5MediaProvider = js5[8]
    }

    private fun setStatus(text: JagString?, progress: Int) {
        LoginMessageLines.loginMessageLine2 = text
        PlayerAppearance.loadingProgress = progress
    }

    /** Draws the loading bar with its status text and percentage straight onto the canvas. */
    fun drawLoadingBar(status: JagString, font: Font?, progress: Int) {
        val canvas = GameShell.canvas ?: return
        var image = LocalPlayerClanRank.loadingBarImage
        // The image is made once at the shell size and reused on later calls.
        if (image == null) {
            image = BufferedImage(GameShell.WIDTH, GameShell.HEIGHT, BufferedImage.TYPE_INT_RGB)
            LocalPlayerClanRank.loadingBarImage = image
        }
        val g = image.graphics
        g.color = Color.BLACK
        g.fillRect(0, 0, GameShell.WIDTH, GameShell.HEIGHT)
        // The bar is centred on the 765x503 shell, with its top-left corner at (230, 233).
        val x = GameShell.WIDTH / 2 - 152
        val y = GameShell.HEIGHT / 2 - 18
        g.color = BAR_COLOUR
        g.drawRect(x, y, 303, 33)
        // Three pixels per percent, so 100 fills the 300-pixel interior; at 40, 120 pixels are
        // filled and the next fill blackens the remaining 180.
        g.fillRect(x + 2, y + 2, progress * 3, 30)
        g.color = Color.BLACK
        g.drawRect(x + 1, y + 1, 301, 31)
        g.fillRect(x + 2 + progress * 3, y + 2, 300 - progress * 3, 30)
        g.font = font ?: BAR_FONT
        g.color = Color.WHITE
        val text = status.toString()
        // The text is centred horizontally, with its baseline 22 pixels below the bar's top.
        g.drawString(text, (GameShell.WIDTH - g.fontMetrics.stringWidth(text)) / 2, y + 22)
        g.dispose()
        // The frame is drawn on the image first and then copied to the canvas in a single
        // drawImage.
        val canvasGraphics = canvas.graphics ?: return
        canvasGraphics.drawImage(image, 0, 0, null)
        canvasGraphics.dispose()
    }

    private val BAR_COLOUR = Color(140, 17, 17)

    private val BAR_FONT = Font(Font.SANS_SERIF, Font.BOLD, 13)

    fun destroy() {
        // With step back at 0, the next loadAssets call creates new providers.
        providers = null
        step = 0
    }
}
