/*
 * Runs the title screen and the login handshake as state machines that advance one step per tick
 * over shared static state. processLoginScreenInput turns clicks and keys into edits of the
 * username and password buffers, and startLogin switches the game to state 20. login is then
 * called every tick and moves WorldConnectionConfig.loginState from opening the socket, through
 * the key exchange, to the server's response. The exchange ends in enterGame (state 30), a retry,
 * or a message with a return to state 10. drawLoginScreen paints from the same buffers, focus
 * index and message lines. The sprite-group decoder and the interface hook runner at the end stand
 * apart from the login flow.
 */
package client.login

import client.boot.GameShell
import client.cs.CS2Interpreter
import client.font.FontMetrics
import client.font.FontProvider
import client.font.SoftwareFont
import client.friends.ClanName
import client.gfx.Js5SpriteLoader
import client.gfx.Pix8
import client.gfx.PixelRect
import client.gfx.SpriteGroupLoader
import client.gfx.SpriteSetLoader
import client.cache.Js5MasterIndexFile
import client.i18n.GermanLocalization
import client.i18n.JagString
import client.input.JavaKeyboardProvider
import client.input.MouseInput
import client.map.MinimapLevel
import client.map.MinimapRenderer
import client.net.ClientStream
import client.net.GameStreamConnection
import client.net.LoginStreamConnection
import client.net.Packet
import client.net.PrivilegedRequest
import client.net.WorldConnectionConfig
import client.obj.ClientInvCache
import client.obj.GroundItemState
import client.obj.ObjTypeCache
import client.player.LocalPlayer
import client.scene.SceneRenderData
import client.ui.HookRequest
import client.ui.IfChildLookup
import client.ui.IfType
import client.ui.InterfaceArray
import client.worldlist.WorldListState
import client.worldlist.WorldlistUrlPath

import java.net.Socket

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The title screen (drawing and input), the login exchange of game states 20 and 40, the loading
 * message box, and the shared sprite-group decoder.
 *
 * Login exchange, over a socket to WorldConnectionConfig.serverHost:
 * 1. client sends u8 14;
 * 2. server answers u8 0 and i64 server key (any other first byte is a login response code);
 * 3. client sends u8 16 (new login) or 18 (reconnect), u16 length of the rest, then i32 revision
 *    468, u8 language (LocalPlayer.playerRights), i64 client key, i64 server key, i64 username
 *    (base 37), the password as a 0-terminated string, and the 24 bytes of random.dat;
 * 4. server answers u8 response code. Code 2 is followed by u8 rights, u8 login flag, u8
 *    reflection check, u16 local player index, u8 members and i32 last-login address; code 15
 *    (reconnect accepted) has no payload. Any other code ends the exchange with its message.
 */
public object LoginScreen {
    /** Game state; reads and writes GameShell.gameState. */
    public var gameState: Int
        get() = GameShell.gameState
        set(value) {
            GameShell.gameState = value
        }

    /** Y of the last mouse click (its x is MouseInput.clickX). */
    @JvmField
    public var clickY: Int = 0

    /** The world selector's flags, [0..7] free and [8..15] members. */
    @JvmField
    public var flagSprites: Array<Pix8?>? = null

    /**
     * Nothing here reads it; destroy drops the reference.
     */
    @JvmField
    public var titleFlameSprites: Array<Pix8?>? = null

    @JvmField
    public var playerDesignBodyColors: Array<ShortArray>? = null

    /**
     * Used by drawLoadingMessage when FontProvider.fontPlain12 is null, returned by getTitleFont
     * and cleared by destroy.
     */
    @JvmField
    public var titleFont: SoftwareFont? = null

    /** 0 welcome, 2 username and password. */
    @JvmField
    public var loginScreenId: Int = 0

    /** The address the server reported for the previous login. */
    @JvmField
    public var lastLoginAddress: Int = 0

    /**
     * Title box geometry in pixels. The box spans x 202..561 and y 171..370, so its centre column
     * is 202 + 360 / 2 = 382, which all buttons and text are centred on.
     */
    private const val BOX_X = 202
    private const val BOX_Y = 171
    private const val BOX_W = 360
    private const val BOX_H = 200
    private const val BUTTON_W = 147
    private const val BUTTON_H = 41
    /**
     * Input caps checked in handleKey; they are also the sizes of the fixed username and password
     * buffers.
     */
    private const val MAX_USERNAME = 12
    private const val MAX_PASSWORD = 20
    /**
     * Tick counts. A login step that waits more than 1500 ticks fails with -3. A reconnect waits
     * 100 ticks between attempts and gives up after 10 failures. The world list download may take
     * up to 1000 ticks.
     */
    private const val LOGIN_TIMEOUT_TICKS = 1500
    private const val RECONNECT_DELAY_TICKS = 100
    private const val RECONNECT_ATTEMPTS = 10
    private const val WORLD_LIST_TIMEOUT_TICKS = 1000

    /**
     * Fixed buffers whose first usernameLength / passwordLength bytes are the text. Backspace only
     * shrinks the length, so stale bytes past it are ignored, never cleared.
     */
    private val username = ByteArray(MAX_USERNAME)
    private var usernameLength = 0
    private val password = ByteArray(MAX_PASSWORD)
    private var passwordLength = 0
    /**
     * Advanced once per processLoginScreenInput call and read only to blink the text cursor.
     */
    private var cursorTicks = 0
    /**
     * Ticks spent waiting for the world list; openWorldSelect resets it to 0.
     */
    private var worldListTicks = 0
    /**
     * The pending socket open from login state 0. It is consumed in state 1 and nulled on success,
     * failure, logout and destroy.
     */
    private var socketRequest: PrivilegedRequest? = null
    /**
     * The key read in state 3; sendLoginBlock echoes it back to the server.
     */
    private var serverKey = 0L
    /**
     * Scratch buffer for fixed-size reads; 16 bytes covers the 8-byte server key and the 10-byte
     * success payload.
     */
    private val inBuffer = Packet(16)

