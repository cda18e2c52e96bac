// Stand-in (WorkManager): inserts specs into the work database.
package r1

object g_2 {
    // Each stored spec is marked changed
    fun a(specs: List<*>, db: downloader.k_2) {
        for (spec in specs) {
            spec as p_2
            db.specs[spec.id] = spec
            db.changes.changed.add(spec.id)
        }
    }
}
