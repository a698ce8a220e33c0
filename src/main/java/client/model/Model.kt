/*
 * Decodes a raw model file into parallel vertex and face arrays, merges several decoded models
 * into one, remaps face colours and textures, and produces a lit SoftwareModel. A Model comes from
 * bytes, through loadModelFromIndex or the byte constructor, or from concatenating other models.
 * recolour then edits faceColor and faceTexture in place, and calculateLighting reads the HSL
 * colours and emits one RGB value per face. Recolouring therefore has to happen before lighting,
 * because the SoftwareModel keeps only the derived RGB. The lit model gets copies of the vertex
 * and alpha arrays but shares the face index, texture and label arrays with this Model.
 */
package client.model

import client.cache.Js5Index
import client.net.Packet
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.sqrt

/**
 * An unlit model as decoded from the models archive (group = model id, file 0).
 *
 * File layout: u16 vertex count, u16 face count, u8 flags (bit 0 face textures, bit 1 face
 * alphas, bit 2 vertex labels); per vertex s16 x, s16 y, s16 z (y points down); per face u16 a,
 * u16 b, u16 c; per face u16 HSL colour; [bit 0] per face u16 texture (65535 none);
 * [bit 1] per face u8 alpha; [bit 2] per vertex u8 label.
 */
class Model {

    @JvmField var vertexCount: Int = 0
    @JvmField var vertexX: IntArray = IntArray(0)
    @JvmField var vertexY: IntArray = IntArray(0)
    @JvmField var vertexZ: IntArray = IntArray(0)
    @JvmField var faceCount: Int = 0
    @JvmField var faceA: IntArray = IntArray(0)
    @JvmField var faceB: IntArray = IntArray(0)
    @JvmField var faceC: IntArray = IntArray(0)
    @JvmField var faceColor: ShortArray = ShortArray(0)
    /**
     * Stays null unless flag bit 0 was set or a merged part had textures.
     */
    @JvmField var faceTexture: ShortArray? = null
    @JvmField var faceAlpha: ByteArray? = null
    /**
     * One label per vertex, grouping vertices for animation frames; null unless flag bit 2 was set
     * or a merged part had labels.
     */
    @JvmField var vertexLabel: IntArray? = null

    /**
     * Fields are read strictly in file order, so each read depends on the ones before it: vertices
     * are interleaved x, y, z per vertex, while face corners, colours and the optional blocks each
     * follow one another in full.
     */
    constructor(data: ByteArray) {
        val packet = Packet(data)
        vertexCount = packet.readUnsignedShort()
        faceCount = packet.readUnsignedShort()
        val flags = packet.readUnsignedByte()
        vertexX = IntArray(vertexCount)
        vertexY = IntArray(vertexCount)
        vertexZ = IntArray(vertexCount)
        for (v in 0 until vertexCount) {
            vertexX[v] = packet.readShort()
            vertexY[v] = packet.readShort()
            vertexZ[v] = packet.readShort()
        }
        faceA = IntArray(faceCount)
        faceB = IntArray(faceCount)
        faceC = IntArray(faceCount)
        for (f in 0 until faceCount) {
            faceA[f] = packet.readUnsignedShort()
            faceB[f] = packet.readUnsignedShort()
            faceC[f] = packet.readUnsignedShort()
        }
        faceColor = ShortArray(faceCount)
        for (f in 0 until faceCount) {
            faceColor[f] = packet.readUnsignedShort().toShort()
        }
        if ((flags and 1) != 0) {
            faceTexture = ShortArray(faceCount) { packet.readUnsignedShort().toShort() }
        }
        if ((flags and 2) != 0) {
            faceAlpha = ByteArray(faceCount) { packet.readUnsignedByte().toByte() }
        }
        if ((flags and 4) != 0) {
            vertexLabel = IntArray(vertexCount) { packet.readUnsignedByte() }
        }
    }