    // ---- title screen ----

    @JvmStatic
    public fun processLoginScreenInput(client: GameShell) {
        // Counts even while the world selector is open, so the cursor blink phase keeps running.
        cursorTicks++
        if (SceneRenderData.worldSelectOpen) {
            // The selector is already showing, so any pending download request is dropped and
            // input goes to the selector alone.
            WorldlistUrlPath.requested = false
            WorldListState.handleWorldSelect(client)
            return
        }
        // While the world list downloads, clicks and keys on the title box are ignored and the
        // queued key presses stay in the provider until a later call.
        if (WorldlistUrlPath.requested) {
            pollWorldList()
            return
        }
        if (gameState != 10) {
            // Loading (5) or logging in (20): input waits.
            while (JavaKeyboardProvider.nextKeyPress()) {
            }
            // The queue was drained above, so keys typed during loading or login are thrown away
            // rather than applied once state 10 returns.
            return
        }
        // The click is handled before the key loop, so a click that opens the username screen in
        // the same tick also lets that tick's keys reach handleKey.
        if (InterfaceArray.mouseClickType == 1) {
            handleClick(MouseInput.clickX, clickY)
        }
        while (JavaKeyboardProvider.nextKeyPress()) {
            // On the welcome screen (id 0) key presses are still drained but do nothing.
            if (loginScreenId == 2) {
                handleKey(JavaKeyboardProvider.keyCode, JavaKeyboardProvider.keyChar)
            }
        }
    }

    /**
     * Hit-tests the fixed title box layout. On welcome the two buttons sit at (302, 301) and (462,
     * 301). On the credentials screen they sit 25 px lower, at y 326, and the username and
     * password rows are the full box width at y 246..265 and 266..285.
     */
    private fun handleClick(x: Int, y: Int) {
        val buttonY = BOX_Y + 130
        val leftX = BOX_X + BOX_W / 2 - 80
        val rightX = BOX_X + BOX_W / 2 + 80
        if (loginScreenId == 0) {
            // Left button on the welcome screen goes to the credentials screen with focus on the
            // username and any old message cleared.
            if (inButton(x, y, leftX, buttonY)) {
                loginScreenId = 2
                WorldConnectionConfig.keyFocusIndex = 0
                clearMessage()
            } else if (inButton(x, y, rightX, buttonY)) {
                openWorldSelect()
            }
            return
        }
        // Login and Cancel are tested before the text rows. Their hit boxes (y 306..345) do not
        // overlap the rows, so order only matters in sharing this else-if chain.
        if (inButton(x, y, leftX, buttonY + 25)) {
            startLogin()
        } else if (inButton(x, y, rightX, buttonY + 25)) {
            loginScreenId = 0
            clearMessage()
        } else if (x >= BOX_X && x < BOX_X + BOX_W && y >= BOX_Y + 75 && y < BOX_Y + 95) {
            WorldConnectionConfig.keyFocusIndex = 0
        } else if (x >= BOX_X && x < BOX_X + BOX_W && y >= BOX_Y + 95 && y < BOX_Y + 115) {
            WorldConnectionConfig.keyFocusIndex = 1
        }
    }

    /**
     * Half extents use integer division: 147 / 2 = 73 and 41 / 2 = 20, so a button around (302,
     * 301) hits for x 229..374 and y 281..320.
     */
    private fun inButton(x: Int, y: Int, centerX: Int, centerY: Int): Boolean =
        x >= centerX - BUTTON_W / 2 && x < centerX + BUTTON_W / 2 && y >= centerY - BUTTON_H / 2 && y < centerY + BUTTON_H / 2

    /** A character a player name may hold: a space, an underscore, a digit or an ASCII letter. */
    fun isNameChar(ch: Int): Boolean = ch == ' '.code || ch == '_'.code || ch in '0'.code..'9'.code || InterfaceArray.isAlpha(ch)

    /**
     * Edits whichever field WorldConnectionConfig.keyFocusIndex selects: 0 is the username and 1
     * is the password.
     */
    private fun handleKey(code: Int, ch: Int) {
        val focus = WorldConnectionConfig.keyFocusIndex
        when (code) {
            // 1 - focus flips between the two fields, 0 to 1 and 1 to 0.
            JavaKeyboardProvider.KEY_TAB -> WorldConnectionConfig.keyFocusIndex = 1 - focus
            // Enter on the username moves on to the password; Enter on the password submits.
            JavaKeyboardProvider.KEY_ENTER -> if (focus == 0) WorldConnectionConfig.keyFocusIndex = 1 else startLogin()
            JavaKeyboardProvider.KEY_BACKSPACE -> {
                if (focus == 0 && usernameLength > 0) {
                    usernameLength--
                } else if (focus == 1 && passwordLength > 0) {
                    passwordLength--
                }
            }
            else -> {
                // A key with no character, such as an arrow key, produces 0 and is ignored.
                if (ch == 0) {
                    return
                }
                if (focus == 0) {
                    // Username characters must pass isNameChar, so a typed '-' is dropped, and
                    // input stops silently at 12.
                    if (isNameChar(ch) && usernameLength < MAX_USERNAME) {
                        username[usernameLength++] = ch.toByte()
                    }
                } else if (ch in 32..126 && passwordLength < MAX_PASSWORD) {
                    password[passwordLength++] = ch.toByte()
                }
            }
        }
    }

