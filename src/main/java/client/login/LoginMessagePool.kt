/*
 * Holds the login and loading message strings as nullable fields, plus a few camera and tab
 * counters, a settings file handle and a palette array, and renders item icons into cached 36x32
 * sprites. Several public strings start out sharing one private object; destroy then nulls every
 * nullable field, while the Int fields keep their values. getItemSprite may call itself once to
 * draw a note overlay, swaps the global PixelRect target to the new sprite, and puts back the
 * saved target and clip before it returns a sprite. resetScrollFlags only passes false to two
 * setters in other classes.
 */
package client.login

import client.cache.BufferedFile
import client.gfx.HighDetailMode
import client.gfx.Pix32
import client.gfx.Pix3D
import client.gfx.PixelRect
import client.i18n.JagString
import client.obj.ObjType
import client.obj.ObjTypeCache
import client.scene.ScenePickFlags
import client.world3d.Viewport
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object LoginMessagePool {
    @OriginalMember(owner = "client!ta", name = "R", descriptor = "Lclient!vf;")
    public var clientSettingsFile: BufferedFile? = null

    @OriginalMember(owner = "client!ta", name = "Eb", descriptor = "[I")
    public var loginFlameFirePalette: IntArray? = null

    /**
     * Kotlin sets up object properties in the order they are declared, so each field below that
     * starts from loginEmptyText must stay declared after it, or it would copy null.
     */
    @OriginalMember(owner = "client!ta", name = "Fb", descriptor = "Lclient!ec;")
    private var loginEmptyText: JagString? = JagString.literal("")

    /**
     * This and the other fields set from loginEmptyText start as the same object reference; giving
     * one of them a new value later does not change the others or loginEmptyText.
     */
    @OriginalMember(owner = "client!ta", name = "H", descriptor = "Lclient!ec;")
    public var createAcctEmptyUserLine2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "I", descriptor = "Lclient!ec;")
    public var loginErr5Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "L", descriptor = "Lclient!ec;")
    public var loginErr27Line1: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "M", descriptor = "Lclient!ec;")
    public var loginErr13Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "N", descriptor = "Lclient!ec;")
    public var loginErr25Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "O", descriptor = "Lclient!ec;")
    public var loginErrNeg2Line2: JagString? = loginEmptyText

    /**
     * alreadyOnFriendListText further down copies this reference when the object is set up, so
     * this field must stay declared above it.
     */
    @OriginalMember(owner = "client!ta", name = "P", descriptor = "Lclient!ec;")
    private var friendAlreadyListedSuffix: JagString? = JagString.literal(" is already on your friend list")

    @OriginalMember(owner = "client!ta", name = "Q", descriptor = "Lclient!ec;")
    public var loginErrDefaultLine2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "X", descriptor = "Lclient!ec;")
    private var worldFullDefaultText: JagString? = JagString.literal("This world is full.")

    /**
     * Starts as the same object as worldFullDefaultText, which is declared just above so it is
     * already set.
     */
    @OriginalMember(owner = "client!ta", name = "S", descriptor = "Lclient!ec;")
    public var loginErr7Line1: JagString? = worldFullDefaultText

    @OriginalMember(owner = "client!ta", name = "T", descriptor = "Lclient!ec;")
    public var loginErr27Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "U", descriptor = "Lclient!ec;")
    public var loginErr24Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "V", descriptor = "Lclient!ec;")
    public var createAcctConnectLine1: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "W", descriptor = "Lclient!ec;")
    public var COL_CYAN_TAG: JagString? = JagString.literal("<col=00ffff>")

    @OriginalMember(owner = "client!ta", name = "Y", descriptor = "I")
    public var cameraYawCurrent: Int = 0

    @OriginalMember(owner = "client!ta", name = "ab", descriptor = "Lclient!ec;")
    public var loginErrNeg3Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "bb", descriptor = "Lclient!ec;")
    public var loginErr16Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "cb", descriptor = "Lclient!ec;")
    public var loginErrNeg1Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "hb", descriptor = "Lclient!ec;")
    public var loginErrNeg2Line1: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "jb", descriptor = "Lclient!ec;")
    public var createAcctErrorLine: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "kb", descriptor = "Lclient!ec;")
    public var loginErr9Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "lb", descriptor = "I")
    public var cameraFollowYOffset: Int = 0

    @OriginalMember(owner = "client!ta", name = "mb", descriptor = "Lclient!ec;")
    public var loginErr26Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "nb", descriptor = "Lclient!ec;")
    public var loginErr12Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "qb", descriptor = "Lclient!ec;")
    private var badSessionIdDefaultText: JagString? = JagString.literal("Bad session id.")

    /**
     * Starts as the same object as badSessionIdDefaultText and relies on that field being declared
     * first.
     */
    @OriginalMember(owner = "client!ta", name = "tb", descriptor = "Lclient!ec;")
    public var loginErr10Line3: JagString? = badSessionIdDefaultText

    @OriginalMember(owner = "client!ta", name = "ub", descriptor = "Lclient!ec;")
    public var alreadyOnFriendListText: JagString? = friendAlreadyListedSuffix

    @OriginalMember(owner = "client!ta", name = "vb", descriptor = "Lclient!ec;")
    public var createAcctConnectLine2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "wb", descriptor = "Lclient!ec;")
    public var loginErr3Line1: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "yb", descriptor = "Lclient!ec;")
    public var loginErr18Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "zb", descriptor = "I")
    public var tabComponentCount: Int = 0

    /**
     * Starts at 128, unlike the other Int fields here, which start at 0; destroy leaves it and the
     * other Int fields unchanged.
     */
    @OriginalMember(owner = "client!ta", name = "Ab", descriptor = "I")
    public var cameraPitchCurrent: Int = 128

    @OriginalMember(owner = "client!ta", name = "Bb", descriptor = "Lclient!ec;")
    public var createAcctEmptyPassLine1: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Cb", descriptor = "Lclient!ec;")
    public var loginErr3Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Db", descriptor = "Lclient!ec;")
    public var loginErr20Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Xb", descriptor = "Lclient!ec;")
    private var try60SecsDefaultText: JagString? = JagString.literal("Try again in 60 secs...")

    /**
     * Starts as the same object as try60SecsDefaultText, declared just above it.
     */
    @OriginalMember(owner = "client!ta", name = "Gb", descriptor = "Lclient!ec;")
    public var loginErr5Line3: JagString? = try60SecsDefaultText

    @OriginalMember(owner = "client!ta", name = "Ib", descriptor = "Lclient!ec;")
    public var createAcctPromptLine: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Jb", descriptor = "Lclient!ec;")
    public var loginErr23Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Kb", descriptor = "Lclient!ec;")
    public var loginErr8Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Lb", descriptor = "Lclient!ec;")
    public var loginErr4Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Mb", descriptor = "Lclient!ec;")
    public var createAcctEmptyUserLine1: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Nb", descriptor = "Lclient!ec;")
    public var createAcctEmptyPassLine2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Pb", descriptor = "Lclient!ec;")
    public var loginErr10Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Qb", descriptor = "Lclient!ec;")
    public var loginErr11Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Rb", descriptor = "Lclient!ec;")
    public var loginErr22Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Sb", descriptor = "Lclient!ec;")
    public var loginErr6Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Tb", descriptor = "Lclient!ec;")
    public var loginErr7Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Yb", descriptor = "Lclient!ec;")
    public var loginErr17Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!ta", name = "Zb", descriptor = "Lclient!ec;")
    public var loginErr14Line2: JagString? = loginEmptyText

    @OriginalMember(owner = "client!e", name = "v", descriptor = "Lclient!ec;")
    private var STR_PASSWORD_COMPROMISED_BACKING: JagString? = JagString.literal("We suspect someone knows your password.")

    /**
     * Public alias that starts as the same object as the private backing field above;
     * STR_LOADED_FONTS and STR_VISIBILITY_MAP follow the same pairing.
     */
    @OriginalMember(owner = "client!e", name = "E", descriptor = "Lclient!ec;")
    public var STR_PASSWORD_COMPROMISED: JagString? = STR_PASSWORD_COMPROMISED_BACKING

    @OriginalMember(owner = "client!e", name = "K", descriptor = "Lclient!ec;")
    private var STR_LOADED_FONTS_BACKING: JagString? = JagString.literal("Loaded fonts")

    @OriginalMember(owner = "client!e", name = "B", descriptor = "Lclient!ec;")
    public var STR_LOADED_FONTS: JagString? = STR_LOADED_FONTS_BACKING

    @OriginalMember(owner = "client!e", name = "D", descriptor = "Lclient!ec;")
    public var STR_ERROR_LOADING_PROFILE: JagString? = JagString.literal(
            "Fehler beim Laden Ihres Spielcharakters."
    )

    @OriginalMember(owner = "client!m", name = "c", descriptor = "Lclient!ec;")
    public var STR_VIA_PREFIX: JagString? = JagString.literal("%0a - via: ")

    @OriginalMember(owner = "client!m", name = "j", descriptor = "Lclient!ec;")
    public var STR_RECONNECTING_DE: JagString? = JagString.literal(
            "Bitte warten Sie - es wird versucht, die Verbindung wiederherzustellen."
    )

    @OriginalMember(owner = "client!m", name = "B", descriptor = "Lclient!ec;")
    private var STR_VISIBILITY_MAP_DEFAULT: JagString? = JagString.literal("Prepared visibility map")

    @OriginalMember(owner = "client!m", name = "r", descriptor = "Lclient!ec;")
    public var STR_VISIBILITY_MAP: JagString? = STR_VISIBILITY_MAP_DEFAULT

    /**
     * Sets every nullable field in the object to null, aliases and the fields they copied alike;
     * any code that reads one of them afterwards and uses !! will throw.
     */
    @OriginalMember(owner = "client!ta", name = "e", descriptor = "(I)V")
    public fun destroy() {
        createAcctErrorLine = null
        loginErr13Line2 = null
        loginErrNeg3Line2 = null
        loginEmptyText = null
        loginErr17Line2 = null
        loginErrNeg1Line2 = null
        worldFullDefaultText = null
        loginErr25Line2 = null
        loginErr6Line2 = null
        loginErr3Line2 = null
        createAcctEmptyPassLine1 = null
        loginErr9Line2 = null
        loginErr10Line2 = null
        alreadyOnFriendListText = null
        loginErr22Line2 = null
        loginErr27Line2 = null
        COL_CYAN_TAG = null
        loginErr5Line3 = null
        createAcctEmptyUserLine2 = null
        loginFlameFirePalette = null
        loginErr18Line2 = null
        loginErr11Line2 = null
        try60SecsDefaultText = null
        loginErr16Line2 = null
        loginErr23Line2 = null
        loginErr26Line2 = null
        loginErr4Line2 = null
        loginErr3Line1 = null
        loginErr12Line2 = null
        createAcctPromptLine = null
        createAcctConnectLine2 = null
        loginErr7Line2 = null
        loginErr10Line3 = null
        createAcctConnectLine1 = null
        createAcctEmptyPassLine2 = null
        loginErr5Line2 = null
        friendAlreadyListedSuffix = null
        loginErr7Line1 = null
        badSessionIdDefaultText = null
        loginErrNeg2Line1 = null
        loginErr27Line1 = null
        loginErrDefaultLine2 = null
        loginErr24Line2 = null
        clientSettingsFile = null
        loginErr14Line2 = null
        loginErr8Line2 = null
        loginErrNeg2Line2 = null
        loginErr20Line2 = null
        createAcctEmptyUserLine1 = null
        STR_PASSWORD_COMPROMISED = null
        STR_PASSWORD_COMPROMISED_BACKING = null
        STR_LOADED_FONTS = null
        STR_LOADED_FONTS_BACKING = null
        STR_ERROR_LOADING_PROFILE = null
        STR_VIA_PREFIX = null
        STR_RECONNECTING_DE = null
        STR_VISIBILITY_MAP = null
        STR_VISIBILITY_MAP_DEFAULT = null
    }

    /**
     * Looks up or renders a 36x32 icon for itemId, and returns null when no inventory model exists
     * or the note overlay fails. For example, variant 1, itemId 995, count 1000 and shadow 0 give
     * the key 2^38 + 1000*65536 + 995 = 274943443939. Keys stay distinct only while itemId is
     * below 65536, count below 2^22 and variant below 4, because the parts are added, not masked.
     */
    @OriginalMember(owner = "client!ta", name = "a", descriptor = "(IIIZII)Lclient!h;")
    public fun getItemSprite(
        @OriginalArg(0) variant: Int,
        @OriginalArg(1) itemId: Int,
        @OriginalArg(3) placeholder: Boolean,
        @OriginalArg(4) shadow: Int,
        @OriginalArg(5) count: Int,
    ): Pix32? {
        // Cache key packs shadow colour, outline variant, item id and stack count.
        val cacheKey = (shadow.toLong() shl 40) +
            (variant.toLong() shl 38) +
            itemId.toLong() +
            (count.toLong() shl 16)

        var sprite: Pix32? = null
        // Placeholder renders skip the cache, both here and when storing at the end, so their 1.5x
        // zoom never replaces the normal sprite stored under the same key.
        if (!placeholder) {
            sprite = ObjType.objSpriteCache!!.get(cacheKey) as Pix32?
            if (sprite != null) {
                return sprite
            }
        }

        var objType = ObjTypeCache.getObjType(itemId)
        // The last of the ten slots whose threshold is nonzero and no more than count chooses the
        // item shown instead. For example, thresholds 2,3,4,5,25 with count 10 pick slot 3.
        // Because of the !!, countCo must exist whenever countObj does, and both need at least ten
        // entries.
        if (count > 1 && objType.countObj != null) {
            var countedItemId = -1
            for (index in 0 until 10) {
                if (count >= objType.countCo!![index] && objType.countCo!![index] != 0) {
                    countedItemId = objType.countObj!![index]
                }
            }
            if (countedItemId != -1) {
                objType = ObjTypeCache.getObjType(countedItemId)
            }
        }

        // Both early returns, here and for the note below, happen before the render target is
        // swapped, so nothing has to be restored on those paths.
        val inventoryModel = objType.getInventoryModel(1) ?: return null

        var notedSprite: Pix32? = null
        if (objType.noteTemplateItemId != -1) {
            // Renders the linked item as a placeholder with variant 1, no shadow and count 10;
            // being a placeholder, it gets the 1.5x zoom, no count text and no cache entry.
            notedSprite = getItemSprite(1, objType.noteLinkedItemId, true, 0, 10)
            if (notedSprite == null) {
                return null
            }
        }

        // Keeps the caller's pixel buffer, size and clip so that they can be put back once the
        // sprite has been drawn.
        val pixels = PixelRect.pixels
        val width = PixelRect.targetWidth
        val height = PixelRect.targetHeight
        val bounds = IntArray(4)
        PixelRect.saveClip(bounds)

        // Each render makes a new 36x32 sprite, makes it the global drawing target and clears it;
        // the raster centre is then set to (16,16).
        sprite = Pix32(36, 32)
        PixelRect.setTarget(sprite.pixels, 36, 32)
        PixelRect.clear()
        Viewport.resetScanlineClip()
        Viewport.setRasterCenter(16, 16)

        var zoom = objType.zoom2d
        Viewport.setLowQuality(false)
        // For example, a zoom2d of 2000 becomes 3000 for a placeholder and 2080 for variant 2; any
        // other variant keeps 2000.
        if (placeholder) {
            zoom = (zoom.toDouble() * 1.5).toInt()
        } else if (variant == 2) {
            zoom = (zoom.toDouble() * 1.04).toInt()
        }

        // Scales the xan2d entries of the sine and cosine tables by zoom and shifts right by 16.
        // For example, an entry of 32768 with zoom 2000 gives 1000. These offsets go into the last
        // two draw arguments.
        val sinOffset = (Pix3D.sineTable!![objType.xan2d] * zoom) shr 16
        val cosOffset = (Pix3D.cosineTable!![objType.xan2d] * zoom) shr 16
        // Runs before drawOrthoPerspective, whose fifth argument also adds half of modelBaseY.
        inventoryModel.calculateBoundsXZ()
        inventoryModel.drawOrthoPerspective(
            objType.yan2d,
            objType.zan2d,
            objType.xan2d,
            objType.xof2d,
            sinOffset + objType.yof2d + inventoryModel.modelBaseY / 2,
            cosOffset + objType.yof2d,
        )

        // The outlines add up: variant 1 draws an outline with 1, and variant 2 draws that one and
        // then a second with 16777215.
        if (variant >= 1) {
            sprite.outline(1)
        }
        if (variant >= 2) {
            sprite.outline(16777215)
        }
        // A shadow of 0 skips this step, and it also leaves the top bits of the cache key at zero.
        if (shadow != 0) {
            sprite.drawShadow(shadow)
        }

        // Makes the sprite the target again before the note image and count text are drawn onto
        // it.
        PixelRect.setTarget(sprite.pixels, 36, 32)

        // The note image is drawn at (0,0) after the outline and shadow passes, so those passes
        // never touch it.
        if (objType.noteTemplateItemId != -1) {
            notedSprite!!.draw(0, 0)
        }

        // Count text is left off for placeholders and for count -1, and also for count 1 unless
        // stackable is 1. For example, a non-stackable item with count 1 shows no number, while a
        // stackable one shows the value that formatStackValue gives for 1. The text is drawn at
        // (0,9).
        if (!placeholder && (objType.stackable == 1 || count != 1) && count != -1) {
            val font = LoginScreen.getTitleFont()!!
            font.drawStringColored(
                LoginMessageLines.formatStackValue(count),
                0,
                9,
                16776960,
                1,
            )
        }

        if (!placeholder) {
            ObjType.objSpriteCache!!.put(cacheKey, sprite)
        }

        // Puts back the caller's target and clip, then sets low quality to true whatever it was
        // before the call.
        PixelRect.setTarget(pixels, width, height)
        PixelRect.restoreClip(bounds)
        Viewport.resetScanlineClip()
        Viewport.setLowQuality(true)
        return sprite
    }

    /**
     * Sets the high detail flag first and then the scene pick flag, both to false.
     */
    @OriginalMember(owner = "client!ta", name = "a", descriptor = "(B)V")
    public fun resetScrollFlags() {
        HighDetailMode.setHighDetailMode(false)
        ScenePickFlags.setScenePickAltBranch(false)
    }
}
