/*
 * Starts the client from command-line arguments or applet parameters, then drives one shared state
 * machine: GameShell.gameState picks what each logic tick and each redraw does. mainloop advances
 * the cycle counter, polls cache networking, audio, keyboard, mouse and wheel input, and then runs
 * the handler for the current state. mainredraw draws the matching screen into the shared draw
 * area and copies either the whole area or only the flagged tab regions to the canvas.
 * loadApplication opens the cache files and attaches input listeners before the loop runs, while
 * releaseResources and unloadModules close those handles and clear the static state held in the
 * other singletons.
 */
package client.boot

import client.anim.AnimFrame
import client.anim.AnimFramesetCache
import client.anim.AnimationProvider
import client.audio.AudioDevice
import client.audio.AudioFilterCoefs
import client.audio.AudioMixer
import client.audio.MidiStatusLengths
import client.audio.MusicFadeState
import client.audio.MusicPlayback
import client.audio.MusicTrackState
import client.audio.SfxChannel
import client.audio.SoundEffectIds
import client.audio.SoundProvider
import client.audio.SoundVolumeOptions
import client.audio.ToneSynthesis
import client.audio.VorbisFloor1Decoder
import client.audio.VorbisSetup
import client.cache.BZip2
import client.cache.BufferedFile
import client.cache.Crc32State
import client.cache.Js5Group5Index
import client.cache.Js5IdleTimer
import client.cache.Js5MasterIndexFile
import client.cache.Js5MasterProvider
import client.cache.Js5NetSystem
import client.cache.MapProviderIndex
import client.camera.CameraPitchState
import client.camera.CameraTarget
import client.camera.CameraYawState
import client.chat.ChatEffectCommands
import client.chat.ChatHuffman
import client.chat.OverheadText
import client.chat.TextTagTokens
import client.config.Configuration
import client.config.EnumTypeCache
import client.cs.CS2Interpreter
import client.entity.EntityMovement
import client.font.FontMetrics
import client.font.FontProvider
import client.font.FontSmall
import client.friends.ClanMemberArray
import client.friends.ClanMemberRankScratch
import client.friends.ClanName
import client.friends.ClanOwnerName
import client.friends.FriendIgnoreStrings
import client.friends.LocalPlayerClanRank
import client.gfx.HighDetailMode
import client.gfx.Js5SpriteLoader
import client.gfx.LineDraw
import client.gfx.PixelRect
import client.gfx.ScrollbarArchive
import client.gfx.SpriteGroupLoader
import client.gfx.SpriteSetLoader
import client.gfx.TextureSwapBuffer
import client.i18n.Base37Alphabet
import client.i18n.Cp1252Decoder
import client.i18n.GermanLocalization
import client.i18n.JagStringConcat
import client.input.InputDragState
import client.input.JavaKeyboardProvider
import client.input.MouseInput
import client.input.MouseWheelProvider
import client.loc.LocShapeLayerLut
import client.loc.LocationModelCache
import client.login.LoginMessageLines
import client.login.LoginMessagePool
import client.login.LoginScreen
import client.login.TitleBackgroundSprite
import client.login.TitleScreenInit
import client.login.UnableToConnectText
import client.map.MinimapCompass
import client.map.MinimapLevel
import client.map.MinimapRenderer
import client.map.WorldMapUI
import client.menu.ActiveMenuVerb
import client.menu.MenuBuilder
import client.menu.MenuTargetArrow
import client.model.ModelFaceTables
import client.model.ModelTrigTables
import client.model.SoftwareModelCopy
import client.net.ConnectionErrorStrings
import client.net.FileStream
import client.net.GameStreamConnection
import client.net.IncomingPacketDispatcher
import client.net.LoginStreamConnection
import client.net.OutboundPacket
import client.net.WorldConnectionConfig
import client.npc.NpcModelLoader
import client.npc.NpcRepository
import client.obj.GroundItemState
import client.obj.ObjTypeCache
import client.player.LocalPlayer
import client.player.PlayerAppearance
import client.player.PlayerArray
import client.player.PlayerDesignDefaults
import client.proj.ProjectileState
import client.proj.SpotAnimEntityList
import client.proj.SpotAnimTypeCache
import client.scene.RouteWaypoints
import client.scene.SceneBaseZ
import client.scene.SceneCollisionMaps
import client.scene.SceneLoadState
import client.scene.SceneMapping
import client.scene.ScenePickFlags
import client.scene.SceneRenderData
import client.scene.SceneTileHeights
import client.scene.SceneTileHeights3D
import client.scene.TileRenderState
import client.scene.UnderlayBlend
import client.scene.WorldBaseCoord
import client.skill.SkillBaseLevels
import client.skill.SkillExperience
import client.ui.HoveredWidget
import client.ui.InterfaceAnimation
import client.ui.InterfaceArray
import client.ui.InterfaceLoader
import client.ui.WidgetSelection
import client.util.FrameTickLimit
import client.util.JagException
import client.util.QolState
import client.varp.VarpState
import client.world3d.Viewport
import client.world3d.ViewportDraw
import client.world3d.World3DHost
import client.worldlist.WorldButtonSprites
import client.worldlist.WorldListState
import client.worldlist.WorldlistUrlPath

