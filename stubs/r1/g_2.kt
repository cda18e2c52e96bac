// Stand-in (WorkManager): stores specs in the work database, each marked changed.
package r1

object g_2 {
    fun a(specs: List<*>, db: downloader.k_2) = specs.forEach {
        it as p_2
        db.specs[it.id] = it
        db.changes.changed.add(it.id)
    }
}
