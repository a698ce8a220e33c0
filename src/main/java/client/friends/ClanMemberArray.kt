/*
 * Holds the clan member array, and on destroy nulls it along with four static fields owned by
 * other objects, dropping their references.
 */
package client.friends

import client.chat.ChatEffectCommands
import client.login.LoginScreen
import client.scene.UnderlayBlend
import client.ui.HookRequest

object ClanMemberArray {

    var clanMembers: Array<ClanMember?>? = null

    fun destroy() {
        ChatEffectCommands.chatMessages = null
        LoginScreen.titleFlameSprites = null
        clanMembers = null
        HookRequest.hookRequestList = null
        UnderlayBlend.underlayFloorData = null
    }
}
