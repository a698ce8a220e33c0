package client.entity

import client.model.SoftwareModel
import client.util.DoublyLinkable

/**
 * Anything the scene can hold and draw: models, ground item stacks, NPCs and players. The scene
 * asks for [model] when it draws the entity.
 */
abstract class Entity : DoublyLinkable() {

    /** The model to draw this frame, or null when there is nothing to draw. */
    abstract val model: SoftwareModel?
}
