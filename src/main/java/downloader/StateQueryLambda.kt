package downloader

// Suspend blocks: 1 the work WorkManager still holds, 2 DataStore's test that a data flow's store is open
class StateQueryLambda(variant: Int, first: Any?) : suspend (Any?) -> Any? by { if (variant == 1) (first as k1.v_2).unfinished() else it !is u0_2 } {
    constructor(first: Any?, variant: Int) : this(variant, first)
}
