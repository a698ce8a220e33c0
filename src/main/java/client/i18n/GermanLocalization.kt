/*
 * Holds shared client texts as mutable JagString fields that start as English literals, plus a few
 * unrelated fields: a hint-arrow tile coordinate, a 100-slot ignore-name hash array and a
 * tile-flag grid. initGermanStringTable overwrites these texts and many public fields of
 * LoginMessageLines, LoginMessagePool, FriendIgnoreStrings, ChatEffectCommands and
 * SpriteGroupLoader. It uses German fields those objects already hold, or new literals built by
 * de. Each field is a plain var, so only reads made after the switch see German; a reference
 * copied earlier keeps the English object. freeLoginScreenResources nulls every field here, and
 * running the German switch again restores only the texts it reassigns.
 */
package client.i18n

import client.chat.ChatEffectCommands
import client.friends.FriendIgnoreStrings
import client.gfx.SpriteGroupLoader
import client.login.LoginMessageLines
import client.login.LoginMessagePool
import kotlin.jvm.JvmField

/**
 * Shared texts (English by default) plus some unrelated state, and [initGermanStringTable],
 * which switches the public text aliases of the client to German.
 */
object GermanLocalization {

    /**
     * STR_EMPTY, STR_SPACE and STR_NULL are language-neutral: initGermanStringTable never
     * reassigns them, so they keep these values until freeLoginScreenResources nulls them.
     */
    var STR_EMPTY: JagString? = JagString.literal("")

    var STR_SPACE: JagString? = JagString.literal(" ")

    var STR_NULL: JagString? = JagString.literal("null")

    /** Closes the "<br>(" opened before a percentage. */
    var STR_PERCENT_CLOSE_PAREN: JagString? = JagString.literal("%)")

    var loadingText: JagString? = JagString.literal("Loading - please wait.")

    var STR_CONNECTION_LOST: JagString? = JagString.literal("Connection lost")

    var reconnectingText: JagString? = JagString.literal("Please wait - attempting to reestablish.")

    var useText: JagString? = JagString.literal("Use")

    var STR_MORE_OPTIONS: JagString? = JagString.literal(" more options")

    /**
     * Like COL_RED_TAG below, this is left alone by the German switch.
     */
    var IP_DOT_SEPARATOR: JagString? = JagString.literal(".")

    var COL_RED_TAG: JagString? = JagString.literal("<col=ff0000>")

    /**
     * The German replacement repeats both limits, 100 and 200; only the wording changes here, and
     * no limit is checked in this object.
     */
    var FRIEND_LIST_FULL: JagString? =
        JagString.literal("Your friend list is full. Max of 100 for free users, and 200 for members.")

    /** Follows "Please remove <name>". */
    var STR_FROM_IGNORE_LIST_FIRST: JagString? = JagString.literal(" from your ignore list first")

    /** Placed before the name that was not found. */
    var playerNotFoundAlias: JagString? = JagString.literal("Unable to find ")

    var membersObjectText: JagString? = JagString.literal("Members object")

    /**
     * In German the thousands suffix "K" becomes "T", while STR_M_2 gets a new literal with the
     * same text "M".
     */
    var thousandSuffixAlias2: JagString? = JagString.literal("K")

    var STR_M_2: JagString? = JagString.literal("M")

    var STR_SELECT_WORLD_2: JagString? = JagString.literal("Select a world")

    var membersOnlyWorldAlias: JagString? = JagString.literal("Members only world")

    var STR_LOGIN_WORLD_LABEL: JagString? = JagString.literal("World")

    var playersText: JagString? = JagString.literal("Players")

    var STR_LOCATION: JagString? = JagString.literal("Location")

    var STR_TYPE: JagString? = JagString.literal("Type")

    var STR_OFF: JagString? = JagString.literal("OFF")

    /**
     * Their German forms "AUS" and "VOLL" stay upper case like these English labels.
     */
    var STR_FULL: JagString? = JagString.literal("FULL")

    /** Sprite group name of the world-selector stars. */
    var STR_SL_STARS: JagString? = JagString.literal("sl_stars")

    /** Language tag of the German client. */
    var STR_LANG_DE: JagString? = JagString.literal("de")

    /** A tile coordinate of the hint arrow. */
    @JvmField var hintArrowTileX: Int = 0

    /** Base-37 hashes of the ignore list (100 entries). */
    @JvmField var ignoreNameHashes: LongArray? = LongArray(100)

    /**
     * Starts null and is never allocated in this object; only freeLoginScreenResources touches it,
     * setting it to null again.
     */
    @JvmField var tileFlags: Array<Array<IntArray>>? = null

