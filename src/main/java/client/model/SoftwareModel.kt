/*
 * Holds a lit model as parallel arrays and changes its vertices in place for placement and
 * animation, then draws it with a simple painter's-order triangle fill. Instances come from
 * Model.calculateLighting, from the merge constructor, or from buildSharedAlt, which gives the
 * copy its own vertex arrays so transforms on it leave the source untouched. applyFrame groups
 * vertices by label once, caching the result in labelVertices, and passes each frame entry to
 * transform. There, a type-0 entry sets the pivot used by later rotate and scale entries in the
 * same frame. calculateBoundsXZ must be rerun after vertex changes for its fields to match, and
 * drawOrthoPerspective reads the Pix3D trig tables and writes into the PixelRect target.
 */
package client.model

import client.anim.AnimFrame
import client.entity.Entity
import client.gfx.Pix3D
import client.gfx.PixelRect
import client.world3d.Viewport
import kotlin.jvm.JvmField

/**
 * A lit model: vertices, faces and one flat RGB colour per face. Animation frames, scaling,
 * rotation and translation edit the vertices for real; drawing is a flat placeholder.
 */
class SoftwareModel : Entity {

    @JvmField var vertexCount: Int = 0
    @JvmField var vertexX: IntArray
    @JvmField var vertexY: IntArray
    @JvmField var vertexZ: IntArray
    @JvmField var faceCount: Int = 0
    @JvmField var faceA: IntArray
    @JvmField var faceB: IntArray
    @JvmField var faceC: IntArray
    @JvmField var faceRgb: IntArray
    @JvmField var faceTexture: ShortArray?
    @JvmField var faceAlpha: ByteArray?
    @JvmField var vertexLabel: IntArray?

    /** Vertex indices per label, built on first use from [vertexLabel]. */
    private var labelVertices: Array<IntArray?>? = null

    /**
     * Set through setPickable, and ORed across parts by the merge constructor.
     */
    @JvmField var pickable: Boolean = false

    /** Height above the base (the negated lowest y), valid after [calculateBoundsXZ]. */
    @JvmField var modelBaseY: Int = 0
    /**
     * Largest vertex y, never below 0 because the scan starts at 0; valid after calculateBoundsXZ.
     */
    @JvmField var maxY: Int = 0

    /** Largest horizontal distance of a vertex from the origin, valid after [calculateBoundsXZ]. */
    @JvmField var radiusXZ: Int = 0

    /**
     * The model is its own renderable, so Entity code can handle it the same way as entities that
     * hold one.
     */
    override val model: SoftwareModel?
        get() = this

    internal constructor(
        vertexCount: Int,
        vertexX: IntArray,
        vertexY: IntArray,
        vertexZ: IntArray,
        faceCount: Int,
        faceA: IntArray,
        faceB: IntArray,
        faceC: IntArray,
        faceRgb: IntArray,
        faceTexture: ShortArray?,
        faceAlpha: ByteArray?,
        vertexLabel: IntArray?,
    ) {
        this.vertexCount = vertexCount
        this.vertexX = vertexX
        this.vertexY = vertexY
        this.vertexZ = vertexZ
        this.faceCount = faceCount
        this.faceA = faceA
        this.faceB = faceB
        this.faceC = faceC
        this.faceRgb = faceRgb
        this.faceTexture = faceTexture
        this.faceAlpha = faceAlpha
        this.vertexLabel = vertexLabel
    }

    /** Merges the first [count] non-null models into one. */
    constructor(models: Array<out SoftwareModel?>, count: Int) {
        var hasTextures = false
        var hasAlpha = false
        var hasLabels = false
        for (i in 0 until count) {
            val m = models[i] ?: continue
            vertexCount += m.vertexCount
            faceCount += m.faceCount
            hasTextures = hasTextures || m.faceTexture != null
            hasAlpha = hasAlpha || m.faceAlpha != null
            hasLabels = hasLabels || m.vertexLabel != null
        }
        vertexX = IntArray(vertexCount)
        vertexY = IntArray(vertexCount)
        vertexZ = IntArray(vertexCount)
        faceA = IntArray(faceCount)
        faceB = IntArray(faceCount)
        faceC = IntArray(faceCount)
        faceRgb = IntArray(faceCount)
        // As in Model's merge, -1 fills faces from parts without textures with the no-texture
        // value, while missing alphas and labels stay 0.
        faceTexture = if (hasTextures) ShortArray(faceCount) { -1 } else null
        faceAlpha = if (hasAlpha) ByteArray(faceCount) else null
        vertexLabel = if (hasLabels) IntArray(vertexCount) else null
        var v0 = 0
        var f0 = 0
        for (i in 0 until count) {
            val m = models[i] ?: continue
            System.arraycopy(m.vertexX, 0, vertexX, v0, m.vertexCount)
            System.arraycopy(m.vertexY, 0, vertexY, v0, m.vertexCount)
            System.arraycopy(m.vertexZ, 0, vertexZ, v0, m.vertexCount)
            // The label copy runs only when the part has labels; hasLabels then guarantees the
            // merged array exists.
            if (m.vertexLabel != null) System.arraycopy(m.vertexLabel!!, 0, vertexLabel!!, v0, m.vertexCount)
            for (f in 0 until m.faceCount) {
                faceA[f0 + f] = m.faceA[f] + v0
                faceB[f0 + f] = m.faceB[f] + v0
                faceC[f0 + f] = m.faceC[f] + v0
                faceRgb[f0 + f] = m.faceRgb[f]
                if (m.faceTexture != null) faceTexture!![f0 + f] = m.faceTexture!![f]
                if (m.faceAlpha != null) faceAlpha!![f0 + f] = m.faceAlpha!![f]
            }
            // The merged model is pickable if any part was.
            pickable = pickable || m.pickable
            v0 += m.vertexCount
            f0 += m.faceCount
        }
    }