    /**
     * Refuses to open while the media archive or title assets are missing. The first poll runs at
     * once, so a list that is already cached can open the selector in the same tick.
     */
    private fun openWorldSelect() {
        // The selector draws from the sprites archive and restores the title sprites on close.
        if (MinimapRenderer.js5MediaProvider == null || !TitleScreenInit.titleAssetsLoaded) {
            return
        }
        WorldlistUrlPath.requested = true
        worldListTicks = 0
        pollWorldList()
    }

    /** Polls the world list download; the selector opens once WorldListState has the list. */
    private fun pollWorldList() {
        // Tells apart "download in progress" from "not started". If a list existed before this
        // call and loadWorldList left it null, the download failed.
        val polling = WorldListState.worldList != null
        WorldListState.loadWorldList()
        // The selector opened, so polling stops and processLoginScreenInput routes input to
        // WorldListState from the next tick.
        if (SceneRenderData.worldSelectOpen) {
            WorldlistUrlPath.requested = false
        } else if ((polling && WorldListState.worldList == null) || ++worldListTicks > WORLD_LIST_TIMEOUT_TICKS) {
            // The download failed (loadWorldList dropped it) or took too long.
            WorldlistUrlPath.requested = false
            // Clearing the list lets the next openWorldSelect start a fresh download.
            WorldListState.worldList = null
            setMessage(UnableToConnectText.STR_UNABLE_TO_CONNECT, null, null)
        }
    }

    /**
     * Checks both fields before connecting. An empty field gets a prompt and the focus, and the
     * game state is left at 10.
     */
    private fun startLogin() {
        if (usernameLength == 0) {
            setMessage(LoginMessageLines.usernamePrompt, null, null)
            WorldConnectionConfig.keyFocusIndex = 0
            return
        }
        if (passwordLength == 0) {
            setMessage(LoginMessageLines.enterPasswordAlias, null, null)
            WorldConnectionConfig.keyFocusIndex = 1
            return
        }
        // Resets the handshake to state 0 and the retry count to 0 so the first attempt uses
        // WorldConnectionConfig.worldPort. login then runs from the next tick.
        setMessage(UnableToConnectText.STR_CONNECTING, null, null)
        WorldConnectionConfig.loginState = 0
        WorldConnectionConfig.loginRetryCount = 0
        gameState = 20
    }

    /**
     * Draws either the world selector or the title box for the current loginScreenId. In state 20
     * only the status message is shown.
     */
    @JvmStatic
    public fun drawLoginScreen(bold: SoftwareFont, plain: SoftwareFont) {
        if (SceneRenderData.worldSelectOpen) {
            WorldListState.drawWorldSelector(bold, plain)
            return
        }
        GameShell.drawArea?.bind()
        // With no pixel buffer bound there is nothing to draw into.
        if (PixelRect.pixels == null) {
            return
        }
        // Called every frame; which sprites load here is up to TitleScreenInit.
        TitleScreenInit.loadTitleAssets(MinimapRenderer.js5MediaProvider)
        val left = TitleBackgroundSprite.titleLeftHalfSprite
        val right = client.gfx.ScrollbarArchive.titleRightHalfSprite
        // The background is drawn only when both halves exist, otherwise the screen is filled
        // black.
        if (left != null && right != null) {
            left.drawOpaque(0, 0)
            right.drawOpaque(TitleScreenInit.LEFT_HALF_WIDTH, 0)
        } else {
            PixelRect.fillRect(0, 0, PixelRect.targetWidth, PixelRect.targetHeight, 0)
        }
        val logo = TitleScreenInit.titleLogoSprite
        if (logo != null) {
            logo.draw(TitleScreenInit.LEFT_HALF_WIDTH - logo.width / 2, 18)
        }

        val box = TitleScreenInit.titleBoxSprite
        // A missing or zero-width box sprite falls back to a black box at alpha 192 with a grey
        // border of the same size.
        if (box != null && box.width > 0) {
            box.draw(BOX_X, BOX_Y)
        } else {
            PixelRect.fillRectAlpha(BOX_X, BOX_Y, BOX_W, BOX_H, 0, 192)
            PixelRect.drawRect(BOX_X, BOX_Y, BOX_W, BOX_H, 0x7F7F7F)
        }

        val centerX = BOX_X + BOX_W / 2
        val buttonY = BOX_Y + 130
        // While logging in, the buttons and fields are hidden so the connecting or response
        // message is all that shows.
        if (gameState == 20) {
            drawMessage(bold, centerX, BOX_Y + 80)
            return
        }
        if (loginScreenId == 0) {
            if (hasMessage()) {
                drawMessage(bold, centerX, BOX_Y + 60)
            } else {
                bold.drawStringCenter(LoginMessageLines.STR_WELCOME, centerX, BOX_Y + 80, 0xFFFF00, 0)
            }
            drawButton(bold, UnableToConnectText.STR_EXISTING_USER, centerX - 80, buttonY)
            drawButton(bold, GermanLocalization.STR_SELECT_WORLD_2, centerX + 80, buttonY)
            return
        }

        if (hasMessage()) {
            drawMessage(bold, centerX, BOX_Y + 30)
        } else {
            bold.drawStringCenter(LoginMessageLines.STR_ENTER_CREDENTIALS, centerX, BOX_Y + 45, 0xFFFF00, 0)
        }
        // cursorTicks % 40 < 20 shows the cursor for 20 ticks and hides it for 20. For example,
        // tick 45 gives 5, so the cursor shows.
        val blink = cursorTicks % 40 < 20
        val focus = WorldConnectionConfig.keyFocusIndex
        // Each line is built in a fresh JagString because appendBytes changes its target in place.
        val name = JagString.literal("")
        appendBytes(name, UnableToConnectText.STR_USERNAME)
        appendBytes(name, username, usernameLength)
        if (focus == 0 && blink) {
            appendBytes(name, UnableToConnectText.STR_CURSOR)
        }
        bold.drawStringCenter(name, centerX, BOX_Y + 90, 0xFFFFFF, 0)
        val pass = JagString.literal("")
        appendBytes(pass, LoginMessageLines.passwordPrompt)
        // The password is drawn as one star per byte, never as its characters.
        for (i in 0 until passwordLength) {
            appendBytes(pass, UnableToConnectText.STR_STAR)
        }
        if (focus == 1 && blink) {
            appendBytes(pass, UnableToConnectText.STR_CURSOR)
        }
        bold.drawStringCenter(pass, centerX, BOX_Y + 105, 0xFFFFFF, 0)
        drawButton(bold, LoginMessageLines.loginButtonText, centerX - 80, buttonY + 25)
        drawButton(bold, SpriteGroupLoader.cancelButtonText, centerX + 80, buttonY + 25)
    }