    private fun de(s: String): JagString = JagString.literal(s)

    /**
     * Re-points the public text aliases of the client, and this object's own texts, to German.
     * Existing German literals are used where the code has them; the rest are new literals here.
     * Private English backing literals are left as they are.
     */
    fun initGermanStringTable() {
        // This object's own texts.
        loadingText = de("Ladevorgang - bitte warten.")
        // Each assignment replaces the reference only; the English JagString object is not
        // modified, so anything still holding it keeps showing English.
        STR_CONNECTION_LOST = de("Verbindung abgebrochen")
        // Reuses the German literal LoginMessagePool already defines instead of building a
        // duplicate.
        reconnectingText = LoginMessagePool.STR_RECONNECTING_DE
        useText = de("Benutzen")
        STR_MORE_OPTIONS = de(" weitere Optionen")
        FRIEND_LIST_FULL = de("Ihre Freunde-Liste ist voll. Max. 100 f\u00fcr freie Benutzer, 200 f\u00fcr Mitglieder.")
        STR_FROM_IGNORE_LIST_FIRST = de(" zuerst von Ihrer Ignorieren-Liste.")
        playerNotFoundAlias = de("Spieler nicht gefunden: ")
        membersObjectText = de("Gegenstand f\u00fcr Mitglieder")
        thousandSuffixAlias2 = de("T")
        STR_M_2 = de("M")
        STR_SELECT_WORLD_2 = de("Welt ausw\u00e4hlen")
        membersOnlyWorldAlias = de("Nur f\u00fcr Mitglieder")
        STR_LOGIN_WORLD_LABEL = de("Welt")
        playersText = de("Spieler")
        STR_LOCATION = de("Standort")
        STR_TYPE = de("Typ")
        STR_OFF = de("AUS")
        STR_FULL = de("VOLL")

        // Loading stages.
        LoginMessageLines.LOADING_CONFIG = LoginMessageLines.STR_LOADING_CONFIG
        // After this line the stage text and FriendIgnoreStrings.connectingUpdateServerDe are the
        // same JagString object.
        LoginMessageLines.CONNECTING_UPDATES = FriendIgnoreStrings.connectingUpdateServerDe
        LoginMessageLines.LOGIN_CHECKING_UPDATES = de("Suche nach Updates - ")
        LoginMessageLines.SOUND_ENGINE_READY = de("Soundsystem vorbereitet")
        // These two loading-stage texts live in LoginMessagePool, not in LoginMessageLines like
        // the stages above.
        LoginMessagePool.STR_LOADED_FONTS = de("Schriftarten geladen")
        LoginMessagePool.STR_VISIBILITY_MAP = de("Sichtbarkeitskarte vorbereitet")

        // Login screen.
        LoginMessageLines.STR_ENTER_CREDENTIALS = de("Geben Sie Benutzername & Passwort ein.")
        LoginMessageLines.enterPasswordAlias = LoginMessageLines.STR_ENTER_PASSWORD
        LoginMessageLines.usernamePrompt = de("Bitte geben Sie Ihren Benutzernamen ein.")
        LoginMessageLines.passwordPrompt = de("Passwort: ")
        LoginMessageLines.loginButtonText = SpriteGroupLoader.loginButtonText
        LoginMessageLines.STR_FREE_WORLD = de("Freie Welt")
        // The cancel button text is held by SpriteGroupLoader, which also supplies the login
        // button text two lines above.
        SpriteGroupLoader.cancelButtonText = de("Abbrechen")

        // Login responses. The lineN fields are empty in English where German needs one more line.
        LoginMessagePool.loginErr3Line1 = LoginMessageLines.LOGIN_INVALID_USERNAME
        // Response 3 is split over two LoginMessagePool lines, filled from the invalid-username
        // and invalid-password fields of LoginMessageLines.
        LoginMessagePool.loginErr3Line2 = LoginMessageLines.LOGIN_INVALID_PASSWORD
        LoginMessageLines.STR_ACCOUNT_DISABLED_EN = FriendIgnoreStrings.accountDisabledDe
        LoginMessageLines.loginMessage1 = de("Ihr Spielkonto ist bereits eingeloggt.")
        // The third line of response 5 is built once, at switch time, by joining two German
        // fragments rather than stored as one literal.
        LoginMessagePool.loginErr5Line3 =
            JagStringConcat.concatStrings(LoginMessageLines.LOGIN_WAIT_DE59, LoginMessageLines.LOGIN_WAIT_60_DE)
        LoginMessageLines.loginMessage2 = de("Bitte laden Sie diese Seite neu.")
        LoginMessagePool.loginErr7Line1 = de("Diese Welt ist voll.")
        LoginMessageLines.loginServerOfflineText = de("Anmelde-Server ist offline.")
        LoginMessageLines.loginLimitText = LoginMessageLines.STR_LOGIN_LIMIT_EXCEEDED
        LoginMessagePool.loginErr10Line3 = LoginMessageLines.STR_INVALID_SESSION_ID
        // The alias STR_PASSWORD_COMPROMISED now points at the German suspected-password text, and
        // response 11's second line at the German change-password text.
        LoginMessagePool.STR_PASSWORD_COMPROMISED = LoginMessageLines.STR_PASSWORD_SUSPECTED_DE
        LoginMessagePool.loginErr11Line2 = LoginMessageLines.STR_CHANGE_PASSWORD_DE
        LoginMessageLines.STR_SUBSCRIBE = FriendIgnoreStrings.subscribeTextDe
        LoginMessagePool.loginErr12Line2 = de("oder benutzen Sie eine andere Welt.")
        LoginMessageLines.loginMessage3 = de("Anmeldung konnte nicht abgeschlossen werden.")
        LoginMessageLines.STR_SERVER_UPDATING = de("Der Server wird gerade aktualisiert.")
        LoginMessageLines.STR_WAIT_5_MINUTES = LoginMessageLines.wait5MinutesTextDe
        LoginMessagePool.loginErr16Line2 = LoginMessageLines.LOGIN_WAIT_DE
        LoginMessageLines.loginMessage4 = de("Gehen Sie zuerst in ein freies Gebiet, um")
        LoginMessagePool.loginErr17Line2 = LoginMessageLines.LOGIN_FREE_WORLD
        LoginMessagePool.loginErr18Line2 = LoginMessageLines.STR_ACCOUNT_DISABLED
        LoginMessageLines.LOGIN_RECOVER_ACCOUNT = de("Startseite auf 'Gesperrtes Konto wiederherstellen'.")
        LoginMessageLines.loginServerMessage = LoginMessageLines.STR_INVALID_LOGIN_SERVER
        LoginMessageLines.malformedLoginMessage = de("Fehlerhaftes Anmelde-Paket.")
        LoginMessageLines.LOGIN_NO_REPLY = de("Keine Antwort vom Anmelde-Server.")
        // The unexpected-response text is held by SpriteGroupLoader, outside the two login message
        // objects.
        SpriteGroupLoader.loginErrorMessage = de("Unerwartete Antwort vom Anmelde-Server.")
        LoginMessageLines.LOGIN_ADDRESS_BLOCKED = LoginMessageLines.STR_IP_BANNED_DE
        LoginMessagePool.loginErr26Line2 = de("da sie zum Regelbruch benutzt wurde.")
        LoginMessageLines.LOGIN_NO_RESPONSE = LoginMessageLines.STR_NO_RESPONSE_DE
        LoginMessageLines.LOGIN_CLOSED_BETA = LoginMessageLines.STR_BETA_WORLD_DE
        // All eight try-another-world aliases below receive the same German object, so after the
        // switch they are identical references.
        LoginMessageLines.STR_TRY_DIFFERENT_WORLD = LoginMessageLines.USE_OTHER_WORLD_DE
        LoginMessageLines.STR_TRY_DIFFERENT_WORLD_2 = LoginMessageLines.USE_OTHER_WORLD_DE
        LoginMessageLines.STR_TRY_DIFFERENT_WORLD_3 = LoginMessageLines.USE_OTHER_WORLD_DE
        LoginMessageLines.STR_TRY_DIFFERENT_WORLD_4 = LoginMessageLines.USE_OTHER_WORLD_DE
        LoginMessageLines.STR_TRY_DIFFERENT_WORLD_5 = LoginMessageLines.USE_OTHER_WORLD_DE
        LoginMessageLines.STR_TRY_DIFFERENT_WORLD_6 = LoginMessageLines.USE_OTHER_WORLD_DE
        LoginMessageLines.STR_DIFFERENT_WORLD_2 = LoginMessageLines.USE_OTHER_WORLD_DE
        LoginMessageLines.STR_DIFFERENT_WORLD_3 = LoginMessageLines.USE_OTHER_WORLD_DE

        // Friend and ignore lists.
        FriendIgnoreStrings.friendLoggedInText = FriendIgnoreStrings.friendLoggedInDe
        // Takes FRIEND_SELF_ADD from the same object rather than building a new literal.
        FriendIgnoreStrings.STR_CANT_ADD_SELF_2 = FriendIgnoreStrings.FRIEND_SELF_ADD
        // The leading space keeps it apart from the text placed in front of it.
        FriendIgnoreStrings.STR_ALREADY_ON_IGNORE_2 = de(" steht bereits auf Ihrer Ignorieren-Liste.")
        FriendIgnoreStrings.ignoreListFullAlias = de("Ihre Ignorieren-Liste ist voll. Maximal 100 Spieler.")
        FriendIgnoreStrings.cantIgnoreSelfText = de("Sie k\u00f6nnen sich nicht selbst ignorieren!")
        // Friend-list counterpart of STR_FROM_IGNORE_LIST_FIRST; both German fragments end with a
        // period, while the English ignore fragment has none.
        FriendIgnoreStrings.friendListFirstAlias = de(" zuerst von Ihrer Freunde-Liste.")
        LoginMessagePool.alreadyOnFriendListText = de(" steht bereits auf Ihrer Freunde-Liste.")
        // Both remove-prompt aliases share one German object.
        LoginMessageLines.STR_PLEASE_REMOVE_2 = LoginMessageLines.LOGIN_REMOVE_DE
        LoginMessageLines.STR_PLEASE_REMOVE_3 = LoginMessageLines.LOGIN_REMOVE_DE

        // Chat effects: the first alias of each pair keeps the English word, the second takes
        // the German one.
        ChatEffectCommands.CHAT_EFFECT_WAVE2 = ChatEffectCommands.chatWaveCmdDe
        ChatEffectCommands.STR_CHAT_EFFECT_WAVE2 = ChatEffectCommands.STR_WAVE2_PREFIX
        ChatEffectCommands.chatEffectGlow1b = ChatEffectCommands.STR_GLOW1
        ChatEffectCommands.glow2CmdMod = ChatEffectCommands.STR_LEUCHTEN2
        ChatEffectCommands.STR_GLOW3_2 = ChatEffectCommands.STR_GLOW3_DE
        ChatEffectCommands.STR_FLASH1_ALT = ChatEffectCommands.CHAT_EFFECT_BLINK1
        ChatEffectCommands.chatEffectFlash2b = ChatEffectCommands.STR_CHAT_EFFECT_BLINKEN2
        ChatEffectCommands.STR_FLASH3_3 = ChatEffectCommands.CHAT_EFFECT_BLINK3
        ChatEffectCommands.STR_WHITE_3 = ChatEffectCommands.STR_COLOR_WHITE_DE
        ChatEffectCommands.chatCyanCmdAlias2 = ChatEffectCommands.STR_BLUEGREEN_DE
        ChatEffectCommands.chatShakeCmdDefault = ChatEffectCommands.chatShakeCmdDe
        // These five effects have no German field elsewhere, so new literals are built; each keeps
        // the trailing colon the effect words have.
        ChatEffectCommands.chatYellowCmdAlias2 = de("gelb:")
        ChatEffectCommands.chatRedCmdDefault = de("rot:")
        ChatEffectCommands.chatEffectGreen2 = de("gr\u00fcn:")
        ChatEffectCommands.chatPurpleCmdAlias2 = de("lila:")
        ChatEffectCommands.chatSlideCmdDefault = de("gleiten:")
    }

    /** Drops every reference held here. */
    fun freeLoginScreenResources() {
        // Every field of this object is nulled, including the language-neutral ones that
        // initGermanStringTable never restores, so a later reader of any of them gets null.
        STR_EMPTY = null
        STR_SPACE = null
        STR_NULL = null
        STR_PERCENT_CLOSE_PAREN = null
        loadingText = null
        STR_CONNECTION_LOST = null
        reconnectingText = null
        useText = null
        STR_MORE_OPTIONS = null
        IP_DOT_SEPARATOR = null
        COL_RED_TAG = null
        FRIEND_LIST_FULL = null
        STR_FROM_IGNORE_LIST_FIRST = null
        playerNotFoundAlias = null
        membersObjectText = null
        thousandSuffixAlias2 = null
        STR_M_2 = null
        STR_SELECT_WORLD_2 = null
        membersOnlyWorldAlias = null
        STR_LOGIN_WORLD_LABEL = null
        playersText = null
        STR_LOCATION = null
        STR_TYPE = null
        STR_OFF = null
        STR_FULL = null
        STR_SL_STARS = null
        STR_LANG_DE = null
        // Dropping the array loses its 100 hashes; nothing in this object allocates it again.
        ignoreNameHashes = null
        tileFlags = null
    }
}
