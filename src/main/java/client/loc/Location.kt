/*
 * Plain data for one placed location in the scene: its model, world-space centre and height,
 * level, rotation, and the inclusive tile range it covers, plus uid, flags and drawing
 * bookkeeping. It has no behaviour of its own; other code fills and reads the fields.
 */
package client.loc

import client.entity.Entity
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A renderable location entry in the active scene.
 */
@OriginalClass("client!gb")
class Location {
    @OriginalMember(owner = "client!gb", name = "d", descriptor = "I")
    var centerX: Int = 0

    /**
     * tileMinX..tileMaxX and tileMinZ..tileMaxZ give the tile footprint, so a one-tile location
     * has equal min and max on each axis.
     */
    @OriginalMember(owner = "client!gb", name = "e", descriptor = "I")
    var tileMinZ: Int = 0

    @OriginalMember(owner = "client!gb", name = "g", descriptor = "I")
    var centerZ: Int = 0

    @OriginalMember(owner = "client!gb", name = "h", descriptor = "I")
    var tileMinX: Int = 0

    /**
     * Cycle stamp recording when this entry was last drawn, read alongside drawPriority when
     * ordering draws.
     */
    @OriginalMember(owner = "client!gb", name = "j", descriptor = "I")
    var drawCycle: Int = 0

    @JvmField
    @OriginalMember(owner = "client!gb", name = "l", descriptor = "Lclient!dd;")
    public var model: Entity? = null

    @OriginalMember(owner = "client!gb", name = "n", descriptor = "I")
    var centerY: Int = 0

    @OriginalMember(owner = "client!gb", name = "o", descriptor = "I")
    var rotation: Int = 0

    @OriginalMember(owner = "client!gb", name = "p", descriptor = "I")
    var drawPriority: Int = 0

    @OriginalMember(owner = "client!gb", name = "q", descriptor = "I")
    var tileMaxX: Int = 0

    @OriginalMember(owner = "client!gb", name = "r", descriptor = "I")
    var tileMaxZ: Int = 0

    @OriginalMember(owner = "client!gb", name = "s", descriptor = "I")
    var level: Int = 0

    @OriginalMember(owner = "client!gb", name = "m", descriptor = "I")
    var flags: Int = 0

    /**
     * Packed identifier for the location; LocSpawned unpacks the location id from bits 14 and up
     * of this form of value.
     */
    @JvmField
    @OriginalMember(owner = "client!gb", name = "u", descriptor = "I")
    public var uid: Int = 0
}
