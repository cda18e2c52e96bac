package z1

import java.util.concurrent.ConcurrentHashMap

/** Notification groups by name. */
object a2_2 {
    @JvmField val b = ConcurrentHashMap<String, b1>()
}
