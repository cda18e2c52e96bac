// Stand-in (WorkManager): the work database.
package downloader

class k_2(@JvmField val changes: l0.j0_2) {
    @JvmField val specs = LinkedHashMap<String, r1.p_2>()
    @JvmField val lock = java.util.concurrent.locks.ReentrantLock()
}
