/*
 * Holds the login screen's fixed English texts as nullable JagString fields: messages for a failed
 * or refused connection, a few labels, and two single characters. Each field is built from its
 * literal once, when the object is first used. destroy sets every field to null. After that, any
 * reader gets null instead of a text until something assigns the field again.
 */
package client.login

import client.i18n.JagString

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** The login screen's texts for a failed connection and its own labels. */
public object UnableToConnectText {
    /**
     * Every field is a public var, so other code can replace a text at run time. JvmField exposes
     * each one to Java callers as a plain static field with no getter.
     */
    @JvmField
    public var STR_UNABLE_TO_CONNECT: JagString? = JagString.literal("Error connecting to server.")

    @JvmField
    public var STR_CONNECTING: JagString? = JagString.literal("Connecting to server...")

    @JvmField
    public var STR_USERNAME: JagString? = JagString.literal("Username: ")

    @JvmField
    public var STR_EXISTING_USER: JagString? = JagString.literal("Existing User")

    @JvmField
    public var STR_INVALID_CREDENTIALS: JagString? = JagString.literal("Invalid username or password.")

    @JvmField
    public var STR_GAME_UPDATED: JagString? = JagString.literal("The game has been updated!")

    @JvmField
    public var STR_TOO_MANY_CONNECTIONS: JagString? = JagString.literal("Too many connections from your address.")

    @JvmField
    public var STR_CHANGE_PASSWORD: JagString? = JagString.literal("Please change your password before playing.")

    @JvmField
    public var STR_MEMBERS_ACCOUNT: JagString? = JagString.literal("You need a members account to login to this world.")

    @JvmField
    public var STR_WAIT_1_MINUTE: JagString? = JagString.literal("Please wait 1 minute and try again.")

    @JvmField
    public var STR_TOO_MANY_LOGINS: JagString? = JagString.literal("Too many incorrect logins from your address.")

    @JvmField
    public var STR_MEMBERS_AREA: JagString? = JagString.literal("You are standing in a members-only area.")

    @JvmField
    public var STR_ACCOUNT_LOCKED: JagString? = JagString.literal("Account locked as we suspect it has been stolen.")

    @JvmField
    public var STR_LEFT_OTHER_WORLD: JagString? = JagString.literal("You have only just left another world.")

    @JvmField
    public var STR_TRY_AGAIN_SECONDS: JagString? = JagString.literal("Please try again in a few seconds.")

    @JvmField
    public var STR_PROFILE_ERROR: JagString? = JagString.literal("Error loading your profile.")

    @JvmField
    public var STR_CONTACT_SUPPORT: JagString? = JagString.literal("Please contact customer support.")

    /**
     * This text starts in lower case and has no subject, so it only reads as a sentence when shown
     * after another line.
     */
    @JvmField
    public var STR_BROKE_RULES: JagString? = JagString.literal("as it was used to break our rules.")

    @JvmField
    public var STR_SERVICE_UNAVAILABLE: JagString? = JagString.literal("Service unavailable.")

    /**
     * These last two hold a single character each rather than a message.
     */
    @JvmField
    public var STR_CURSOR: JagString? = JagString.literal("|")

    @JvmField
    public var STR_STAR: JagString? = JagString.literal("*")

    /**
     * Nulls all 21 fields, one assignment each, in declaration order. The order has no effect
     * because no field depends on another. A later read that uses !! on any of these fields
     * throws.
     */
    @JvmStatic
    public fun destroy() {
        STR_UNABLE_TO_CONNECT = null
        STR_CONNECTING = null
        STR_USERNAME = null
        STR_EXISTING_USER = null
        STR_INVALID_CREDENTIALS = null
        STR_GAME_UPDATED = null
        STR_TOO_MANY_CONNECTIONS = null
        STR_CHANGE_PASSWORD = null
        STR_MEMBERS_ACCOUNT = null
        STR_WAIT_1_MINUTE = null
        STR_TOO_MANY_LOGINS = null
        STR_MEMBERS_AREA = null
        STR_ACCOUNT_LOCKED = null
        STR_LEFT_OTHER_WORLD = null
        STR_TRY_AGAIN_SECONDS = null
        STR_PROFILE_ERROR = null
        STR_CONTACT_SUPPORT = null
        STR_BROKE_RULES = null
        STR_SERVICE_UNAVAILABLE = null
        STR_CURSOR = null
        STR_STAR = null
    }
}
