/*
 * Loads sprites from a Js5Index in two steps. First the bytes of one group file, or of a group's
 * single file, are fetched and passed to LoginScreen.decodeSpriteGroup. Then a builder that takes
 * no arguments creates the sprite object. The Boolean loaders report whether any bytes were found.
 * The sprite loaders call a builder only after a true result and return null otherwise.
 */
package client.gfx

import client.cache.Js5Index
import client.i18n.JagString
import client.login.LoginScreen
import client.worldlist.WorldListState

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object SpriteSetLoader {

	@OriginalMember(owner = "client!sc", name = "Bb", descriptor = "I")
	var spriteAtlasHeight = 0

	/**
	 * The body is empty, so calling this clears nothing, not even spriteAtlasHeight.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!ge", name = "h", descriptor = "(B)V")
	fun destroy() {
	}

	@JvmStatic
	@OriginalMember(owner = "client!df", name = "a", descriptor = "(ILclient!ea;II)Z")
	fun loadSpriteFile(@OriginalArg(0) groupId: Int, @OriginalArg(1) archive: Js5Index, @OriginalArg(3) fileId: Int): Boolean {
		// When the archive returns no file, the method returns false before decodeSpriteGroup is
		// called.
		val file = archive.getFile(groupId, fileId) ?: return false
		LoginScreen.decodeSpriteGroup(file)
		return true
	}

	@JvmStatic
	@OriginalMember(owner = "client!ge", name = "a", descriptor = "(Lclient!ea;IB)Z")
	fun loadSpriteSet(@OriginalArg(0) archive: Js5Index, @OriginalArg(1) groupId: Int): Boolean {
		// Unlike loadSpriteFile, this reads the group's single file.
		val data = archive.getFileSingleDecrypted(groupId) ?: return false
		LoginScreen.decodeSpriteGroup(data)
		return true
	}

	@OriginalMember(owner = "client!hc", name = "a", descriptor = "(ILclient!ea;I)Lclient!hb;")
	fun loadSprite8(@OriginalArg(1) archive: Js5Index, @OriginalArg(2) groupId: Int): Pix8? {
		return if (loadSpriteSet(archive, groupId)) Pix8.buildChatFontPix8() else null
	}

	@OriginalMember(owner = "client!aa", name = "a", descriptor = "(Lclient!ea;Lclient!ec;Lclient!ec;I)Lclient!h;")
	fun loadSpriteByName(@OriginalArg(0) archive: Js5Index, @OriginalArg(1) fileName: JagString, @OriginalArg(2) groupName: JagString): Pix32? {
		// The file name is looked up inside the group found by name.
		val groupId = archive.getGroupIdByName(groupName)
		val fileId = archive.getFileIdByName(fileName, groupId)
		return loadSprite(fileId, archive, groupId)
	}

	@OriginalMember(owner = "client!f", name = "a", descriptor = "(ILclient!ea;II)Lclient!h;")
	fun loadSprite(@OriginalArg(0) spriteIndex: Int, @OriginalArg(1) archive: Js5Index, @OriginalArg(2) groupId: Int): Pix32? {
		// The argument order differs from loadSpriteFile: spriteIndex is passed as its fileId.
		return if (loadSpriteFile(groupId, archive, spriteIndex)) WorldListState.createIndexedSprite() else null
	}
}