import java.awt.Graphics
import java.io.IOException

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Main Client: login, game loop, asset loading, scene/player/world update.
 */
@OriginalClass("client!client")
class Client : GameShell() {

    /**
     * Runs one logic tick. The polls come first so the state handlers below run after this cycle's
     * cache, audio and input updates.
     */
    override fun mainloop() {
        // Counts every logic tick. It lives in the companion object, so all code reading
        // Client.gameCycle sees the same counter.
        gameCycle++
        pollJs5Connection()
        MenuBuilder.processDiskLoadQueue()
        MusicPlayback.updateMusicPlayback()
        InterfaceAnimation.pollAudioChannels()
        JavaKeyboardProvider.processKeyboard()
        MouseInput.pollMouseInput()

        // With no wheel provider, SceneLoadState.mouseWheelRotation keeps whatever value it last
        // had and no zoom is applied.
        val wheel = MouseWheelProvider.mouseWheelProvider

        if (wheel != null) {
            // The wheel rotation is stored in SceneLoadState.mouseWheelRotation. The zoom rotation is
            // applied only when it is nonzero.
            SceneLoadState.mouseWheelRotation = wheel.consumeWheelRotation()
            val zoom = wheel.consumeZoomRotation()
            if (zoom != 0) {
                QolState.applyWheel(zoom)
            }
        }

        // States 0 and 5 both call loadAssets and then clear input, so clicks made while assets
        // load do not carry into later states. States 5, 10 and 20 process login screen input, and
        // 20 also calls login().
        when (GameShell.gameState) {
            0 -> {
                GameAssetLoader.loadAssets()
                GameShell.resetInputState()
            }
            5 -> {
                LoginScreen.processLoginScreenInput(this)
                GameAssetLoader.loadAssets()
                GameShell.resetInputState()
            }
            10 -> LoginScreen.processLoginScreenInput(this)
            20 -> {
                LoginScreen.processLoginScreenInput(this)
                LoginScreen.login()
            }
            // State 25 loads the scene. The game loop for state 30 is dispatched by the second
            // when below, not here.
            25 -> SceneBaseZ.loadScene()
        }
        // gameState is read again here, so a handler above that moves the state to 30 or 40 gets
        // that state's work in the same tick. For example, a scene load in state 25 that ends in
        // 30 runs mainGameLoop at once.
        when (GameShell.gameState) {
            30 -> GameShell.mainGameLoop()
            40 -> LoginScreen.login()
        }
    }