    /** Merges the first [count] non-null models into one. */
    constructor(models: Array<out Model?>, count: Int) {
        // The first pass only sums counts and decides which optional arrays to allocate, so every
        // array is sized once before copying begins.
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
        faceColor = ShortArray(faceCount)
        // -1 as a short is 65535 unsigned, the no-texture value, so faces from parts without
        // textures stay untextured; parts without alphas or labels likewise leave zeros.
        if (hasTextures) faceTexture = ShortArray(faceCount) { -1 }
        if (hasAlpha) faceAlpha = ByteArray(faceCount)
        if (hasLabels) vertexLabel = IntArray(vertexCount)
        var v0 = 0
        var f0 = 0
        for (i in 0 until count) {
            val m = models[i] ?: continue
            for (v in 0 until m.vertexCount) {
                vertexX[v0 + v] = m.vertexX[v]
                vertexY[v0 + v] = m.vertexY[v]
                vertexZ[v0 + v] = m.vertexZ[v]
                if (m.vertexLabel != null) vertexLabel!![v0 + v] = m.vertexLabel!![v]
            }
            for (f in 0 until m.faceCount) {
                // Face corners are shifted by the number of vertices already copied. For example,
                // if the first part has 4 vertices, a face (0, 1, 2) of the second part becomes
                // (4, 5, 6).
                faceA[f0 + f] = m.faceA[f] + v0
                faceB[f0 + f] = m.faceB[f] + v0
                faceC[f0 + f] = m.faceC[f] + v0
                faceColor[f0 + f] = m.faceColor[f]
                if (m.faceTexture != null) faceTexture!![f0 + f] = m.faceTexture!![f]
                if (m.faceAlpha != null) faceAlpha!![f0 + f] = m.faceAlpha!![f]
            }
            v0 += m.vertexCount
            f0 += m.faceCount
        }
    }

    /** Replaces each face colour from[i] by to[i], then each face texture likewise (config opcodes 40 and 41). */
    fun recolour(colourFrom: ShortArray?, colourTo: ShortArray?, textureFrom: ShortArray?, textureTo: ShortArray?) {
        // Pairs are applied in order, so a face recoloured by one pair can be matched again by a
        // later pair whose from equals that to.
        if (colourFrom != null) for (i in colourFrom.indices) recolorFace(colourFrom[i], colourTo!![i])
        if (textureFrom != null) for (i in textureFrom.indices) retextureFace(textureFrom[i], textureTo!![i])
    }

    fun recolorFace(from: Short, to: Short) {
        for (f in 0 until faceCount) {
            if (faceColor[f] == from) {
                faceColor[f] = to
            }
        }
    }

    fun retextureFace(from: Short, to: Short) {
        // Models without textures have nothing to remap.
        val textures = faceTexture ?: return
        for (f in 0 until faceCount) {
            if (textures[f] == from) {
                textures[f] = to
            }
        }
    }

