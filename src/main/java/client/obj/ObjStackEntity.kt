package client.obj

import client.entity.Entity
import client.model.SoftwareModel
import kotlin.jvm.JvmField

/** One item pile entry on a ground tile; the scene draws its item model. */
class ObjStackEntity : Entity() {

    @JvmField var itemId: Int = 0
    @JvmField var count: Int = 0

    /**
     * Looked up on every access; count selects the stack-size variant of the item.
     */
    override val model: SoftwareModel?
        get() = ObjTypeCache.getObjType(itemId).getInventoryModel(count)
}