    /**
     * Tears down static state in many singletons and releases rasterizer, model, animation and
     * audio scratch buffers. Each call resets its own holder. The frame reference is dropped
     * between them, so after this the static graphics and game state must be rebuilt before use.
     */
    override fun unloadModules() {
        FontProvider.destroy()
        LineDraw.destroy()
        MapProviderIndex.destroy()
        MouseInput.destroy()
        WorldMapUI.destroy()
        Js5NetSystem.destroy()
        SoundProvider.destroy()
        PlayerAppearance.destroy()
        OutboundPacket.destroy()
        Js5MasterIndexFile.destroy()
        MenuTargetArrow.destroy()
        ClanMemberArray.destroy()
        SpriteSetLoader.destroy()
        ScenePickFlags.destroy()
        SceneRenderData.destroy()
        SfxChannel.destroy()
        SceneTileHeights3D.destroy()
        SpotAnimEntityList.destroy()
        WorldButtonSprites.destroy()
        UnableToConnectText.destroy()
        AudioMixer.destroy()
        SoundVolumeOptions.destroy()
        LocationModelCache.destroy()
        SceneTileHeights.destroy()
        ClanMemberRankScratch.destroy()
        CameraYawState.destroy()
        GroundItemState.destroy()
        FrameTickLimit.destroy()
        Crc32State.destroy()
        ObjTypeCache.destroy()
        ActiveMenuVerb.destroy()
        MinimapCompass.destroy()
        OverheadText.destroy()
        SoftwareModelCopy.releaseRasterizerBuffers()
        ModelTrigTables.releaseNormalMergeBuffers()
        World3DHost.destroy()
        NpcModelLoader.destroy()
        HighDetailMode.destroy()
        CameraPitchState.destroy()
        GermanLocalization.freeLoginScreenResources()
        TileRenderState.destroy()
        SceneBaseZ.destroy()
        ViewportDraw.destroy()
        CS2Interpreter.destroy()
        ModelFaceTables.destroy()
        InterfaceAnimation.destroy()
        AnimationProvider.destroy()
        LoginStreamConnection.destroy()
        ConnectionErrorStrings.destroy()
        PlayerArray.destroy()
        AnimFramesetCache.destroy()
        VarpState.destroyVarChangeRing()
        MinimapRenderer.destroy()
        EntityMovement.destroy()
        RouteWaypoints.destroy()
        WidgetSelection.destroy()
        GameShell.frame = null
        LocalPlayerClanRank.destroy()
        SceneMapping.destroy()
        LocalPlayer.destroy()
        SceneCollisionMaps.releaseCollisionMaps()
        GameAssetLoader.destroy()
        SpotAnimTypeCache.destroy()
        ProjectileState.destroy()
        LocShapeLayerLut.destroy()
        PixelRect.releaseTarget()
        Viewport.destroyRasterizer()
        InputDragState.destroy()
        MidiStatusLengths.destroy()
        PlayerDesignDefaults.destroy()
        Cp1252Decoder.destroy()
        Js5Group5Index.destroy()
        CameraTarget.destroy()
        FontMetrics.destroy()
        GameStreamConnection.destroy()
        SoundEffectIds.destroy()
        MinimapLevel.destroy()
        FontSmall.destroy()
        LoginMessagePool.destroy()
        Js5SpriteLoader.destroy()
        MenuBuilder.destroy()
        TextTagTokens.destroy()
        TextureSwapBuffer.destroy()
        NpcRepository.destroy()
        InterfaceLoader.destroy()
        SceneLoadState.destroy()
        EnumTypeCache.destroy()
        FriendIgnoreStrings.freeLoginMessageStrings()
        MusicFadeState.clearStaticReferences()
        ScrollbarArchive.destroy()
        InterfaceArray.destroy()
        MusicTrackState.destroy()
        JagStringConcat.destroy()
        ClanName.destroy()
        ToneSynthesis.destroy()
        ChatEffectCommands.destroy()
        Js5IdleTimer.destroy()
        SkillExperience.destroy()
        UnderlayBlend.destroy()
        WorldConnectionConfig.destroy()
        TitleScreenInit.destroy()
        LoginScreen.destroy()
        Js5MasterProvider.destroy()
        WorldListState.destroy()
        ClanOwnerName.destroy()
        TitleBackgroundSprite.clearStaticReferences()
        ChatHuffman.destroy()
        HoveredWidget.destroy()
        AudioFilterCoefs.destroy()
        IncomingPacketDispatcher.destroy()
        AnimFrame.releaseTempTransformBuffers()
        SpriteGroupLoader.destroy()
        WorldlistUrlPath.destroy()
        BZip2.shutdown()
        SkillBaseLevels.destroy()
        WorldBaseCoord.destroy()
        VorbisSetup.resetVorbisSetup()
        VorbisFloor1Decoder.destroy()
        LoginMessageLines.destroy()
        Base37Alphabet.destroy()
    }