    /**
     * A copy with its own vertex arrays that shares the face data; the face alphas are shared
     * when [shareAlpha] is set and copied otherwise.
     */
    fun buildSharedAlt(shareAlpha: Boolean): SoftwareModel {
        val copy = SoftwareModel(
            vertexCount,
            vertexX.copyOf(),
            vertexY.copyOf(),
            vertexZ.copyOf(),
            faceCount,
            faceA,
            faceB,
            faceC,
            faceRgb,
            faceTexture,
            if (shareAlpha) faceAlpha else faceAlpha?.copyOf(),
            vertexLabel,
        )
        // Sharing the cached label table is consistent because vertexLabel is shared too, and each
        // copy still moves only its own vertices.
        copy.labelVertices = labelVertices
        return copy
    }

    /** Scales by x/128, y/128 and z/128. */
    fun scale(x: Int, y: Int, z: Int) {
        for (v in 0 until vertexCount) {
            // Integer division truncates toward zero, so 128 leaves a vertex unchanged and 256
            // doubles it, while small coordinates at small factors can collapse to 0.
            vertexX[v] = vertexX[v] * x / 128
            vertexY[v] = vertexY[v] * y / 128
            vertexZ[v] = vertexZ[v] * z / 128
        }
    }

    /** A quarter turn about the vertical axis. */
    fun rotateClockwise() {
        for (v in 0 until vertexCount) {
            val x = vertexX[v]
            // Maps (x, z) to (z, -x). For example, (1, 0, 0) becomes (0, 0, -1).
            vertexX[v] = vertexZ[v]
            vertexZ[v] = -x
        }
    }

    fun translate(x: Int, y: Int, z: Int) {
        for (v in 0 until vertexCount) {
            vertexX[v] += x
            vertexY[v] += y
            vertexZ[v] += z
        }
    }

    /** Computes [modelBaseY], [maxY] and [radiusXZ] from the current vertices. */
    fun calculateBoundsXZ() {
        // Starting min and max at 0 keeps the origin inside the bounds, so modelBaseY and maxY are
        // never negative.
        var minY = 0
        var maxY = 0
        var radius = 0
        for (v in 0 until vertexCount) {
            val y = vertexY[v]
            if (y < minY) minY = y
            if (y > maxY) maxY = y
            // The squared horizontal distance is compared, and the square root is taken once at
            // the end. For example, a vertex (3, -10, 4) gives 25, so radiusXZ is 5 and modelBaseY
            // is 10.
            val r = vertexX[v] * vertexX[v] + vertexZ[v] * vertexZ[v]
            if (r > radius) radius = r
        }
        modelBaseY = -minY
        this.maxY = maxY
        radiusXZ = Math.sqrt(radius.toDouble()).toInt()
    }

    fun setPickable(pickable: Boolean) {
        this.pickable = pickable
    }