    /**
     * Centres the button sprite on the larger of its inner and outer sizes. Without a sprite it
     * draws a 147x41 brown box; the label baseline sits 5 px below the centre.
     */
    private fun drawButton(font: SoftwareFont, label: JagString?, centerX: Int, centerY: Int) {
        val sprite = TitleScreenInit.titleButtonSprite
        if (sprite != null && sprite.width > 0) {
            sprite.draw(centerX - sprite.innerWidth.coerceAtLeast(sprite.width) / 2, centerY - sprite.innerHeight.coerceAtLeast(sprite.height) / 2)
        } else {
            PixelRect.fillRect(centerX - BUTTON_W / 2, centerY - BUTTON_H / 2, BUTTON_W, BUTTON_H, 0x3E3529)
            PixelRect.drawRect(centerX - BUTTON_W / 2, centerY - BUTTON_H / 2, BUTTON_W, BUTTON_H, 0x7F7F7F)
        }
        font.drawStringCenter(label, centerX, centerY + 5, 0xFFFFFF, 0)
    }

    /**
     * Only the first line counts, so a message whose first line is empty draws as no message.
     */
    private fun hasMessage(): Boolean {
        val line = LoginMessageLines.loginMessageLine1
        return line != null && line.length > 0
    }

    private fun drawMessage(font: SoftwareFont, centerX: Int, y: Int) {
        var lineY = y
        // Empty lines are skipped but still take their 15 px, so lines two and three keep their
        // places.
        for (line in arrayOf(LoginMessageLines.loginMessageLine1, LoginMessageLines.loginErrorLine2, LoginMessageLines.loginMessageLine4)) {
            if (line != null && line.length > 0) {
                font.drawStringCenter(line, centerX, lineY, 0xFFFF00, 0)
            }
            lineY += 15
        }
    }

    /**
     * Passes the lines to setLoginMessage last line first, with each null turned into
     * LoginMessageLines.EMPTY_STRING.
     */
    private fun setMessage(line1: JagString?, line2: JagString?, line3: JagString?) {
        LoginMessageLines.setLoginMessage(line3 ?: LoginMessageLines.EMPTY_STRING, line2 ?: LoginMessageLines.EMPTY_STRING, line1 ?: LoginMessageLines.EMPTY_STRING)
    }

    private fun clearMessage() {
        setMessage(null, null, null)
    }

    /** Appends the bytes of [tail] to [s] in place. */
    private fun appendBytes(s: JagString, tail: JagString?) {
        // A null tail or one with null bytes leaves s unchanged.
        if (tail?.bytes != null) {
            appendBytes(s, tail.bytes!!, tail.length)
        }
    }

    /**
     * Allocates a new array for each append and copies the old bytes first. An append of 3 bytes
     * to a 9-byte string gives a 12-byte array with s.length set to 12.
     */
    private fun appendBytes(s: JagString, src: ByteArray, count: Int) {
        val out = ByteArray(s.length + count)
        if (s.bytes != null) {
            System.arraycopy(s.bytes!!, 0, out, 0, s.length)
        }
        System.arraycopy(src, 0, out, s.length, count)
        s.bytes = out
        s.length = out.size
    }

    /**
     * A box with [text] (lines split by `<br>`) in the middle of the game view. With [flush] the
     * frame is put on the canvas at once, since the caller is in the middle of a tick.
     */
    @JvmStatic
    public fun drawLoadingMessage(text: JagString?, flush: Boolean) {
        // fontPlain12 is preferred; titleFont is only used before it exists. With neither font, or
        // no text or pixels, no box is drawn but the flush still runs.
        val font = FontProvider.fontPlain12 ?: titleFont
        GameShell.drawArea?.bind()
        if (font != null && text != null && PixelRect.pixels != null) {
            val lines = font.getLineCount(text)
            val width = font.getStringWidth(text) + 8
            // Box size example: 2 lines with a 12 px line height give height 32. With centre y 170
            // the box starts at 170 - 16 = 154, and text starts 4 px in plus the ascent.
            val height = lines * font.lineHeight + 8
            val centerX = 257
            val top = 170 - height / 2
            PixelRect.fillRect(centerX - width / 2, top, width, height, 0)
            PixelRect.drawRect(centerX - width / 2, top, width, height, 0xFFFFFF)
            font.drawStringCenter(text, centerX, top + 4 + font.ascent, 0xFFFFFF, -1)
        }
        if (flush) {
            try {
                // Copies the frame straight onto the canvas. If that throws, for example because
                // there is no canvas or graphics, it asks for a repaint instead.
                GameShell.drawArea!!.drawTo(GameShell.canvas!!.graphics)
            } catch (_: Exception) {
                GameShell.canvas?.repaint()
            }
        }
    }

    // ---- login exchange ----