    /**
     * Draws one frame. It first builds the screen for the current gameState into
     * GameShell.drawArea, then copies that area, or only its changed tab regions, onto the canvas.
     */
    override fun mainredraw() {
        // loadMidiSong runs on every redraw. The music channel is flushed only when a song was
        // loaded, MIDI is marked as playing and a channel exists.
        val midiLoaded = MusicPlayback.loadMidiSong()
        val sfx = SfxChannel.musicChannel
        if (midiLoaded && MusicFadeState.midiPlaying && sfx != null) {
            sfx.flush()
        }

        // The keyboard, mouse and wheel listeners are taken off the old canvas before createCanvas
        // replaces it and are put back on the new one afterwards, so input keeps reaching the new
        // component.
        if (GameShell.java15PaintHack) {
            JavaKeyboardProvider.removeKeyListeners(GameShell.canvas!!)
            ClanName.removeMouseListeners(GameShell.canvas!!)
            MouseWheelProvider.mouseWheelProvider?.detachFromComponent(GameShell.canvas)
            createCanvas()
            JavaKeyboardProvider.addKeyboardListener(GameShell.canvas!!)
            ChatEffectCommands.addMouseListeners(GameShell.canvas!!)
            MouseWheelProvider.mouseWheelProvider?.attachToComponent(GameShell.canvas)
        }

        when (GameShell.gameState) {
            0 -> {
                val progress = PlayerAppearance.loadingProgress
                // State 0 draws the loading bar from the current status line and
                // PlayerAppearance.loadingProgress. The !! throws if the status line has not been
                // set yet.
                val status = LoginMessageLines.loginMessageLine2!!
                GameAssetLoader.drawLoadingBar(status, null, progress)
            }
            // States 5, 10 and 20 draw the same login screen. They require the bold and plain 12
            // fonts to be loaded, and the !! throws otherwise.
            5 -> LoginScreen.drawLoginScreen(FontProvider.fontBold!!, FontProvider.fontPlain12!!)
            10 -> LoginScreen.drawLoginScreen(FontProvider.fontBold!!, FontProvider.fontPlain12!!)
            20 -> LoginScreen.drawLoginScreen(FontProvider.fontBold!!, FontProvider.fontPlain12!!)
            25 -> {
                // In state 25 the loading text gets a percentage only while sceneLoadState is 1 or
                // 2. Any other value shows the plain loading text.
                var progressText = GermanLocalization.loadingText
                if (SceneLoadState.sceneLoadState == 1) {
                    if (Js5MasterIndexFile.peakMissingMapGroups < SceneBaseZ.missingMapGroups) {
                        Js5MasterIndexFile.peakMissingMapGroups = SceneBaseZ.missingMapGroups
                    }
                    // Progress for scene load state 1 fills 0..50: peakMissingMapGroups is raised to
                    // the current missingMapGroups first, so it is never below the count and the
                    // result stays in 0..50. For example, peak 40 with 10 missing gives
                    // (30*50)/40 = 37. A peak of zero would divide by zero, so this relies on
                    // missingMapGroups being positive whenever state 1 is drawn.
                    val pct = ((Js5MasterIndexFile.peakMissingMapGroups - SceneBaseZ.missingMapGroups) * 50) / Js5MasterIndexFile.peakMissingMapGroups
                    progressText = JagStringConcat.concatStrings(
                        GermanLocalization.loadingText,
                        ChatEffectCommands.STR_BR_OPEN_PAREN,
                        World3DHost.intToString(pct),
                        GermanLocalization.STR_PERCENT_CLOSE_PAREN,
                    )
                } else if (SceneLoadState.sceneLoadState == 2) {
                    if (Js5MasterProvider.missingLocModels > SceneBaseZ.peakMissingLocModels) {
                        SceneBaseZ.peakMissingLocModels = Js5MasterProvider.missingLocModels
                    }
                    // State 2 covers the second half, 50..100: peakMissingLocModels is raised to at
                    // least missingLocModels, then the remaining fraction is scaled to 0..50 and
                    // offset by 50. For example, peak 20 with 5 missing gives (15*50)/20 + 50
                    // = 87.
                    val pct = ((SceneBaseZ.peakMissingLocModels - Js5MasterProvider.missingLocModels) * 50) / SceneBaseZ.peakMissingLocModels + 50
                    progressText = JagStringConcat.concatStrings(
                        GermanLocalization.loadingText,
                        ChatEffectCommands.STR_BR_OPEN_PAREN,
                        World3DHost.intToString(pct),
                        GermanLocalization.STR_PERCENT_CLOSE_PAREN,
                    )
                } else {
                    progressText = GermanLocalization.loadingText
                }
                LoginScreen.drawLoadingMessage(progressText, false)
            }
            // State 30 renders through the top-level interface processing. Its output is copied to
            // the canvas by the block below.
            30 -> MenuBuilder.processTopLevelInterface()
            40 -> {
                // State 40 shows the connection-lost line and the reconnecting line joined by a
                // line-break tag.
                val msg = JagStringConcat.concatStrings(
                    GermanLocalization.STR_CONNECTION_LOST,
                    ChatEffectCommands.STR_BR_TAG,
                    GermanLocalization.reconnectingText,
                )
                LoginScreen.drawLoadingMessage(msg, false)
            }
        }

        var tab = 0
        var g: Graphics? = null
        // A partial copy is used only in state 30, with rectDebug at 0 and no repaint requested.
        // Any other state, or a pending repaint request, copies the whole draw area.
        val fullRedraw = GameShell.gameState != 30 || SpriteGroupLoader.rectDebug != 0 || GameShell.repaintRequested
        if (!fullRedraw) {
            try {
                g = GameShell.canvas!!.graphics
                // Only tabs whose redrawTab flag is set are copied. Each uses its own width,
                // height and position entries, so all four arrays must hold at least
                // tabComponentCount entries.
                while (tab < LoginMessagePool.tabComponentCount) {
                    if (WorldListState.redrawTab!![tab]) {
                        GameShell.drawArea!!.drawSubRegion(
                            g,
                            InterfaceLoader.tabWidgetWidths!![tab],
                            InterfaceAnimation.tabWidgetHeights!![tab],
                            InterfaceLoader.widgetX!![tab],
                            Js5MasterProvider.widgetY!![tab],
                        )
                        // A flag is cleared only after its region is drawn. If an exception stops
                        // the loop, the later tabs keep their flags and are tried again on the
                        // next redraw.
                        WorldListState.redrawTab!![tab] = false
                    }
                    tab++
                }
            } catch (_: Exception) {
                // If getting the graphics or drawing fails, the canvas is asked to repaint
                // instead.
                GameShell.canvas!!.repaint()
            }
        } else if (GameShell.gameState > 0) {
            try {
                g = GameShell.canvas!!.graphics
                // State 0 never reaches this full copy because it requires gameState above 0. Here
                // the whole area is drawn, repaintRequested is cleared and every tab flag is
                // reset, since the full copy already covers them.
                GameShell.drawArea!!.drawTo(g)
                GameShell.repaintRequested = false
                for (i in 0 until LoginMessagePool.tabComponentCount) {
                    WorldListState.redrawTab!![i] = false
                }
            } catch (_: Exception) {
                GameShell.canvas!!.repaint()
            }
        }
    }