    /**
     * A flat placeholder of the 3D rasteriser: turns the model by [zan] (roll), [yan] (yaw) and
     * [xan] (pitch), moves it by the offsets, projects it around the Viewport centre and fills
     * each face with its flat colour into the current PixelRect target, far faces first.
     */
    fun drawOrthoPerspective(yan: Int, zan: Int, xan: Int, xOff: Int, yOff: Int, zOff: Int) {
        val pixels = PixelRect.pixels ?: return
        val sin = Pix3D.sineTable ?: return
        val cos = Pix3D.cosineTable ?: return
        // The projection buffers are shared across calls and models, and grow only when they are
        // smaller than this vertex count.
        if (SoftwareModelCopy.projectedX == null || SoftwareModelCopy.projectedX!!.size < vertexCount) {
            SoftwareModelCopy.projectedX = IntArray(vertexCount)
            SoftwareModelCopy.projectedY = IntArray(vertexCount)
            SoftwareModelCopy.projectedZ = IntArray(vertexCount)
        }
        val px = SoftwareModelCopy.projectedX!!
        val py = SoftwareModelCopy.projectedY!!
        val pz = SoftwareModelCopy.projectedZ!!
        // Angles are masked to 0..2047, the table index range; the shr 16 below treats table
        // entries as fixed point with 16 fraction bits.
        val roll = zan and 2047
        val yaw = yan and 2047
        val pitch = xan and 2047
        for (v in 0 until vertexCount) {
            var x = vertexX[v]
            var y = vertexY[v]
            var z = vertexZ[v]
            if (roll != 0) {
                val t = (y * sin[roll] + x * cos[roll]) shr 16
                y = (y * cos[roll] - x * sin[roll]) shr 16
                x = t
            }
            if (yaw != 0) {
                val t = (z * sin[yaw] + x * cos[yaw]) shr 16
                z = (z * cos[yaw] - x * sin[yaw]) shr 16
                x = t
            }
            if (pitch != 0) {
                val t = (y * cos[pitch] - z * sin[pitch]) shr 16
                z = (y * sin[pitch] + z * cos[pitch]) shr 16
                y = t
            }
            x += xOff
            y += yOff
            z += zOff
            pz[v] = z
            // Vertices nearer than 50 get no projected position. The projection scales by 512 / z,
            // so x = 100 at z = 512 lands 100 pixels right of centre.
            if (z >= 50) {
                px[v] = Viewport.centerX + (x shl 9) / z
                py[v] = Viewport.centerY + (y shl 9) / z
            }
        }
        // A face is dropped whenever any corner is nearer than 50. The rest are sorted by
        // descending summed depth, so farther faces are painted first and nearer ones overwrite
        // them.
        val order = (0 until faceCount).filter {
            pz[faceA[it]] >= 50 && pz[faceB[it]] >= 50 && pz[faceC[it]] >= 50
        }.sortedByDescending { pz[faceA[it]] + pz[faceB[it]] + pz[faceC[it]] }
        for (f in order) {
            val alpha = faceAlpha?.get(f)?.toInt()?.and(0xff) ?: 0
            // Faces with alpha 255 are skipped; every other alpha is filled opaque.
            if (alpha == 255) {
                continue
            }
            // A colour of 0 is drawn as 1, so a drawn face never writes a 0 pixel.
            fillTriangle(pixels, px[faceA[f]], py[faceA[f]], px[faceB[f]], py[faceB[f]], px[faceC[f]], py[faceC[f]], if (faceRgb[f] == 0) 1 else faceRgb[f])
        }
    }

    private fun fillTriangle(pixels: IntArray, x0: Int, y0: Int, x1: Int, y1: Int, x2: Int, y2: Int, rgb: Int) {
        // Twice the signed triangle area; its sign gives the winding, so the inside test below
        // accepts either winding, and zero-area triangles are skipped.
        val area = (x1 - x0).toLong() * (y2 - y0) - (x2 - x0).toLong() * (y1 - y0)
        if (area == 0L) {
            return
        }
        // The bounding box is clipped to the PixelRect clip rectangle, and the right and bottom
        // limits are exclusive.
        val minX = maxOf(PixelRect.clipLeft, minOf(x0, minOf(x1, x2)))
        val maxX = minOf(PixelRect.clipRight - 1, maxOf(x0, maxOf(x1, x2)))
        val minY = maxOf(PixelRect.clipTop, minOf(y0, minOf(y1, y2)))
        val maxY = minOf(PixelRect.clipBottom - 1, maxOf(y0, maxOf(y1, y2)))
        val width = PixelRect.targetWidth
        for (y in minY..maxY) {
            for (x in minX..maxX) {
                // The three edge functions sum to the area. For the triangle (0,0), (4,0), (0,4),
                // with area 16, pixel (1,1) gives 8, 4 and 4, all non-negative, so it is inside.
                val w0 = (x1 - x).toLong() * (y2 - y) - (x2 - x).toLong() * (y1 - y)
                val w1 = (x2 - x).toLong() * (y0 - y) - (x0 - x).toLong() * (y2 - y)
                val w2 = (x0 - x).toLong() * (y1 - y) - (x1 - x).toLong() * (y0 - y)
                val inside = if (area > 0) w0 >= 0 && w1 >= 0 && w2 >= 0 else w0 <= 0 && w1 <= 0 && w2 <= 0
                if (inside) {
                    val i = y * width + x
                    // The index is also checked against the buffer length, which guards writes
                    // when the clip rectangle exceeds the buffer.
                    if (i >= 0 && i < pixels.size) {
                        pixels[i] = rgb
                    }
                }
            }
        }
    }

