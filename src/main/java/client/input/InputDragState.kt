package client.input

import client.i18n.JagString

/** Language tag picked at start-up; nothing reads it yet. */
object InputDragState {

    /**
     * Null until set at start-up and again after destroy.
     */
    var languageSuffix: JagString? = null

    fun destroy() {
        languageSuffix = null
    }
}
