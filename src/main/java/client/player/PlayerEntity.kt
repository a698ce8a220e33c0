package client.player

import client.anim.SeqType
import client.cache.Js5MasterProvider
import client.entity.PathingEntity
import client.i18n.JagString
import client.model.Model
import client.model.SoftwareModel
import client.obj.ObjTypeCache
import client.util.LruCache
import kotlin.jvm.JvmField

/**
 * A player in the scene. Its appearance (from the UPDATE_PLAYERS name block) is the obj worn in
 * each body slot and a colour index per colour slot; [model] merges the worn objs' models,
 * recoloured through the PlayerAppearance tables, and poses it with the playing sequence.
 */
class PlayerEntity : PathingEntity() {

    @JvmField var name: JagString? = null

    /** Staff rank: 0 player, 1 moderator, 2 administrator. */
    @JvmField var rights: Int = 0

    @JvmField var combatLevel: Int = 0

    /** The obj id worn in each body slot (`PlayerAppearance.bodyPartSlots`), -1 for none. */
    @JvmField var wornObjs: IntArray = IntArray(BODY_SLOTS) { -1 }

    /** The colour index picked for each colour slot (an index into that slot's swatch row). */
    @JvmField var colours: IntArray = IntArray(COLOUR_SLOTS)

    /** A hash of [wornObjs] and [colours]: the key of the built model in [appearanceModelCache]. */
    @JvmField var appearanceHash: Long = 0L

    /** A player is shown once its name (sent with its appearance) is known. */
    override val isVisible: Boolean
        get() = name != null

    /** Stores a new appearance and its hash. */
    fun setAppearance(objs: IntArray, colourIndices: IntArray) {
        // The arrays are kept by reference, and the hash is computed only here. Changing them
        // afterwards leaves appearanceHash stale.
        wornObjs = objs
        colours = colourIndices
        var hash = 0L
        // Empty slots (-1) count too. Example: objs [5], colours [2] gives (0*31+5)*31+2 = 157.
        // Long arithmetic wraps on overflow.
        for (obj in objs) hash = hash * 31 + obj
        for (c in colourIndices) hash = hash * 31 + c
        appearanceHash = hash
    }

    override val model: SoftwareModel?
        get() {
            // A player wearing no obj at all has no model.
            if (wornObjs.all { it < 0 }) return null
            val base = baseModel() ?: return null
            // An action sequence poses the model only once its delay has run out.
            val seq = if (seqId != -1 && seqDelay == 0) SeqType.getSeqType(seqId) else null
            // The movement sequence is skipped when it is the ready pose and an action sequence is
            // playing.
            val moving = if (movementSeqId != -1 && (movementSeqId != readySeqId || seq == null)) SeqType.getSeqType(movementSeqId) else null
            val posed = when {
                seq != null -> seq.applyTransformSpotAnimModel(base, seqFrame)
                moving != null -> moving.applyTransformSpotAnimModel(base, movementSeqFrame)
                else -> base.buildSharedAlt(true)
            }
            posed.calculateBoundsXZ()
            // modelHeight follows the posed model, so it changes with the animation frame.
            modelHeight = posed.modelBaseY
            posed.setPickable(true)
            return posed
        }

    /** The lit, recoloured merge of the worn objs' models (cached by [appearanceHash]); null while a model is not loaded. */
    private fun baseModel(): SoftwareModel? {
        val cache = appearanceModelCache
        val cached = cache?.get(appearanceHash) as SoftwareModel?
        if (cached != null) return cached
        val index = Js5MasterProvider.js5ModelIndex ?: return null
        val parts = arrayOfNulls<Model>(wornObjs.size)
        var count = 0
        for (obj in wornObjs) {
            if (obj < 0) continue
            // If one part is not loaded, the whole build is abandoned and nothing is cached, so
            // the next frame tries again.
            parts[count++] = Model.loadModelFromIndex(index, ObjTypeCache.getObjType(obj).modelId) ?: return null
        }
        // A single part is used as-is, without a merge.
        val merged = if (count == 1) parts[0]!! else Model(parts, count)
        recolour(merged)
        val lit = merged.calculateLighting(64, 850, -30, -50, -30)
        // Only the lit, recoloured model is cached, so recolouring and lighting run once per
        // appearance hash.
        cache?.put(appearanceHash, lit)
        return lit
    }

    /**
     * Colour slot i of a worn model is painted in two base colours: `PlayerAppearance.bodyColors[i]`
     * becomes `bodyColorSwatches[i][c]`, and the first entry of `PlayerDesignDefaults.bodyPartBaseColors[i]`
     * becomes its entry c, where c is [colours] of slot i; an index past a row leaves that colour.
     */
    private fun recolour(model: Model) {
        val sources = PlayerAppearance.bodyColors
        val swatches = PlayerAppearance.bodyColorSwatches
        val shades = PlayerDesignDefaults.bodyPartBaseColors
        for (i in colours.indices) {
            val c = colours[i]
            val row = swatches?.getOrNull(i)
            // A missing table, a slot past the table, or an index outside the row leaves that
            // colour unchanged.
            if (sources != null && i < sources.size && row != null && c in row.indices) model.recolorFace(sources[i], row[c])
            val shadeRow = shades?.getOrNull(i)
            // The range starts at 1 because entry 0 is the base colour itself, so index 0 changes
            // nothing.
            if (shadeRow != null && c in 1 until shadeRow.size) model.recolorFace(shadeRow[0], shadeRow[c])
        }
    }

    companion object {
        /**
         * Sizes of wornObjs and colours. setAppearance does not check the lengths it is given.
         */
        const val BODY_SLOTS = 12
        const val COLOUR_SLOTS = 5

        /** Built appearance models by [appearanceHash]. */
        @JvmField
        var appearanceModelCache: LruCache? = LruCache(50)
    }
}