    /**
     * Stops input, network and audio users before the cache files are closed. Each holder is
     * checked for null, so this works when only part of loadApplication completed.
     */
    override fun releaseResources() {
        // The tracking object is marked not running before the reference is dropped, so code still
        // holding it can see that it should stop.
        MouseInput.mouseTracking?.let { it.running = false }
        MouseInput.mouseTracking = null

        // The game stream is closed and its static reference cleared, so later null checks treat
        // the connection as gone.
        if (GameStreamConnection.gameStream != null) {
            GameStreamConnection.gameStream!!.close()
            GameStreamConnection.gameStream = null
        }
        Js5NetSystem.destroyKeyboard()
        MouseInput.releaseJavaMouseProvider()
        MouseWheelProvider.mouseWheelProvider = null

        // The music and effect channels are each shut down only if they were created.
        val sfx = SfxChannel.musicChannel
        if (sfx != null) {
            sfx.shutdown()
        }
        val audio = AudioMixer.audioChannel
        if (audio != null) {
            audio.shutdown()
        }

        GameStreamConnection.closeSocket()
        AudioDevice.stopJs5ProviderThread()
        // All file closes share one try in a fixed order: the data file, then the index files,
        // then the master index, then the settings file. An IOException from one ends the block,
        // and the files after it are not closed here.
        try {
            if (Js5MasterProvider.js5CacheFile != null) {
                Js5MasterProvider.js5CacheFile!!.close()
            }
            if (SceneBaseZ.cacheFiles != null) {
                // Entries of cacheFiles that were never opened are null and are skipped.
                var idx = 0
                val cnt = SceneBaseZ.cacheFiles!!.size
                while (idx < cnt) {
                    if (SceneBaseZ.cacheFiles!![idx] != null) {
                        SceneBaseZ.cacheFiles!![idx]!!.close()
                    }
                    idx++
                }
            }
            if (Js5MasterIndexFile.js5MasterIndexBufferedFile != null) {
                Js5MasterIndexFile.js5MasterIndexBufferedFile!!.close()
            }
            if (LoginMessagePool.clientSettingsFile != null) {
                LoginMessagePool.clientSettingsFile!!.close()
            }
        } catch (_: IOException) {
        }
    }

