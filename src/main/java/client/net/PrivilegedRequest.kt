package client.net

/** The result of a SignLink request, filled in by the SignLink thread. */
class PrivilegedRequest {

    /** 0 pending, 1 done, 2 failed. */
    @Volatile var status: Int = 0

    /** The request's result, e.g. a `java.net.Socket` for an open-socket request. */
    @Volatile var result: Any? = null
}
