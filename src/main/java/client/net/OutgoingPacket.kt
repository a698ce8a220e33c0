/*
 * Names every client-to-server packet by its opcode and maps a raw opcode back to a constant. The
 * companion's writeRandomDat copies a 24-byte block from a packet's current position into the
 * start of the client settings file, if one is open, and then moves the packet past that block.
 * The cursor moves by 24 whether the file is absent or the write throws, so code reading the
 * packet afterwards stays aligned either way.
 */
package client.net

import client.login.LoginMessagePool
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

enum class OutgoingPacket(val opcode: Int) {
    ACK_SCENE_HANDSHAKE(153),
    ACK_SCENE_READY(39),
    KEEP_ALIVE(232),

    LOGIN_HANDSHAKE_START(14),
    LOGIN_SEND_REVISION(15),
    LOGIN_SEND_GAME_STATE(16),
    LOGIN_SEND_DETAIL_MODE(18),

    WALK_NORMAL(184),
    WALK_VARIANT_2(24),
    WALK_VARIANT_3(110),
    WALK_VARIANT_205(205),
    /**
     * byOpcode(172) yields this constant, the same opcode that OutboundPacket.sendWidgetAction
     * writes.
     */
    WALK_WITH_REGION_CONTEXT(172),

    PLAYER_ACTION_OPTION_1(35),
    PLAYER_ACTION_OPTION_4(81),
    PLAYER_ACTION_OPTION_6(193),
    PLAYER_ACTION_OPTION_7(138),

    CLICK_WIDGET_OPTION_1(221),
    CLICK_WIDGET_OPTION_2(108),
    CLICK_WIDGET_OPTION_3(181),
    CLICK_WIDGET_OPTION_4(143),
    CLICK_WIDGET_OPTION_5(167),
    CLICK_WIDGET_OPTION_6(175),
    CLICK_WIDGET_OPTION_7(162),
    CLICK_WIDGET_OPTION_8(98),
    CLICK_WIDGET_OPTION_9(103),
    CLICK_WIDGET_OPTION_10(150),
    DRAG_WIDGET_INTO_SCROLL_CONTAINER(178),

    EXAMINE_ITEM_OR_LOC(9),
    NPC_GENERIC_ACTION(10),
    FOLLOW_PLAYER(31),
    REPORT_GROUND_ITEM(32),
    USE_ITEM_ON_NPC(37),
    EXAMINE_NPC(43),
    USE_ITEM_ON_OBJECT(44),
    CAST_SPELL_ON_TILE(45),
    PERFORM_EMOTE(50),
    VIEW_COMPASS(57),
    ROTATE_CAMERA_MINIMAP(63),
    ATTACK_NPC_LOW_LEVEL(67),
    ATTACK_NPC_HIGH_LEVEL(73),
    EXAMINE_OBJECT(75),
    SUBMIT_AVATAR_DESIGN(78),
    CAST_SPELL_ON_TILE_UI(80),
    EMOTE_SALUTE(96),
    EMOTE_YAWN(97),
    EMOTE_SIT(117),
    SLEEP_IN_BED(130),
    CONVERT_BANK_NOTE(137),
    SMELT_AT_FURNACE(144),
    INTERACT_BARBARIAN_TRAINING(158),
    DODGE_OBSTACLE(182),
    TALK_TO_NPC(185),
    EXAMINE_GROUND_ITEM(195),
    BANK_DEPOSIT_WITH_CONTEXT(204),
    ATTACK_GROUND_ITEM(208),
    TRAVERSE_AGILITY_OBSTACLE(214),
    CANCEL_MENU_ACTION(215),
    DANCE_OR_CONTEXT_ACTION(218),
    SELECT_SPELL(229),
    CHECK_QUEST_PROGRESS(231),
    CAST_SPELL_ON_NPC(238),
    STUDY_BOOK(241),
    BURY_BONES(250),
    CLIMB_OR_ATTACK_OBSTACLE(252),
    USE_TOOL_ON_OBJECT(253),

    INTERACT_WITH_OBJECT(112),
    CLOSE_ALL_INTERFACES(113),
    PICKPOCKET_NPC(115),
    USE_ALTAR_PRAYER(120),
    COOK_AT_RANGE(122),
    MINE_ROCK(174),
    REPAIR_OR_WIELD(149),
    FISH_AT_SPOT(170),

    NPC_DRAG_INTERACT(29),
    REMOVE_FRIEND(23),
    ADD_IGNORE(28),
    ADD_FRIEND(38),
    /**
     * Shares opcode 205 with WALK_VARIANT_205, which is declared first, so byOpcode(205) returns
     * that constant instead.
     */
    ADD_FRIEND_WITH_FLAG(205),
    REMOVE_FRIEND_ALT(239),
    KICK_CLAN_MEMBER(194),
    SEND_CLAN_MESSAGE(135),

    CS1_NUMERIC_ACTION(216),
    CS1_NAME_ACTION(36),
    CS1_STRING_ACTION(86),
    CS1_CHAT_MODE_CONFIG(69),
    CS1_PLAYER_ACTION(192),
    SEND_PUBLIC_CHAT(27),
    SEND_PRIVATE_MESSAGE(164),

    TRACK_MOUSE_MOVEMENT(119),
    TRACK_MOUSE_LEGACY(56),
    MOUSE_CLICK(242),
    UPDATE_CAMERA(211),
    SET_WINDOW_FOCUS(177),
    ACK_REFLECTION_CHECK(212),
    TOGGLE_CHAT_MODE(13),
    SEND_COMPASS_UPDATE(89);

    companion object {

        /**
         * Linear scan in declaration order, returning null when no constant carries the opcode.
         */
        fun byOpcode(op: Int): OutgoingPacket? = values().firstOrNull { it.opcode == op }

        @OriginalMember(owner = "client!bf", name = "a", descriptor = "(ILclient!jd;)V")
        fun writeRandomDat(
            @OriginalArg(1) packet: Packet
        ) {
            if (LoginMessagePool.clientSettingsFile != null) {
                try {
                    // Seeking to 0 on each call makes every call overwrite the same first 24 bytes
                    // of the file rather than append.
                    LoginMessagePool.clientSettingsFile!!.seek(0L)
                    // Copies the 24 bytes at the cursor. This relies on the buffer holding at
                    // least cursor + 24 bytes.
                    LoginMessagePool.clientSettingsFile!!.write(packet.buffer!!, packet.cursor, 24)
                } catch (ignore: Exception) {
                }
            }
            // Runs after the file step in every case, consuming the block; for example, a cursor
            // at 10 becomes 34.
            packet.cursor += 24
        }
    }
}