    /**
     * Sets the world ports and the body colour tables, attaches the input listeners to the canvas
     * and opens the cache files. It runs after init or main has set worldType, worldId and
     * clientGameMode.
     */
    override fun loadApplication() {
        // worldType 0 uses a fixed port. Any other type adds worldId to a base, so world 5 gets
        // 50005 here and 40005 below.
        WorldConnectionConfig.worldPortOverride = if (WorldConnectionConfig.worldType == 0) 443 else 50000 + WorldConnectionConfig.worldId
        // clientGameMode picks which colour and swatch tables PlayerAppearance and
        // PlayerDesignDefaults use. The four assignments must come from the same branch.
        if (HighDetailMode.clientGameMode == 1) {
            PlayerAppearance.bodyPartColorSwatches = LoginScreen.playerDesignBodyColors
            PlayerAppearance.bodyColorSwatches = PlayerDesignDefaults.designClothColors
            PlayerDesignDefaults.bodyPartBaseColors = PlayerDesignDefaults.defaultEquipColors
            PlayerAppearance.bodyColors = PlayerDesignDefaults.playerDesignDefaultColors
        } else {
            PlayerAppearance.bodyPartColorSwatches = Js5MasterIndexFile.bodyColorSwatches
            PlayerDesignDefaults.bodyPartBaseColors = PlayerDesignDefaults.defaultBodyColors
            PlayerAppearance.bodyColorSwatches = LocShapeLayerLut.defaultBodyColorSwatches
            PlayerAppearance.bodyColors = PlayerDesignDefaults.defaultSkinColors
        }
        WorldConnectionConfig.worldPortAlt = if (WorldConnectionConfig.worldType == 0) 43594 else 40000 + WorldConnectionConfig.worldId
        // worldPort starts equal to worldPortAlt, and worldPortOverride keeps its own value.
        WorldConnectionConfig.worldPort = WorldConnectionConfig.worldPortAlt
        JavaKeyboardProvider.initKeyMappings()
        JavaKeyboardProvider.addKeyboardListener(GameShell.canvas!!)
        ChatEffectCommands.addMouseListeners(GameShell.canvas!!)
        // The wheel provider is created and attached only after the keyboard and mouse listeners,
        // so mainloop can poll all three once the loop begins.
        MouseWheelProvider.mouseWheelProvider = MouseWheelProvider.createMouseWheelProvider()
        MouseWheelProvider.mouseWheelProvider?.attachToComponent(GameShell.canvas)
        run {
            GameShell.previousCycleTime = 3
            try {
                val signlink = GameShell.signLinkInstance!!
                // Cache files are opened only when the platform layer provided a data file.
                // Without one, every cache handle stays null and later null checks skip them.
                if (signlink.cacheDatFile != null) {
                    Js5MasterProvider.js5CacheFile = BufferedFile(signlink.cacheDatFile!!, 5200, 0)
                    // Opens index files 0 through 15. cacheFiles must already be allocated with at
                    // least 16 slots, and cacheIdxFiles must hold a non-null file at each of those
                    // indices.
                    for (i in 0..15) {
                        SceneBaseZ.cacheFiles!![i] = BufferedFile(signlink.cacheIdxFiles!![i]!!, 6000, 0)
                    }
                    Js5MasterIndexFile.js5MasterIndexBufferedFile = BufferedFile(signlink.cacheIdx255!!, 6000, 0)
                    // The master index stream reads through both the shared data file and the
                    // index 255 file. It is created after both wrappers exist.
                    Js5NetSystem.js5MasterIndexFileStream = FileStream(255, Js5MasterProvider.js5CacheFile, Js5MasterIndexFile.js5MasterIndexBufferedFile, 500000)
                    LoginMessagePool.clientSettingsFile = BufferedFile(signlink.randomDatFile!!, 24, 0)
                    // Once wrapped, the raw handles are dropped from the platform layer, so the
                    // BufferedFile wrappers are their only holders and releaseResources closes
                    // them.
                    signlink.cacheIdx255 = null
                    signlink.cacheDatFile = null
                    signlink.cacheIdxFiles = null
                    signlink.randomDatFile = null
                }
            } catch (_: IOException) {
                // A failed open resets these shared handles to null, so the client carries on
                // without them instead of using a half-opened set.
                Js5MasterProvider.js5CacheFile = null
                Js5NetSystem.js5MasterIndexFileStream = null
                Js5MasterIndexFile.js5MasterIndexBufferedFile = null
                LoginMessagePool.clientSettingsFile = null
            }
            // Any worldType other than 0 turns on the FPS overlay.
            if (WorldConnectionConfig.worldType != 0) {
                GameShell.fpsOverlay = true
            }
        }
    }

