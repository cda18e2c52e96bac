package downloader

import kotlinx.coroutines.CoroutineScope

// Suspend blocks selected by variant: 1 the work that WorkManager still holds (T14),
// 2 DataStore's predicate for its data flow.
class o_2(@JvmField val variant: Int, @JvmField val first: Any?) : suspend (Any?) -> Any? {
    constructor(first: Any?, unused: Any?, variant: Int) : this(variant, first)

    override suspend fun invoke(p1: Any?): Any? = when (variant) {
        1 -> (first as k1.v_2).unfinished()
        // DataStore: a data flow runs until its store closes.
        else -> p1 !is u0_2
    }
}
