/*
 * Builds two 13-row lookup tables and five six-slot int arrays when the object is first loaded,
 * and destroy drops all seven references. Row n of overlayTriangles lists triangles as groups of
 * four ints. Row n of overlayVertexIndices has one entry per vertex number those triangles use, so
 * the two tables are read together by row.
 */
package client.model

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object ModelFaceTables {
    /**
     * Every row's length is a multiple of four. Each group is a 0 or 1 followed by three vertex
     * numbers from 0 to 5, so row 0 (8 ints) gives two triangles and row 10 (24 ints) gives six.
     */
    @JvmField
    @OriginalMember(owner = "client!gd", name = "d", descriptor = "[[I")
    var overlayTriangles: Array<IntArray?>? = null

    /**
     * Sized 6 in init, one slot for each vertex number a triangle row can name; vertexX, vertexZ,
     * vertexY and screenY are sized the same way.
     */
    @JvmField
    @OriginalMember(owner = "client!gd", name = "e", descriptor = "[I")
    var screenX: IntArray? = null

    @JvmField
    @OriginalMember(owner = "client!gd", name = "g", descriptor = "[I")
    var vertexX: IntArray? = null

    @JvmField
    @OriginalMember(owner = "client!gd", name = "n", descriptor = "[I")
    var vertexZ: IntArray? = null

    @JvmField
    @OriginalMember(owner = "client!gd", name = "p", descriptor = "[I")
    var vertexY: IntArray? = null

    @JvmField
    @OriginalMember(owner = "client!gd", name = "q", descriptor = "[I")
    var screenY: IntArray? = null

    /**
     * Every row starts 1, 3, 5, 7. Rows whose triangles name vertex 4 or 5 add one or two more
     * values, giving lengths of 4 to 6.
     */
    @JvmField
    @OriginalMember(owner = "client!gd", name = "t", descriptor = "[[I")
    var overlayVertexIndices: Array<IntArray?>? = null

    /**
     * Only clears the references. The init block that fills them runs once per class load, so
     * nothing in this object rebuilds the tables afterwards.
     */
    @JvmStatic
    @OriginalMember(owner = "client!gd", name = "a", descriptor = "()V")
    fun destroy() {
        ModelFaceTables.screenX = null
        ModelFaceTables.screenY = null
        ModelFaceTables.vertexX = null
        ModelFaceTables.vertexY = null
        ModelFaceTables.vertexZ = null
        ModelFaceTables.overlayVertexIndices = null
        ModelFaceTables.overlayTriangles = null
    }

    init {
        val result = arrayOfNulls<IntArray>(13)
        result[0] = intArrayOf(0, 1, 2, 3, 0, 0, 1, 3)
        result[1] = intArrayOf(1, 1, 2, 3, 1, 0, 1, 3)
        result[2] = intArrayOf(0, 1, 2, 3, 1, 0, 1, 3)
        // From row 3 on, the triangles also name vertex 4. Row 3 therefore holds three triangles
        // over five vertices, which matches the five entries of indices[3].
        result[3] = intArrayOf(0, 0, 1, 2, 0, 0, 2, 4, 1, 0, 4, 3)
        result[4] = intArrayOf(0, 0, 1, 4, 0, 0, 4, 3, 1, 1, 2, 4)
        result[5] = intArrayOf(0, 0, 4, 3, 1, 0, 1, 2, 1, 0, 2, 4)
        result[6] = intArrayOf(0, 1, 2, 4, 1, 0, 1, 4, 1, 0, 4, 3)
        result[7] = intArrayOf(0, 4, 1, 2, 0, 4, 2, 5, 1, 0, 4, 5, 1, 0, 5, 3)
        result[8] = intArrayOf(0, 4, 1, 2, 0, 4, 2, 3, 0, 4, 3, 5, 1, 0, 4, 5)
        result[9] = intArrayOf(0, 0, 4, 5, 1, 4, 1, 2, 1, 4, 2, 3, 1, 4, 3, 5)
        result[10] = intArrayOf(0, 0, 1, 5, 0, 1, 4, 5, 0, 1, 2, 4, 1, 0, 5, 3, 1, 5, 4, 3, 1, 4, 2, 3)
        result[11] = intArrayOf(1, 0, 1, 5, 1, 1, 4, 5, 1, 1, 2, 4, 0, 0, 5, 3, 0, 5, 4, 3, 0, 4, 2, 3)
        result[12] = intArrayOf(1, 0, 5, 4, 1, 0, 1, 5, 0, 0, 4, 3, 0, 4, 5, 3, 0, 5, 2, 3, 0, 1, 2, 5)
        ModelFaceTables.overlayTriangles = result
        ModelFaceTables.screenX = IntArray(6)
        ModelFaceTables.vertexX = IntArray(6)
        ModelFaceTables.vertexZ = IntArray(6)
        ModelFaceTables.vertexY = IntArray(6)
        ModelFaceTables.screenY = IntArray(6)
        val indices = arrayOfNulls<IntArray>(13)
        indices[0] = intArrayOf(1, 3, 5, 7)
        indices[1] = intArrayOf(1, 3, 5, 7)
        indices[2] = intArrayOf(1, 3, 5, 7)
        indices[3] = intArrayOf(1, 3, 5, 7, 6)
        indices[4] = intArrayOf(1, 3, 5, 7, 6)
        indices[5] = intArrayOf(1, 3, 5, 7, 6)
        indices[6] = intArrayOf(1, 3, 5, 7, 6)
        indices[7] = intArrayOf(1, 3, 5, 7, 2, 6)
        indices[8] = intArrayOf(1, 3, 5, 7, 2, 8)
        indices[9] = intArrayOf(1, 3, 5, 7, 2, 8)
        indices[10] = intArrayOf(1, 3, 5, 7, 11, 12)
        indices[11] = intArrayOf(1, 3, 5, 7, 11, 12)
        indices[12] = intArrayOf(1, 3, 5, 7, 13, 14)
        ModelFaceTables.overlayVertexIndices = indices
    }
}