    /**
     * Applies one animation frame: each entry transforms the vertices of its base group's
     * labels (0 origin, 1 translate, 2 rotate in 256ths of a turn, 3 scale with 128 = 1).
     */
    fun applyFrame(frame: AnimFrame) {
        // A frame without a base, or a model without labels, is left unchanged.
        val base = frame.animBase ?: return
        val groups = getLabelVertices() ?: return
        // The pivot starts at the origin for each frame, so a rotate or scale with no earlier
        // type-0 entry turns around (0, 0, 0).
        originX = 0
        originY = 0
        originZ = 0
        for (i in 0 until frame.length) {
            val group = frame.bases[i]
            // Entries whose group has no label list are skipped.
            val labels = base.labels[group] ?: continue
            transform(base.types[group], labels, groups, frame.transformX[i], frame.transformY[i], frame.transformZ[i])
        }
    }

    private var originX = 0
    private var originY = 0
    private var originZ = 0

    /**
     * Built once with a counting sort and cached. For example, labels [2, 0, 2] give counts [1, 0,
     * 2] and groups [[1], [], [0, 2]]. Labels must be non-negative.
     */
    private fun getLabelVertices(): Array<IntArray?>? {
        if (labelVertices != null) {
            return labelVertices
        }
        val labels = vertexLabel ?: return null
        var max = 0
        for (v in 0 until vertexCount) {
            if (labels[v] > max) max = labels[v]
        }
        val counts = IntArray(max + 1)
        for (v in 0 until vertexCount) counts[labels[v]]++
        val result = arrayOfNulls<IntArray>(max + 1)
        for (l in 0..max) result[l] = IntArray(counts[l])
        // Counts are reset and reused as fill positions for the second pass.
        counts.fill(0)
        for (v in 0 until vertexCount) {
            val l = labels[v]
            result[l]!![counts[l]++] = v
        }
        labelVertices = result
        return result
    }

    private fun transform(type: Int, labels: IntArray, groups: Array<IntArray?>, dx: Int, dy: Int, dz: Int) {
        if (type == 0) {
            var count = 0
            var sx = 0
            var sy = 0
            var sz = 0
            for (label in labels) {
                // Labels beyond the largest label present in the model are ignored.
                if (label >= groups.size) continue
                for (v in groups[label]!!) {
                    sx += vertexX[v]
                    sy += vertexY[v]
                    sz += vertexZ[v]
                    count++
                }
            }
            // The pivot is the integer mean of the listed vertices plus the offset. For example, x
            // values 10 and 20 with dx 5 give originX 20. With no vertices, the offset alone is
            // used.
            if (count > 0) {
                originX = sx / count + dx
                originY = sy / count + dy
                originZ = sz / count + dz
            } else {
                originX = dx
                originY = dy
                originZ = dz
            }
            return
        }
        for (label in labels) {
            if (label >= groups.size) continue
            for (v in groups[label]!!) {
                when (type) {
                    1 -> {
                        vertexX[v] += dx
                        vertexY[v] += dy
                        vertexZ[v] += dz
                    }
                    2 -> {
                        val sin = Pix3D.sineTable!!
                        val cos = Pix3D.cosineTable!!
                        var x = vertexX[v] - originX
                        var y = vertexY[v] - originY
                        var z = vertexZ[v] - originZ
                        // Each 8-bit angle is multiplied by 8 to index the 2048-entry tables, so
                        // 64 is a quarter turn. Rotation applies roll, then pitch, then yaw, about
                        // the current pivot.
                        val pitch = (dx and 255) * 8
                        val yaw = (dy and 255) * 8
                        val roll = (dz and 255) * 8
                        if (roll != 0) {
                            val t = (y * sin[roll] + x * cos[roll]) shr 16
                            y = (y * cos[roll] - x * sin[roll]) shr 16
                            x = t
                        }
                        if (pitch != 0) {
                            val t = (y * cos[pitch] - z * sin[pitch]) shr 16
                            z = (y * sin[pitch] + z * cos[pitch]) shr 16
                            y = t
                        }
                        if (yaw != 0) {
                            val t = (z * sin[yaw] + x * cos[yaw]) shr 16
                            z = (z * cos[yaw] - x * sin[yaw]) shr 16
                            x = t
                        }
                        vertexX[v] = x + originX
                        vertexY[v] = y + originY
                        vertexZ[v] = z + originZ
                    }
                    3 -> {
                        // Each vertex is scaled about the pivot with 128 as unity, so 256 doubles
                        // its distance from the pivot. Types other than 0 to 3 leave vertices
                        // unchanged.
                        vertexX[v] = (vertexX[v] - originX) * dx / 128 + originX
                        vertexY[v] = (vertexY[v] - originY) * dy / 128 + originY
                        vertexZ[v] = (vertexZ[v] - originZ) * dz / 128 + originZ
                    }
                }
            }
        }
    }
}
