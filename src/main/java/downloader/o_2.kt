package downloader

// Suspend blocks: 1 the work WorkManager still holds (T14), 2 DataStore's test that a data flow's store is open
class o_2(val variant: Int, val first: Any?) : suspend (Any?) -> Any? {
    constructor(first: Any?, unused: Any?, variant: Int) : this(variant, first)

    override suspend fun invoke(p1: Any?) = if (variant == 1) (first as k1.v_2).unfinished() else p1 !is u0_2
}