    /**
     * Applet entry. It does nothing unless isAuthorizedHost passes. It reads the same settings
     * that main takes from the command line and then starts the applet with the mode offset by 32,
     * so modewhat 2 gives 34.
     */
    override fun init() {
        if (!isAuthorizedHost()) return
        run {
            // worldid, modewhat and modewhere are required. A missing one makes !! throw, and a
            // non-numeric one makes toInt throw.
            WorldConnectionConfig.worldId = getParameter("worldid")!!.toInt()
            GameShell.clientMode = getParameter("modewhat")!!.toInt()
            WorldConnectionConfig.worldType = getParameter("modewhere")!!.toInt()
            val lowmem = getParameter("lowmem")
            // Only the exact string "1" counts as set. A missing lowmem parameter takes the
            // resetScrollFlags branch, as any other value does.
            if (lowmem != null && lowmem == "1") {
                SceneLoadState.resetSceneFlags()
            } else {
                LoginMessagePool.resetScrollFlags()
            }
            val members = getParameter("members")
            if (members != null && members == "1") {
                ObjTypeCache.membersWorld = true
            } else {
                ObjTypeCache.membersWorld = false
            }
            val lang = getParameter("lang")
            // Unlike main's english option, a missing or non-"1" lang leaves playerRights and
            // languageSuffix as they were.
            if (lang != null && lang == "1") {
                GermanLocalization.initGermanStringTable()
                LocalPlayer.playerRights = 1
                InputDragState.languageSuffix = GermanLocalization.STR_LANG_DE
            }
            val game = getParameter("game")
            if (game != null && game == "1") {
                HighDetailMode.clientGameMode = 1
            } else {
                HighDetailMode.clientGameMode = 0
            }
            // js and plug are optional. If either is missing or not numeric, the exception is
            // swallowed, and plug is left unset when js already failed.
            try {
                GameShell.jsAppletParam = getParameter("js")!!.toInt()
                GameShell.affId = getParameter("plug")!!.toInt()
            } catch (_: Exception) {
            }
            // The server host is taken from the applet's code base, while main uses the configured
            // address instead.
            WorldConnectionConfig.serverHost = this.codeBase!!.host
            runApplet(GameShell.clientMode + 32)
        }
    }