    /** One step of the login exchange; called each tick in states 20 and 40. */
    @JvmStatic
    public fun login() {
        // State 40 is a reconnect from inside the game. It changes the opcode (18), the wait
        // between attempts, the failure handling and what enterGame keeps.
        val reconnect = gameState == 40
        try {
            // Each case either returns while waiting or sets the next state. State 4 falls through
            // on code 2 into the state 5 block below in the same tick.
            when (WorldConnectionConfig.loginState) {
                0 -> {
                    // connectionFailed sets loginTimer to 100 on a reconnect, so this counts down
                    // 100 ticks before reopening.
                    if (reconnect && WorldConnectionConfig.loginTimer > 0) {
                        // Waiting before the next reconnect attempt.
                        WorldConnectionConfig.loginTimer--
                        return
                    }
                    // Any stream left from a failed attempt is closed before a new socket is
                    // requested.
                    closeStream(LoginStreamConnection.loginStream)
                    LoginStreamConnection.loginStream = null
                    // The port alternates by retry count: attempt 0 uses worldPort, attempt 1
                    // worldPortAlt, attempt 2 worldPort again, and so on.
                    val port = if (WorldConnectionConfig.loginRetryCount % 2 == 0) WorldConnectionConfig.worldPort else WorldConnectionConfig.worldPortAlt
                    socketRequest = GameShell.signLinkInstance!!.submitOpenSocketRequest(WorldConnectionConfig.serverHost, port)
                    WorldConnectionConfig.loginTimer = 0
                    WorldConnectionConfig.loginState = 1
                }
                1 -> {
                    val request = socketRequest!!
                    // Request status 2 means the open failed and 1 means the socket is ready; any
                    // other value is still pending and counts toward the timeout.
                    if (request.status == 2) {
                        connectionFailed(-1)
                        return
                    }
                    if (request.status != 1) {
                        timeoutCheck()
                        return
                    }
                    val stream = ClientStream(request.result as Socket?, GameShell.signLinkInstance!!)
                    LoginStreamConnection.loginStream = stream
                    socketRequest = null
                    // Opcode 14 goes out alone as the first byte of the exchange.
                    val packet = sendBuffer()
                    packet.writeByte(14)
                    stream.write(packet.buffer!!, packet.cursor)
                    WorldConnectionConfig.loginTimer = 0
                    WorldConnectionConfig.loginState = 2
                }
                2 -> {
                    val stream = LoginStreamConnection.loginStream!!
                    if (stream.available() < 1) {
                        timeoutCheck()
                        return
                    }
                    val status = stream.readByte()
                    // A nonzero first byte is already the final response code, for example a full
                    // world, and no key follows.
                    if (status != 0) {
                        handleResponse(status)
                        return
                    }
                    // The timer is not reset here, so the wait for the 8 key bytes keeps counting
                    // from the wait for the status byte.
                    WorldConnectionConfig.loginState = 3
                }
                3 -> {
                    val stream = LoginStreamConnection.loginStream!!
                    if (stream.available() < 8) {
                        timeoutCheck()
                        return
                    }
                    // The key is read into the start of the scratch buffer and parsed from cursor
                    // 0.
                    inBuffer.cursor = 0
                    stream.read(0, inBuffer.buffer!!, 8)
                    serverKey = inBuffer.readLong()
                    sendLoginBlock(stream, reconnect)
                    WorldConnectionConfig.loginTimer = 0
                    WorldConnectionConfig.loginState = 4
                }
                4 -> {
                    val stream = LoginStreamConnection.loginStream!!
                    if (stream.available() < 1) {
                        timeoutCheck()
                        return
                    }
                    val code = stream.readByte()
                    // Only code 2 leads to the 10-byte payload; codes such as 15 go to
                    // handleResponse, which decides what they mean.
                    if (code == 2) {
                        WorldConnectionConfig.loginState = 5
                    } else {
                        handleResponse(code)
                        return
                    }
                }
            }
            if (WorldConnectionConfig.loginState == 5) {
                val stream = LoginStreamConnection.loginStream!!
                // The whole payload must be buffered before any field is read, because the read
                // below takes exactly 10 bytes.
                if (stream.available() < 10) {
                    timeoutCheck()
                    return
                }
                inBuffer.cursor = 0
                stream.read(0, inBuffer.buffer!!, 10)
                WorldConnectionConfig.playerRights = inBuffer.readUnsignedByte()
                WorldConnectionConfig.loginFlag = inBuffer.readUnsignedByte()
                WorldConnectionConfig.reflectionCheckEnabled = inBuffer.readUnsignedByte() == 1
                // The payload adds up to 1 + 1 + 1 + 2 + 1 + 4 = 10 bytes, matching the read
                // above.
                LocalPlayer.localPlayerIndex = inBuffer.readUnsignedShort()
                val members = inBuffer.readUnsignedByte() == 1
                WorldConnectionConfig.membersWorld = members
                // The members flag is kept in two places, and both are updated together here.
                ObjTypeCache.membersWorld = members
                lastLoginAddress = inBuffer.readInt()
                enterGame()
            }
        } catch (_: java.io.IOException) {
            // Any I/O error in any state becomes failure -2 and goes through the same retry logic
            // as a failed open.
            connectionFailed(-2)
        }
    }

    /**
     * Reuses WorldConnectionConfig.js5HandshakePacket as the outgoing buffer, creating a 5000-byte
     * PacketBit the first time. Each caller gets it rewound to 0, which overwrites whatever was
     * there.
     */
    private fun sendBuffer(): Packet {
        var packet = WorldConnectionConfig.js5HandshakePacket
        if (packet == null) {
            packet = client.net.PacketBit(5000)
            WorldConnectionConfig.js5HandshakePacket = packet
        }
        packet.cursor = 0
        return packet
    }

