// Stand-in (WorkManager): the work database's change tracker.
package l0

class j0_2(private val observer: (Set<String>) -> Unit) {
    @JvmField val changed = HashSet<String>()

    companion object {
        // Hands the ids changed since the last call to the observer
        @JvmStatic
        fun b(tracker: j0_2): Set<String> {
            val ids = tracker.changed.toSet()
            tracker.changed.clear()
            tracker.observer(ids)
            return ids
        }
    }
}
