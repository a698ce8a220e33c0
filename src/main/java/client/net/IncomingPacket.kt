/*
 * Names every server-to-client packet by its opcode and keeps shared state for the packet being
 * read: the current opcode, its payload size, an idle timer and the last scene packet type. All
 * four are mutable companion fields that start at 0. packetSizes gives a size for each opcode by
 * array index, separately from the enum. byOpcode turns a raw opcode back into a constant. The
 * enum holds no sizes, so a new packet needs both a constant here and a matching entry in
 * packetSizes.
 */
package client.net

import org.openrs2.deob.annotation.OriginalMember
import kotlin.jvm.JvmField

enum class IncomingPacket(val opcode: Int) {

    OPEN_MAIN_INTERFACE(27),
    INSTALL_INTERFACE_OVERLAY(111),
    REBUILD_INTERFACE_TREE(224),
    CLOSE_ALL_INTERFACES(74),
    ANIMATE_WIDGET(142),
    SET_WIDGET_MODEL(210),
    SET_WIDGET_ITEM(92),
    SET_INTERFACE_COLOUR_SCHEME(254),
    HIGHLIGHT_INTERFACE_TAB(232),

    UPDATE_PLAYERS(2),
    UPDATE_NPCS(36),
    INIT_LOCAL_PLAYER(33),
    FORCE_PLAYER_MOVEMENT(38),
    PLAY_PLAYER_ANIMATION(112),
    UPDATE_PLAYER_APPEARANCE(201),
    CHANGE_PLAYER_NAME(160),
    RESPAWN_PLAYER(247),

    UPDATE_REGION(244),

    UPDATE_SKILL(99),
    UPDATE_SKILL_COMPACT(5),
    SHOW_XP_DROP(94),
    UPDATE_ALT_STAT(197),
    SET_RUN_ENERGY(10),
    CONSUME_RUN_ENERGY(59),
    SET_PLAYER_WEIGHT(122),
    SET_ACTIVE_PRAYERS(39),

    UPDATE_INVENTORY(106),
    UPDATE_BANK_SLOT(184),
    DROP_INVENTORY_ITEM(25),
    UPDATE_TRADE_OFFER(68),
    UNEQUIP_ITEM(89),

    SET_ITEM_EXAMINE_TEXT(209),
    RECEIVE_CHAT_MESSAGE(77),
    SET_FRIEND_LIST(42),
    SET_FRIEND_EXTRA_DATA(238),
    UPDATE_FRIEND_STATUS(137),
    UPDATE_CLAN_CHAT(161),
    UPDATE_CLAN_MEMBERSHIP(46),
    SET_CHAT_FILTER_MODE(41),
    SHOW_OVERHEAD_TEXT(239),

    SET_MINIMAP_FLAG(73),
    SET_MINIMAP_DOT(134),
    SET_HINT_ARROW(130),
    UPDATE_HINT_ARROW_TARGET(188),
    SHOW_TUTORIAL_HINT(169),
    RESET_CAMERA_POSITION(119),

    SET_SOUND_VOLUME(55),
    PLAY_MUSIC_TRACK(124),

    SHOW_HIT_SPLAT(212),
    APPLY_EFFECT_TIMER(171),
    ANIMATE_SCENE_OBJECT(207),
    UPDATE_SCENE_OBJECT(208),
    UPDATE_WORLD_STATE(4),
    UPDATE_QUEST_STATUS(51),
    UPDATE_SPELL_AVAILABILITY(76),
    TRIGGER_SKILL_CAPE_PERK(222),
    UNLOCK_GAMEPLAY_FEATURE(108),
    RESTRICT_PLAYER_INPUT(237),
    REMOVE_PLAYER_RESTRICTION(190),
    SHOW_LOGOUT_WARNING(175),
    RESET_CLIENT_STATE(45),
    SAVE_CLIENT_SETTINGS(231),
    LOGOUT_PLAYER(115),
    REFRESH_VARBIT_CONFIG(213),
    SET_MOVEMENT_TYPE(110),
    /**
     * Shares opcode 244 with UPDATE_REGION, which is declared first, so byOpcode(244) returns
     * UPDATE_REGION and never this constant.
     */
    SET_VARP_LARGE(244),
    /**
     * Likewise shares 201 with UPDATE_PLAYER_APPEARANCE, so byOpcode(201) returns that earlier
     * constant.
     */
    SET_VARP_SMALL(201),

