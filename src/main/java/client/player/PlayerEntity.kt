package client.player

import client.entity.PathingEntity
import client.i18n.JagString
import client.model.SoftwareModel
import kotlin.jvm.JvmField

/** A player in the scene. Appearance and model building are not part of this build. */
class PlayerEntity : PathingEntity() {

    @JvmField var name: JagString? = null

    /** Staff rank: 0 player, 1 moderator, 2 administrator. */
    @JvmField var rights: Int = 0

    /** A player is shown once its name (sent with its appearance) is known. */
    override val isVisible: Boolean
        get() = name != null

    override val model: SoftwareModel?
        get() = null
}