    private fun sendLoginBlock(stream: ClientStream, reconnect: Boolean) {
        val name = JagString()
        // Copies only the typed bytes, so stale bytes past the length never reach nameToLong or
        // the packet.
        name.bytes = username.copyOf(usernameLength)
        name.length = usernameLength
        WorldConnectionConfig.usernameHash = name.nameToLong()
        val pass = JagString()
        pass.bytes = password.copyOf(passwordLength)
        pass.length = passwordLength
        // Each half is below 99,999,999, which fits in 27 bits. The low half therefore never
        // reaches bit 32, and the OR keeps the two halves apart.
        val clientKey = (Math.random() * 99999999.0).toLong() shl 32 or (Math.random() * 99999999.0).toLong()

        val packet = sendBuffer()
        packet.writeByte(if (reconnect) 18 else 16)
        // A placeholder for the u16 length, filled in once the block is written. start marks the
        // first byte it counts.
        packet.writeShort(0)
        val start = packet.cursor
        packet.writeInt(468)
        packet.writeByte(LocalPlayer.playerRights)
        packet.writeLong(clientKey)
        packet.writeLong(serverKey)
        packet.writeLong(WorldConnectionConfig.usernameHash)
        packet.writeString(pass)
        ObjTypeCache.writeRandomDat(packet)
        // Length example: 4 + 1 + 8 + 8 + 8 bytes of fixed fields, plus a 6-letter password with
        // its terminator (7), plus 24 from random.dat, gives 60. That is written big-endian into
        // the two placeholder bytes.
        val length = packet.cursor - start
        val buffer = packet.buffer!!
        buffer[start - 2] = (length shr 8).toByte()
        buffer[start - 1] = length.toByte()
        stream.write(buffer, packet.cursor)
    }

    /**
     * Counts one waiting tick. The counter is reset when states 0, 1 and 3 finish, so states 2 and
     * 3 share one 1500-tick budget, as do states 4 and 5.
     */
    private fun timeoutCheck() {
        if (++WorldConnectionConfig.loginTimer > LOGIN_TIMEOUT_TICKS) {
            connectionFailed(-3)
        }
    }

    /** Moves into the game with the login stream as the game stream. */
    private fun enterGame() {
        // The open socket carries on as the game connection; it is neither closed nor reopened.
        GameStreamConnection.gameStream = LoginStreamConnection.loginStream
        LoginStreamConnection.loginStream = null
        WorldConnectionConfig.loginState = 0
        WorldConnectionConfig.loginTimer = 0
        WorldConnectionConfig.loginRetryCount = 0
        SceneRenderData.worldSelectOpen = false
        clearMessage()
        // Checked before gameState is set to 30, so only a reconnect from state 40 keeps the
        // client's in-game state.
        if (gameState != 40) {
            // A new session (not a reconnect) keeps nothing of the last one: its inventories,
            // sub-interfaces and ground items go, and the first region packet builds the scene.
            ClientInvCache.initInvCache()
            IfChildLookup.componentPointerTable.clear()
            // Empties every tile slot of every level but keeps the arrays. Setting
            // localRegionCenterX to -1 means no region counts as loaded.
            GroundItemState.groundItems?.forEach { level -> level.forEach { it.fill(null) } }
            MinimapLevel.localRegionCenterX = -1
        }
        gameState = 30
    }

    /** A socket failure (-1 open failed, -2 I/O error, -3 timeout). */
    private fun connectionFailed(code: Int) {
        // Works the same for all three codes: drop the stream and request, go back to state 0, and
        // count the attempt.
        closeStream(LoginStreamConnection.loginStream)
        LoginStreamConnection.loginStream = null
        socketRequest = null
        WorldConnectionConfig.loginState = 0
        WorldConnectionConfig.loginRetryCount++
        if (gameState == 40) {
            // With 10 attempts the game gives up. logout runs first because it clears the message
            // lines, and showResponse then writes the final reason.
            if (WorldConnectionConfig.loginRetryCount >= RECONNECT_ATTEMPTS) {
                logout()
                showResponse(code)
            } else {
                WorldConnectionConfig.loginTimer = RECONNECT_DELAY_TICKS
            }
            return
        }
        // A second try goes to the other port before the failure is shown.
        if (WorldConnectionConfig.loginRetryCount < 2) {
            return
        }
        showResponse(code)
        gameState = 10
    }

    /** A response code other than success. */
    private fun handleResponse(code: Int) {
        // Code 15 means success only for a reconnect. In state 20 it falls through and shows the
        // default message.
        if (code == 15 && gameState == 40) {
            enterGame()
            return
        }
        closeStream(LoginStreamConnection.loginStream)
        LoginStreamConnection.loginStream = null
        WorldConnectionConfig.loginState = 0
        // A failed reconnect leaves the game entirely through logout, which also clears the
        // message. showResponse therefore has to come after it, or its text would be wiped.
        if (gameState == 40) {
            logout()
        } else {
            gameState = 10
        }
        showResponse(code)
    }

    /**
     * Prefers the pool's text when it is non-empty; otherwise the built-in fallback is used.
     */
    private fun pick(field: JagString?, fallback: JagString?): JagString? =
        if (field != null && field.length > 0) field else fallback

