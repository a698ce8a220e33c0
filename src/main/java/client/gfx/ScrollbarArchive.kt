package client.gfx

import client.net.GameStreamConnection

import org.openrs2.deob.annotation.OriginalMember

/**
 * Holds the scrollbar image and sprite frames; both stay null until assigned elsewhere and are
 * read as nullable.
 */
object ScrollbarArchive {

	/**
	 * The right half of the title background.
	 */
	@OriginalMember(owner = "client!gb", name = "f", descriptor = "Lclient!h;")
	var titleRightHalfSprite: Pix32? = null

	/**
	 * Decoded scrollbar sprite frames.
	 */
	@OriginalMember(owner = "client!oa", name = "z", descriptor = "[Lclient!hb;")
	var scrollbarSprites: Array<Pix8?>? = null

	/**
	 * Releases the scrollbar sprites and clears the shared game stream reference.
	 */
	@OriginalMember(owner = "client!ud", name = "e", descriptor = "(I)V")
	fun destroy() {
		// Only the sprite frames are cleared here; titleRightHalfSprite keeps its value.
		scrollbarSprites = null
		// Clearing the shared stream here means any later use must check for null or reconnect.
		GameStreamConnection.gameStream = null
	}

	@OriginalMember(owner = "client!ud", name = "Z", descriptor = "I")
	const val MOD_ICON_BORDER_COLOR = 7759444

	@OriginalMember(owner = "client!qa", name = "c", descriptor = "I")
	const val SCROLLBAR_TRACK_COLOR = 2301979
}
