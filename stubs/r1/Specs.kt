// Stand-in (WorkManager): work specs (c worker class, j constraints, q expedited).
package r1

class p_2(val id: String, val c: String, val input: Map<String, String>, val tags: Set<String>, val j: j1.e_2, val q: Boolean)

object g_2 {
    fun a(specs: List<*>, db: downloader.k_2) = specs.forEach {
        db.specs[(it as p_2).id] = it
        db.changes.changed.add(it.id)
    }
}