    /**
     * Runs every tick except in state 1000. When processJs5Net returns false, the handshake is
     * restarted with this client.
     */
    private fun pollJs5Connection() {
        if (GameShell.gameState != 1000) {
            if (!Js5NetSystem.processJs5Net()) {
                Js5NetSystem.runJs5Handshake(this)
            }
        }
    }

    companion object {
        @OriginalMember(owner = "client!ua", name = "e", descriptor = "I")
        var gameCycle: Int = 0

        /**
         * Command-line entry. It expects exactly seven arguments: world id, world type, client
         * mode, memory mode, members flag, language and game mode. Any unrecognised value calls
         * showUsageAndExit.
         */
        @OriginalMember(owner = "client!client", name = "main", descriptor = "([Ljava/lang/String;)V")
        @JvmStatic
        fun main(@OriginalArg(0) args: Array<String>) {
            try {
                // The configuration is read first, because SERVER_ADDRESS is used below as the
                // server host.
                Configuration.read()
                // This count check runs before args[0] is parsed. A bad world id throws
                // NumberFormatException, which the catch below reports.
                if (args.size != 7) {
                    GameShell.showUsageAndExit()
                }
                WorldConnectionConfig.worldId = args[0].toInt()
                // live, office and local map to worldType 0, 1 and 2. loadApplication later
                // derives the ports from that value.
                if (args[1] == "live") {
                    WorldConnectionConfig.worldType = 0
                } else if (args[1] == "office") {
                    WorldConnectionConfig.worldType = 1
                } else if (args[1] == "local") {
                    WorldConnectionConfig.worldType = 2
                } else {
                    GameShell.showUsageAndExit()
                }
                if (args[2] == "live") {
                    GameShell.clientMode = 0
                } else if (args[2] == "rc") {
                    GameShell.clientMode = 1
                } else if (args[2] == "wip") {
                    GameShell.clientMode = 2
                } else {
                    GameShell.showUsageAndExit()
                }
                // lowmem and highmem call the same reset functions that init picks through the
                // lowmem parameter.
                if (args[3] == "lowmem") {
                    SceneLoadState.resetSceneFlags()
                } else if (args[3] == "highmem") {
                    LoginMessagePool.resetScrollFlags()
                } else {
                    GameShell.showUsageAndExit()
                }
                if (args[4] == "free") {
                    ObjTypeCache.membersWorld = false
                } else if (args[4] == "members") {
                    ObjTypeCache.membersWorld = true
                } else {
                    GameShell.showUsageAndExit()
                }
                // english sets playerRights to 0. german also loads the German string table and
                // sets the language suffix, as init does for lang "1".
                if (args[5] == "english") {
                    LocalPlayer.playerRights = 0
                } else if (args[5] == "german") {
                    GermanLocalization.initGermanStringTable()
                    LocalPlayer.playerRights = 1
                    InputDragState.languageSuffix = GermanLocalization.STR_LANG_DE
                } else {
                    GameShell.showUsageAndExit()
                }
                if (args[6] == "game0") {
                    HighDetailMode.clientGameMode = 0
                } else if (args[6] == "game1") {
                    HighDetailMode.clientGameMode = 1
                } else {
                    GameShell.showUsageAndExit()
                }
                WorldConnectionConfig.serverHost = Configuration.SERVER_ADDRESS
                // Unlike init, main starts through initApplication with the same mode offset, so
                // clientMode 1 gives 33. Any exception during setup is passed to
                // JagException.report with no context string.
                Client().initApplication("runescape", GameShell.clientMode + 32)
            } catch (jEx: Exception) {
                JagException.report(jEx, null)
            }
        }
    }
}
