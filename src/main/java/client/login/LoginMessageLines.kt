/*
 * Holds the login screen's text lines as shared, reassignable JagString fields, mixing English and
 * German literals, together with a few buffers and sprite arrays that other objects read. Many
 * public fields are aliases that start out pointing at the same instance as a private literal, so
 * code can swap what the login screen shows by reassigning the alias while the literal stays
 * intact. setLoginMessage fills some of the message and error lines, formatStackValue builds
 * coloured amount text from the colour tags and suffixes, and setJs5IndexGroup1 passes cache
 * indexes and a memory flag on to three other objects. After destroy runs, the fields it cleared
 * read as null, so callers must check before use.
 */
package client.login

import client.cache.Js5Index
import client.chat.ChatEffectCommands
import client.cs.CS2Interpreter
import client.gfx.Pix8
import client.i18n.GermanLocalization
import client.i18n.JagString
import client.i18n.JagStringConcat
import client.loc.LocationModelCache
import client.scene.SceneLoadState
import client.world3d.World3DHost
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object LoginMessageLines {
    /**
     * Several German fields hold only part of a sentence, such as "Bitte entfernen Sie " with its
     * trailing space, so they are meant to be placed next to other text rather than shown alone.
     */
    public var STR_INVALID_LOGIN_SERVER: JagString? =
        JagString.literal("Ung\u00fcltige Verbindung mit einem Anmelde-Server.")

    public var STR_LOADING_CONFIG: JagString? = JagString.literal("Lade Konfiguration - ")

    public var STR_COULD_NOT_CONNECT: JagString? = JagString.literal("Verbindung konnte nicht hergestellt werden.")

    public var LOGIN_FREE_WORLD: JagString? = JagString.literal("auf einer freien Welt zu spielen.")

    public var STR_INVALID_SESSION_ID: JagString? = JagString.literal("Ung\u00fcltige Session-ID.")

    /**
     * The private literal and the public alias below start as one instance; reassigning the alias
     * changes what readers of it get, but the private literal keeps its text. The same pattern
     * repeats for each private/public pair in this object.
     */
    private var STR_WAIT_5_MINUTES_BACKING: JagString? = JagString.literal("Please wait 5 minutes before trying again.")
    public var STR_WAIT_5_MINUTES: JagString? = STR_WAIT_5_MINUTES_BACKING

    public var LOGIN_REMOVE_DE: JagString? = JagString.literal("Bitte entfernen Sie ")

    public var LOGIN_LEFT_OTHER_WORLD: JagString? = JagString.literal("Sie haben gerade eine andere Welt verlassen.")

    private var STR_LOGIN_SERVER_OFFLINE: JagString? = JagString.literal("Login server offline.")
    public var loginServerOfflineText: JagString? = STR_LOGIN_SERVER_OFFLINE

    public var STR_PASSWORD_SUSPECTED_DE: JagString? = JagString.literal("Wir vermuten, dass jemand Ihr Passwort kennt.")

    public var SPRITE_NAME_TITLEBOX: JagString? = JagString.literal("titlebox")

    private var LOGIN_CLOSED_BETA_RAW: JagString? = JagString.literal("This world is running a closed Beta.")
    public var LOGIN_CLOSED_BETA: JagString? = LOGIN_CLOSED_BETA_RAW

    private var LOGIN_NO_REPLY_RAW: JagString? = JagString.literal("No reply from loginserver.")
    public var LOGIN_NO_REPLY: JagString? = LOGIN_NO_REPLY_RAW

    public var LOGIN_WAIT_DE: JagString? = JagString.literal("bevor Sie den Vorgang wiederholen.")

    public var STR_CREATE_ACCOUNT: JagString? = JagString.literal("Um ein neues Spielkonto zu erstellen, m\u00fcssen Sie")

    public var STR_ENTER_PASSWORD: JagString? = JagString.literal("Bitte geben Sie Ihr Passwort ein.")
    public var STR_ACCOUNT_STOLEN: JagString? = JagString.literal("Wir vermuten, dass Ihr Konto gestohlen wurde")
    public var STR_ACCOUNT_DISABLED: JagString? = JagString.literal("und haben es deaktiviert. Klicken Sie auf der")

    private var STR_ACCOUNT_DISABLED_EN_BACKING: JagString? = JagString.literal("Your account has been disabled.")
    @JvmField public var STR_ACCOUNT_DISABLED_EN: JagString? = STR_ACCOUNT_DISABLED_EN_BACKING

    public var STR_TITLEBUTTON: JagString? = JagString.literal("titlebutton")

    @JvmField public var TITLE_SCAPE_MAIN: JagString? = JagString.literal("scape main")

    public var titleMuteSpriteName: JagString? = JagString.literal("title_mute")

    public var LOGIN_INVALID_PASSWORD: JagString? = JagString.literal("oder ung\u00fcltiges Passwort.")

    public var LOGIN_INVALID_USERNAME: JagString? = JagString.literal("Ung\u00fcltiger Benutzername")

    private var LOGIN_CHECKING_UPDATES_RAW: JagString? = JagString.literal("Checking for updates - ")
    public var LOGIN_CHECKING_UPDATES: JagString? = LOGIN_CHECKING_UPDATES_RAW

    public var LOGIN_TEAMS: JagString? = JagString.literal("ams")
    public var LOGIN_REGISTERED_USER: JagString? = JagString.literal("Registrierter Benutzer")

    private var LOGIN_ADDRESS_BLOCKED_RAW: JagString? = JagString.literal("This computers address has been blocked")
    public var LOGIN_ADDRESS_BLOCKED: JagString? = LOGIN_ADDRESS_BLOCKED_RAW

    /**
     * All six public aliases start as the same instance, so they read the same text at first, and
     * reassigning one of them leaves the other five and the private literal unchanged.
     */
    private var STR_TRY_DIFFERENT_WORLD_INNER: JagString? = JagString.literal("Please try using a different world.")
    public var STR_TRY_DIFFERENT_WORLD: JagString? = STR_TRY_DIFFERENT_WORLD_INNER
    public var STR_TRY_DIFFERENT_WORLD_2: JagString? = STR_TRY_DIFFERENT_WORLD_INNER
    public var STR_TRY_DIFFERENT_WORLD_3: JagString? = STR_TRY_DIFFERENT_WORLD_INNER
    public var STR_TRY_DIFFERENT_WORLD_4: JagString? = STR_TRY_DIFFERENT_WORLD_INNER
    public var STR_TRY_DIFFERENT_WORLD_5: JagString? = STR_TRY_DIFFERENT_WORLD_INNER
    public var STR_TRY_DIFFERENT_WORLD_6: JagString? = STR_TRY_DIFFERENT_WORLD_INNER

    public var STR_BETA_WORLD_DE: JagString? = JagString.literal("Diese Betatest-Welt ist nur f\u00fcr eingeladene")

    /**
     * Both public aliases share this one instance until one of them is reassigned.
     */
    private var STR_PLEASE_REMOVE: JagString? = JagString.literal("Please remove ")
    public var STR_PLEASE_REMOVE_2: JagString? = STR_PLEASE_REMOVE
    public var STR_PLEASE_REMOVE_3: JagString? = STR_PLEASE_REMOVE

    public var USE_OTHER_WORLD_DE: JagString? = JagString.literal("Benutzen Sie bitte eine andere Welt.")
    public var LOGIN_WAIT_60_DE: JagString? = JagString.literal("60 Sekunden noch einmal...")

    private var STR_DIFFERENT_WORLD: JagString? = JagString.literal("Please use a different world.")
    @JvmField public var STR_DIFFERENT_WORLD_2: JagString? = STR_DIFFERENT_WORLD
    @JvmField public var STR_DIFFERENT_WORLD_3: JagString? = STR_DIFFERENT_WORLD

    @JvmField public var LOGIN_MSG_RELOGIN_DE: JagString? = JagString.literal("und loggen sich dann erneut ein.")

    private var STR_LOGIN_LIMIT: JagString? = JagString.literal("Login limit exceeded.")
    @JvmField public var loginLimitText: JagString? = STR_LOGIN_LIMIT

    public var STR_LOGIN_LIMIT_EXCEEDED: JagString? = JagString.literal("Anmelde-Limit \u00fcberschritten.")

    private var PLEASE_RELOAD: JagString? = JagString.literal("Please reload this page.")
    public var loginMessage2: JagString? = PLEASE_RELOAD

    private var CONNECTING_UPDATES_RAW: JagString? = JagString.literal("Connecting to update server")
    public var CONNECTING_UPDATES: JagString? = CONNECTING_UPDATES_RAW

    public var STR_IP_BANNED_DE: JagString? = JagString.literal("Die Adresse dieses Computers wurde gesperrt,")

    private var LOADING_CONFIG_RAW: JagString? = JagString.literal("Loading config - ")
    public var LOADING_CONFIG: JagString? = LOADING_CONFIG_RAW

    public var STR_CONNECTION_ERROR_DE: JagString? = JagString.literal("Fehler bei der Verbindung zum Server.")

    /**
     * The aliases cross over: loginMessage3 takes the second literal declared here and
     * loginMessage4 takes the first, so the declaration order does not match the alias numbering.
     */
    private var STR_MOVE_TO_FREE_AREA: JagString? = JagString.literal("To play on this world move to a free area first")
    private var STR_LOGIN_FAILED: JagString? = JagString.literal("Could not complete login.")
    public var loginMessage3: JagString? = STR_LOGIN_FAILED
    public var loginMessage4: JagString? = STR_MOVE_TO_FREE_AREA

    public var STR_MEMBERS_WORLD_DE: JagString? = JagString.literal("Das ist eine Mitglieder-Welt!")

    public var STR_NO_RESPONSE_DE: JagString? = JagString.literal("Keine Antwort vom Server.")

    public var LOGIN_WAIT_DE59: JagString? = JagString.literal("Bitte versuchen Sie es in ")

    public var LOGIN_OTHER_WORLD_DE: JagString? = JagString.literal("sich mit einer anderen Welt zu verbinden.")

    private var STR_ENTER_CREDENTIALS_DEFAULT: JagString? = JagString.literal("Enter your username & password.")
    public var STR_ENTER_CREDENTIALS: JagString? = STR_ENTER_CREDENTIALS_DEFAULT

    private var STR_SERVER_UPDATING_DEFAULT: JagString? = JagString.literal("The server is being updated.")
    public var STR_SERVER_UPDATING: JagString? = STR_SERVER_UPDATING_DEFAULT

    private var STR_WELCOME_BACKING: JagString? = JagString.literal("Welcome to RuneScape")
    @JvmField public var STR_WELCOME: JagString? = STR_WELCOME_BACKING

    private var STR_FREE_WORLD_BACKING: JagString? = JagString.literal("Free world")
    @JvmField public var STR_FREE_WORLD: JagString? = STR_FREE_WORLD_BACKING

    @JvmField public var STR_LOGO: JagString? = JagString.literal("logo")

    private var enterPasswordText: JagString? = JagString.literal("Please enter your password.")
    @JvmField public var enterPasswordAlias: JagString? = enterPasswordText

    @JvmField public var cantConnectTextDe: JagString? = JagString.literal("nicht hergestellt werden.")

    @JvmField public var wait5MinutesTextDe: JagString? = JagString.literal("sind fehlgeschlagen. Bitte warten Sie 5 Minuten,")

    public var STR_CONNECTING_TO_SERVER: JagString? = JagString.literal("Verbinde mit Server...")

    public var STR_CHANGE_PASSWORD_DE: JagString? = JagString.literal("Benutzen Sie die 'Passwort \u00e4ndern' Option")

    public var STR_HTTP_PREFIX: JagString? = JagString.literal("http://")

    public var STR_PLEASE_WAIT_DE: JagString? = JagString.literal("Bitte warten Sie eine Minute")

    private var STR_SUBSCRIBE_DEFAULT: JagString? = JagString.literal("Please subscribe, or use a different world.")
    public var STR_SUBSCRIBE: JagString? = STR_SUBSCRIBE_DEFAULT

    private var STR_ALREADY_LOGGED_IN: JagString? = JagString.literal("Your account is already logged in.")
    public var loginMessage1: JagString? = STR_ALREADY_LOGGED_IN

    private var SOUND_ENGINE_READY_RAW: JagString? = JagString.literal("Prepared sound engine")
    public var SOUND_ENGINE_READY: JagString? = SOUND_ENGINE_READY_RAW

    private var LOGIN_RECOVER_ACCOUNT_RAW: JagString? = JagString.literal("Press 'recover a locked account' on front page.")
    public var LOGIN_RECOVER_ACCOUNT: JagString? = LOGIN_RECOVER_ACCOUNT_RAW

    private var LOGIN_NO_RESPONSE_RAW: JagString? = JagString.literal("No response from server.")
    public var LOGIN_NO_RESPONSE: JagString? = LOGIN_NO_RESPONSE_RAW

    public var LOGIN_RUNESCAPE_COM: JagString? = JagString.literal(".game.example")

    private var STR_INVALID_LOGINSERVER: JagString? = JagString.literal("Invalid loginserver requested.")
    public var loginServerMessage: JagString? = STR_INVALID_LOGINSERVER

    /**
     * This starts at 0. It is not reset in destroy.
     */
    public var lastTimerNanos: Long = 0L
    /**
     * These three start null and nothing in this object fills them; destroy sets them back to
     * null.
     */
    public var spriteOffsetsY: IntArray? = null
    public var mapRegionFileIds: IntArray? = null
    public var scrollBarSprites: Array<Pix8>? = null

    /**
     * Must stay above the message and error lines that use it as their first value, because the
     * object's initializers run in source order.
     */
    public var EMPTY_STRING: JagString? = JagString.literal("")

    /**
     * Closing tag appended by every branch of formatStackValue so the colour ends right after the
     * amount.
     */
    public var COL_END: JagString? = JagString.literal("</col>")

    /**
     * Opening tag for white text, used by formatStackValue for amounts from 100000 to 9999999.
     */
    public var COL_WHITE_TAG: JagString? = JagString.literal("<col=ffffff>")

    /**
     * The message and error lines start out sharing the one EMPTY_STRING instance. destroy
     * later nulls EMPTY_STRING, but the lines keep pointing at that instance until they are
     * reassigned or nulled too.
     */
    public var loginErrorLine1: JagString? = EMPTY_STRING

    /**
     * This holds room for 100 message ids. It is set to null in destroy, so callers must
     * check for null before they index into it.
     */
    public var recentPrivateMessageIds: LongArray? = LongArray(100)

    /**
     * Starts as the EMPTY_STRING instance; setLoginMessage overwrites it with its errorLine2
     * argument.
     */
    public var loginErrorLine2: JagString? = EMPTY_STRING

    /**
     * This starts with 32 slots and is set to null in destroy.
     */
    public var varChangedBuffer: IntArray? = IntArray(32)

    public var loginMessageLine1: JagString? = EMPTY_STRING
    public var loginMessageLine2: JagString? = EMPTY_STRING

    /**
     * malformedLoginMessage below starts as this same instance; destroy clears both.
     */
    private var MALFORMED_LOGIN_DEFAULT: JagString? = JagString.literal("Malformed login packet.")
    public var loginMessageLine3: JagString? = EMPTY_STRING
    public var malformedLoginMessage: JagString? = MALFORMED_LOGIN_DEFAULT
    public var loginMessageLine4: JagString? = EMPTY_STRING

    private var STR_PASSWORD: JagString? = JagString.literal("Password: ")
    private var STR_ENTER_USERNAME: JagString? = JagString.literal("Please enter your username.")
    private var STR_LOGIN: JagString? = JagString.literal("Login")

    /**
     * destroy clears these three aliases and also their private literals, so afterwards they
     * cannot be restored from those literals.
     */
    public var passwordPrompt: JagString? = STR_PASSWORD
    public var usernamePrompt: JagString? = STR_ENTER_USERNAME
    public var loginButtonText: JagString? = STR_LOGIN

    @JvmStatic
    @OriginalMember(owner = "client!qc", name = "a", descriptor = "(ZLclient!ec;Lclient!ec;Lclient!ec;)V")
    public fun setLoginMessage(@OriginalArg(1) line4: JagString?, @OriginalArg(2) errorLine2: JagString?, @OriginalArg(3) line1: JagString?) {
        loginMessageLine1 = line1
        loginMessageLine4 = line4
        loginErrorLine2 = errorLine2
    }

    // Colours an amount and abbreviates it with a thousand or million suffix once it gets large.
    @OriginalMember(owner = "client!ke", name = "a", descriptor = "(IB)Lclient!ec;")
    public fun formatStackValue(@OriginalArg(0) value: Int): JagString {
        // Any value below 100000 is shown in full in yellow, and that includes zero and negative
        // numbers. For example, 99999 gives the yellow tag, then 99999, then COL_END.
        if (value < 100000) {
            return JagStringConcat.concatStrings(arrayOf(
                ChatEffectCommands.COL_YELLOW_TAG_2,
                World3DHost.intToString(value),
                COL_END,
            ))
        }

        // From 100000 to 9999999 the value is divided by 1000 with integer division, which drops
        // the remainder. For example, 1234567 becomes 1234 followed by the thousand suffix, in
        // white.
        if (value < 10000000) {
            return JagStringConcat.concatStrings(arrayOf(
                COL_WHITE_TAG,
                World3DHost.intToString(value / 1000),
                GermanLocalization.thousandSuffixAlias2,
                COL_END,
            ))
        }

        // From 10000000 up the value is divided by a million. For example, 25600000 becomes 25
        // followed by the million suffix in green-cyan; the largest Int gives 2147.
        return JagStringConcat.concatStrings(arrayOf(
            ChatEffectCommands.COL_GREENCYAN_TAG,
            World3DHost.intToString(value / 1000000),
            GermanLocalization.STR_M_2,
            COL_END,
        ))
    }

    /**
     * Keeps no copy of its own: the script index, the memory flag and the other index go into
     * three other objects' fields, and null indexes are stored unchanged. lowMemory sits at
     * argument position 2, not 1, in the annotations.
     */
    @OriginalMember(owner = "client!ke", name = "a", descriptor = "(Lclient!ea;IZLclient!ea;)V")
    public fun setJs5IndexGroup1(
        @OriginalArg(0) js5Index: Js5Index?,
        @OriginalArg(2) lowMemory: Boolean,
        @OriginalArg(3) clientScriptIndex: Js5Index?,
    ) {
        CS2Interpreter.js5ClientScriptIndex = clientScriptIndex
        LocationModelCache.lowMemory = lowMemory
        SceneLoadState.js5Index = js5Index
    }

    /**
     * Clears the message and error lines, the buffers, the sprite arrays and a subset of the text
     * fields. Most text fields and lastTimerNanos are left unchanged. No field is given a new
     * value, so anything read after this returns null until it is assigned again.
     */
    @OriginalMember(owner = "client!ke", name = "a", descriptor = "(I)V")
    public fun destroy() {
        loginMessageLine1 = null
        // Cleared here along with its private literal further down, unlike most alias pairs, whose
        // literals stay set.
        malformedLoginMessage = null
        loginMessageLine4 = null
        // After this, any indexing into the message-id array or the var buffer must first check
        // for null.
        recentPrivateMessageIds = null
        spriteOffsetsY = null
        loginMessageLine2 = null
        scrollBarSprites = null
        loginErrorLine2 = null
        mapRegionFileIds = null
        loginErrorLine1 = null
        EMPTY_STRING = null
        varChangedBuffer = null
        loginMessageLine3 = null
        MALFORMED_LOGIN_DEFAULT = null
        STR_PASSWORD = null
        STR_ENTER_USERNAME = null
        STR_LOGIN = null
        passwordPrompt = null
        usernamePrompt = null
        loginButtonText = null
        TITLE_SCAPE_MAIN = null
        titleMuteSpriteName = null
        LOGIN_INVALID_PASSWORD = null
        LOGIN_INVALID_USERNAME = null
        // For LOGIN_CHECKING_UPDATES and LOGIN_ADDRESS_BLOCKED, both the private literal and the
        // public alias are cleared. Most other alias pairs above keep both set.
        LOGIN_CHECKING_UPDATES_RAW = null
        LOGIN_TEAMS = null
        LOGIN_REGISTERED_USER = null
        LOGIN_ADDRESS_BLOCKED_RAW = null
        LOGIN_CHECKING_UPDATES = null
        LOGIN_ADDRESS_BLOCKED = null
    }
}