    /**
     * Flat-shades every face against the light vector (lx, ly, lz): the HSL lightness is scaled
     * by `ambient + contrast * cos / 8` over 128, and the face colour is stored as RGB.
     */
    fun calculateLighting(ambient: Int, contrast: Int, lx: Int, ly: Int, lz: Int): SoftwareModel {
        // The light length is floored at 1 so that a zero light vector does not divide by zero.
        val lightLength = sqrt((lx * lx + ly * ly + lz * lz).toDouble()).coerceAtLeast(1.0)
        val rgb = IntArray(faceCount)
        for (f in 0 until faceCount) {
            val a = faceA[f]
            val b = faceB[f]
            val c = faceC[f]
            val ux = (vertexX[b] - vertexX[a]).toDouble()
            val uy = (vertexY[b] - vertexY[a]).toDouble()
            val uz = (vertexZ[b] - vertexZ[a]).toDouble()
            val wx = (vertexX[c] - vertexX[a]).toDouble()
            val wy = (vertexY[c] - vertexY[a]).toDouble()
            val wz = (vertexZ[c] - vertexZ[a]).toDouble()
            // The face normal is the cross product of edges a→b and a→c, so its direction follows
            // the winding order of the face.
            val nx = uy * wz - uz * wy
            val ny = uz * wx - ux * wz
            val nz = ux * wy - uy * wx
            val nLength = sqrt(nx * nx + ny * ny + nz * nz)
            // The dot product is negated, so a face whose normal points against the light vector
            // gets a positive cosine. Degenerate faces with a zero-length normal get 0, which
            // means ambient light only.
            val cos = if (nLength == 0.0) 0.0 else -(nx * lx + ny * ly + nz * lz) / (nLength * lightLength)
            // Faces turned away clamp to 0. For example, with ambient 64 and contrast 768, a face
            // square to the light gives level 64 + 768 / 8 = 160, and lightness 100 becomes 100 *
            // 160 / 128 = 125.
            val level = ambient + (cos.coerceAtLeast(0.0) * contrast / 8.0).toInt()
            val hsl = faceColor[f].toInt() and 0xffff
            var lightness = (hsl and 127) * level / 128
            // Lightness is kept within 2..126 so that fully lit or fully dark faces never reach
            // pure white or black.
            if (lightness < 2) lightness = 2
            if (lightness > 126) lightness = 126
            rgb[f] = hslToRgb(hsl shr 10 and 63, hsl shr 7 and 7, lightness)
        }
        // The face index, texture and label arrays are passed without copying, so they are shared
        // with this Model.
        return SoftwareModel(
            vertexCount,
            vertexX.copyOf(),
            vertexY.copyOf(),
            vertexZ.copyOf(),
            faceCount,
            faceA,
            faceB,
            faceC,
            rgb,
            faceTexture,
            faceAlpha?.copyOf(),
            vertexLabel,
        )
    }

    companion object {

        /** Decodes model [id], or null while its file is not loaded. */
        @JvmStatic
        fun loadModelFromIndex(index: Js5Index, id: Int): Model? {
            // A null file ends the load without decoding.
            val data = index.getFile(id, 0) ?: return null
            return Model(data)
        }

        /** 6-bit hue, 3-bit saturation, 7-bit lightness to 24-bit RGB. */
        @JvmStatic
        fun hslToRgb(hue: Int, saturation: Int, lightness: Int): Int {
            // The half-step offsets place each 6-bit hue and 3-bit saturation at the middle of its
            // bucket. For example, (0, 0, 64) gives h ≈ 0.0078, s = 0.0625, l = 0.5, q = 0.53125,
            // p = 0.46875, and the result is red 136, green 120, blue 120, which is 0x887878.
            val h = hue / 64.0 + 0.5 / 64.0
            val s = saturation / 8.0 + 0.0625
            val l = lightness / 128.0
            var r = l
            var g = l
            var b = l
            if (s != 0.0) {
                val q = if (l < 0.5) l * (1.0 + s) else l + s - l * s
                val p = 2.0 * l - q
                r = hueToChannel(p, q, h + 1.0 / 3.0)
                g = hueToChannel(p, q, h)
                b = hueToChannel(p, q, h - 1.0 / 3.0)
            }
            // Each channel is scaled by 256 and clamped, so 1.0 maps to 255 rather than 256.
            return ((r * 256.0).toInt().coerceIn(0, 255) shl 16) or
                ((g * 256.0).toInt().coerceIn(0, 255) shl 8) or
                (b * 256.0).toInt().coerceIn(0, 255)
        }

        private fun hueToChannel(p: Double, q: Double, t0: Double): Double {
            var t = t0
            // The hue offset wraps into 0..1 before the piecewise ramp: rising over the first
            // sixth, q up to one half, falling until two thirds, then p.
            if (t < 0.0) t += 1.0
            if (t > 1.0) t -= 1.0
            return when {
                6.0 * t < 1.0 -> p + (q - p) * 6.0 * t
                2.0 * t < 1.0 -> q
                3.0 * t < 2.0 -> p + (q - p) * (2.0 / 3.0 - t) * 6.0
                else -> p
            }
        }
    }
}
