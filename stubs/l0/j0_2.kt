// Stand-in (WorkManager): the work database's change tracker.
package l0

class j0_2(val observer: (Set<String>) -> Unit) {
    @JvmField val changed = HashSet<String>()

    companion object {
        // The ids changed since the last call go to the observer
        @JvmStatic fun b(t: j0_2) = t.changed.toSet().also { t.changed.clear(); t.observer(it) }
    }
}