    ADD_GROUND_ITEM(26),
    REMOVE_GROUND_ITEM(32),
    ADD_GROUND_ITEM_FROM_PLAYER(103),
    UPDATE_GROUND_ITEM_AMOUNT(138),
    SPAWN_LOCATION(105),
    UPDATE_LOCATION(147),
    REMOVE_LOCATION(150),
    SPAWN_SPOT_ANIMATION(120),
    SPAWN_NPC_WITH_ANIMATION(164),
    SPAWN_PROJECTILE(82),
    PLAY_POSITIONAL_SOUND(195);

    companion object {

        @OriginalMember(owner = "client!mc", name = "e", descriptor = "I")
        var currentPacketOpcode: Int = 0

        @OriginalMember(owner = "client!ee", name = "K", descriptor = "I")
        var serverIdleTimer: Int = 0

        @OriginalMember(owner = "client!ee", name = "R", descriptor = "I")
        var lastScenePacketType: Int = 0

        /**
         * Size of the packet currently being read, kept apart from the packetSizes table below.
         * That table has 16 rows of 16, so 256 entries, and any opcode byte from 0 to 255 indexes
         * it. For example, packetSizes[5] is 6 for UPDATE_SKILL_COMPACT, while packetSizes[2] is
         * -2 for UPDATE_PLAYERS. A negative value cannot be a byte count, so it has to be handled
         * apart from fixed sizes.
         */
        @OriginalMember(owner = "client!qd", name = "ib", descriptor = "I")
        var packetSize = 0

        // Payload size indexed by incoming opcode
        @JvmField
        val packetSizes = intArrayOf(
            0, 0, -2, 0, -2, 6, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 5, 2, 0, 0, 0, 0,
            3, -2, 0, 0, -2, 0, 8, 2, 0, -2, -2, 0, 0, 3, 11, 0,
            0, 0, 0, -2, 0, 0, 0, 6, 0, 6, 0, 4, 0, 0, 0, 0,
            0, 0, 0, 0, -1, 0, 0, 0, 0, 3, -2, 0, 6, -1, 0, 0,
            0, 0, 15, 0, 0, 0, 0, 0, 0, -2, 0, 0, 10, 0, -1, 0,
            0, 0, 0, 5, 0, 0, 0, 7, 0, 4, -2, 0, 2, 0, 1, 7,
            5, 0, 0, 2, 0, 0, 0, 24, 6, 0, 1, 0, 0, 0, 0, 0,
            0, 0, 5, 0, 0, 0, 0, 0, 0, 2, 7, 0, 0, 0, 6, 0,
            0, 0, 0, 4, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 12, 0, 0, 14, 0, 0, 0, 0, -2, 0, 10, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 5, 0, 1, 0, 0, 0, 3, 0, 0, 0, 0, 0, 2,
            6, 6, 6, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0,
            -2, 0, 0, 0, 0, 0, 0, -2, 6, 0, 0, 0, 0, 4, -1, 8,
            0, 0, 0, 0, 6, 0, 0, 4, 0, 0, 0, 0, 0, 0, 4, 0
        )

        /**
         * Scans the constants in declaration order, copying the values() array on each call.
         * Returns the first match, or null for an opcode no constant uses, such as 0.
         */
        fun byOpcode(op: Int): IncomingPacket? = values().firstOrNull { it.opcode == op }
    }
}
