package client.util

/** Error reporting: the client has no reporting endpoint, so reports go to stderr. */
object JagException {

    /** Logs [t] with its stack trace and the optional [message]. */
    @JvmStatic
    fun report(t: Throwable?, message: String?) {
        // Either argument may be null. When both are null, nothing is printed.
        if (message != null) {
            System.err.println("error: $message")
        }
        t?.printStackTrace()
    }
}
