// STAND-IN: placeholder animation content of the stand-in cache. Nothing here comes from the
// game's real cache: one skeleton, one frameset that bobs a model up and down, one sequence.
package server

/**
 * The stand-in's animation: a base (archive 1), a frameset (archive 0) and the sequence that
 * plays it (config group 12), in the layouts the client's AnimBase, AnimFrame and SeqType read.
 */
object AnimContent {
    /** The sequence the stand-in plays on its walking npc (config group 12 file). */
    const val SEQ_BOB = 0

    private const val BASE = 0
    private const val FRAMESET = 0

    /** Frame offsets on y (negative is up) of the frameset's frames. */
    private val LIFT = intArrayOf(0, -20, -40, -20)

    fun build(arch: Array<Js5Archive>) {
        // Base (archive 1, group = base id, file 0): u8 group count, u8 type per group, u8 label
        // count per group, the labels. One group of type 1 (translate) moving label 0.
        arch[1].put(BASE, Buf().p1(1).p1(1).p1(1).p1(0).toByteArray())
        // Frames (archive 0, group = frameset id, one file per frame): u16 base id, u8 group count,
        // u8 flags per group (bit 0 x, 1 y, 2 z), then a signed smart per flagged axis.
        val frames = arch[0].group(FRAMESET)
        LIFT.forEachIndexed { i, dy ->
            val b = Buf().p2(BASE).p1(1)
            if (dy == 0) b.p1(0) else b.p1(2).psmarts(dy)
            frames.file(i, b.toByteArray())
        }
        // Sequence (config group 12): opcode 1 = u16 n, n x (u16 length in client cycles, i32
        // frameset << 16 | frame); 5 = u8 priority; 0 ends. One pass of 4 x 15 cycles.
        val seq = Buf().p1(1).p2(LIFT.size)
        for (i in LIFT.indices) seq.p2(15).p4((FRAMESET shl 16) or i)
        seq.p1(5).p1(5).p1(0)
        arch[2].group(12).file(SEQ_BOB, seq.toByteArray())
    }
}