    /** Shows the message lines of a response code. */
    private fun showResponse(code: Int) {
        // Maps each code to up to three lines. Codes without a branch (0, 1, 2, 15 and anything
        // else) get the generic error line.
        val pool = LoginMessagePool
        val lines = LoginMessageLines
        val text = UnableToConnectText
        when (code) {
            3 -> setMessage(pick(pool.loginErr3Line1, text.STR_INVALID_CREDENTIALS), pool.loginErr3Line2, null)
            4 -> setMessage(lines.STR_ACCOUNT_DISABLED_EN, pool.loginErr4Line2, null)
            5 -> setMessage(lines.loginMessage1, pool.loginErr5Line2, pool.loginErr5Line3)
            6 -> setMessage(text.STR_GAME_UPDATED, pick(pool.loginErr6Line2, lines.loginMessage2), null)
            7 -> setMessage(pool.loginErr7Line1, pick(pool.loginErr7Line2, lines.STR_DIFFERENT_WORLD_2), null)
            8 -> setMessage(lines.loginServerOfflineText, pick(pool.loginErr8Line2, lines.STR_TRY_DIFFERENT_WORLD), null)
            9 -> setMessage(lines.loginLimitText, pick(pool.loginErr9Line2, text.STR_TOO_MANY_CONNECTIONS), null)
            10 -> setMessage(text.STR_UNABLE_TO_CONNECT, pool.loginErr10Line2, pool.loginErr10Line3)
            11 -> setMessage(pool.STR_PASSWORD_COMPROMISED, pick(pool.loginErr11Line2, text.STR_CHANGE_PASSWORD), null)
            12 -> setMessage(text.STR_MEMBERS_ACCOUNT, pick(pool.loginErr12Line2, lines.STR_SUBSCRIBE), null)
            13 -> setMessage(lines.loginMessage3, pick(pool.loginErr13Line2, lines.STR_TRY_DIFFERENT_WORLD_2), null)
            14 -> setMessage(lines.STR_SERVER_UPDATING, pick(pool.loginErr14Line2, text.STR_WAIT_1_MINUTE), null)
            16 -> setMessage(text.STR_TOO_MANY_LOGINS, pick(pool.loginErr16Line2, lines.STR_WAIT_5_MINUTES), null)
            17 -> setMessage(text.STR_MEMBERS_AREA, pick(pool.loginErr17Line2, lines.loginMessage4), null)
            18 -> setMessage(text.STR_ACCOUNT_LOCKED, pick(pool.loginErr18Line2, lines.LOGIN_RECOVER_ACCOUNT), null)
            20 -> setMessage(lines.loginServerMessage, pick(pool.loginErr20Line2, lines.STR_TRY_DIFFERENT_WORLD_3), null)
            21 -> setMessage(text.STR_LEFT_OTHER_WORLD, text.STR_TRY_AGAIN_SECONDS, null)
            22 -> setMessage(lines.malformedLoginMessage, pick(pool.loginErr22Line2, lines.STR_TRY_DIFFERENT_WORLD_4), null)
            23 -> setMessage(lines.LOGIN_NO_REPLY, pick(pool.loginErr23Line2, lines.STR_TRY_DIFFERENT_WORLD_5), null)
            24 -> setMessage(text.STR_PROFILE_ERROR, pick(pool.loginErr24Line2, text.STR_CONTACT_SUPPORT), null)
            25 -> setMessage(SpriteGroupLoader.loginErrorMessage, pick(pool.loginErr25Line2, lines.STR_TRY_DIFFERENT_WORLD_6), null)
            26 -> setMessage(lines.LOGIN_ADDRESS_BLOCKED, pick(pool.loginErr26Line2, text.STR_BROKE_RULES), null)
            27 -> setMessage(pick(pool.loginErr27Line1, text.STR_SERVICE_UNAVAILABLE), pool.loginErr27Line2, null)
            -1 -> setMessage(lines.LOGIN_NO_RESPONSE, pick(pool.loginErrNeg1Line2, lines.STR_DIFFERENT_WORLD_3), null)
            -2 -> setMessage(pick(pool.loginErrNeg2Line1, text.STR_UNABLE_TO_CONNECT), pool.loginErrNeg2Line2, null)
            -3 -> setMessage(lines.LOGIN_NO_RESPONSE, pool.loginErrNeg3Line2, null)
            else -> setMessage(SpriteGroupLoader.loginErrorMessage, pool.loginErrDefaultLine2, null)
        }
    }

    /**
     * Errors while closing are swallowed so the cleanup that follows always runs.
     */
    private fun closeStream(stream: ClientStream?) {
        try {
            stream?.close()
        } catch (_: Exception) {
        }
    }

    /** Closes the connection and returns to the title screen. */
    @JvmStatic
    public fun logout() {
        // Closes both the login and game streams, so it works from the title screen, mid-login or
        // in game.
        closeStream(LoginStreamConnection.loginStream)
        LoginStreamConnection.loginStream = null
        closeStream(GameStreamConnection.gameStream)
        GameStreamConnection.gameStream = null
        socketRequest = null
        WorldConnectionConfig.loginState = 0
        WorldConnectionConfig.loginTimer = 0
        WorldConnectionConfig.loginRetryCount = 0
        // If a username is kept, the focus goes to the password, which is always cleared, so the
        // user only has to retype it.
        WorldConnectionConfig.keyFocusIndex = if (usernameLength == 0) 0 else 1
        Js5SpriteLoader.chatDelay = 0
        SceneRenderData.worldSelectOpen = false
        passwordLength = 0
        // Returns straight to the credentials screen, not the welcome screen.
        loginScreenId = 2
        clearMessage()
        gameState = 10
    }

    // ---- shared sprite decoder ----

