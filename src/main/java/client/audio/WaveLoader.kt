package client.audio

import client.cache.Js5Index

object WaveLoader {

    /** The synth sound in file [fileId] of group [groupId], or null while its data is not loaded (or is unreadable). */
    @JvmStatic
    fun loadWave(index: Js5Index, groupId: Int, fileId: Int): SynthSound? {
        // Data not yet loaded and data too short to decode both give null; callers cannot tell
        // them apart.
        val data = index.getFile(groupId, fileId) ?: return null
        return SynthSound.decode(data)
    }
}