    /**
     * Decodes one sprite-group file into the shared state (SpriteGroupLoader and neighbours) that
     * the sprite builders read. Layout: the frames from offset 0 (u8 flags, bit 0 column-major,
     * bit 1 an alpha plane follows; then width*height u8 palette indices); then the palette of
     * (size-1) u24 colours (a stored 0 means 1; entry 0 is transparent); then u16 max width, u16
     * max height, u8 palette size-1, n u16 x offsets, n y offsets, n widths, n heights; and last
     * u16 frame count n.
     */
    @JvmStatic
    public fun decodeSpriteGroup(data: ByteArray) {
        // Reads the file from its end backwards to find the tables, then reads the frames from
        // offset 0.
        val packet = Packet(data)
        packet.cursor = data.size - 2
        val count = packet.readUnsignedShort()
        SpriteGroupLoader.spriteGroupCount = count
        val offsetsX = IntArray(count)
        val offsetsY = IntArray(count)
        val widths = IntArray(count)
        val heights = IntArray(count)
        val pixels = arrayOfNulls<ByteArray>(count)

        // The trailer takes 7 + 8n bytes: 2 + 2 + 1 for the size fields, 8 per frame for the four
        // u16 tables, and 2 for the count. For a 1000-byte file with n = 2 the tables start at
        // 1000 - 7 - 16 = 977.
        packet.cursor = data.size - 7 - count * 8
        Js5MasterIndexFile.spriteAtlasWidth = packet.readUnsignedShort()
        SpriteSetLoader.spriteAtlasHeight = packet.readUnsignedShort()
        // The stored byte is the size minus one, so a stored 3 gives 4 entries, the first of them
        // implicit.
        val paletteSize = (packet.readUnsignedByte() and 0xFF) + 1
        for (i in 0 until count) offsetsX[i] = packet.readUnsignedShort()
        for (i in 0 until count) offsetsY[i] = packet.readUnsignedShort()
        for (i in 0 until count) widths[i] = packet.readUnsignedShort()
        for (i in 0 until count) heights[i] = packet.readUnsignedShort()

        // The palette sits just before the trailer. Continuing the example, 4 entries means 3
        // stored colours of 3 bytes each, starting at 977 - 9 = 968.
        packet.cursor = data.size - 7 - count * 8 - (paletteSize - 1) * 3
        val palette = IntArray(paletteSize)
        // Entry 0 stays 0, which marks transparency. A stored black becomes 1, so a real colour
        // never reads as transparent.
        for (i in 1 until paletteSize) {
            palette[i] = packet.readMedium()
            if (palette[i] == 0) {
                palette[i] = 1
            }
        }

        packet.cursor = 0
        // Frames follow one another with no index, so each frame's size from the tables decides
        // where the next begins.
        for (i in 0 until count) {
            val w = widths[i]
            val h = heights[i]
            val size = w * h
            val frame = ByteArray(size)
            val flags = packet.readUnsignedByte()
            if (flags and 0x1 == 0) {
                packet.readBytes(frame, 0, size)
            } else {
                // Column-major data is read with x outer and y inner but stored row-major, so
                // frame[x + y * w] is the same layout either way. A 3x2 frame fills indices 0, 3,
                // 1, 4, 2, 5.
                for (x in 0 until w) {
                    for (y in 0 until h) {
                        frame[x + y * w] = data[packet.cursor++]
                    }
                }
            }
            if (flags and 0x2 != 0) {
                // The alpha plane is not used by these sprites.
                packet.cursor += size
            }
            pixels[i] = frame
        }

        // The results are published to fields spread over several objects. Code that builds
        // sprites afterwards reads them from there until the next decode replaces them.
        SpriteGroupLoader.spriteOffsetsX = offsetsX
        LoginMessageLines.spriteOffsetsY = offsetsY
        ClanName.spriteWidths = widths
        FontMetrics.spriteHeights = heights
        SpriteGroupLoader.spriteGroupPixels = pixels
        SpriteGroupLoader.fontPalette = palette
    }

    // ---- misc ----

    /**
     * Runs the load hooks of the interface's components under layer [componentId] (-1: the top
     * level, so the whole interface), parents before children.
     */
    @JvmStatic
    public fun runInterfaceHooks(widgets: Array<IfType?>, componentId: Int) {
        runHooksUnder(widgets, componentId, 0)
    }

    /**
     * Each pass scans the whole array for widgets whose layer equals this layer. Depth beyond 32
     * stops the recursion, and a widget whose uid equals its own layer is not searched again,
     * which avoids looping on itself.
     */
    private fun runHooksUnder(widgets: Array<IfType?>, layer: Int, depth: Int) {
        if (depth > 32) {
            return
        }
        for (widget in widgets) {
            if (widget == null || widget.layer != layer) {
                continue
            }
            runLoadHook(widget)
            if (widget.uid != layer) {
                runHooksUnder(widgets, widget.uid, depth + 1)
            }
        }
    }

    /**
     * The load hook runs through the interpreter before the widget's own children array is walked.
     * Those children are visited depth-first and unconditionally, apart from the layer scan above.
     */
    private fun runLoadHook(widget: IfType) {
        val hook = widget.onLoad
        if (hook != null) {
            val request = HookRequest()
            request.widget = widget
            request.scriptArgs = hook
            CS2Interpreter.executeCS2(request)
        }
        val children = widget.children ?: return
        for (child in children) {
            if (child != null) {
                runLoadHook(child)
            }
        }
    }

    /** Sleeps, ignoring interrupts. */
    @JvmStatic
    public fun sleepMillis(ms: Long) {
        // An interrupt ends the sleep early and the interrupt is not passed on.
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
        }
    }

    @JvmStatic
    public fun getTitleFont(): SoftwareFont? = titleFont

    /**
     * Drops the static references to title sprites, colours, font and any pending socket request.
     * The login buffers and state are kept.
     */
    @JvmStatic
    public fun destroy() {
        flagSprites = null
        titleFlameSprites = null
        playerDesignBodyColors = null
        titleFont = null
        socketRequest = null
    }
}

/**
 * Kotlin cannot call the synthetic setter of a Kotlin property, so LoginMessagePool's
 * `HighDetailMode.setHighDetailMode(false)` resolves to this extension.
 */
public fun client.gfx.HighDetailMode.setHighDetailMode(value: Boolean) {
    // Sets the shared flag directly on HighDetailMode.
    client.gfx.HighDetailMode.highDetailMode = value
}
