// Stand-in (WorkManager): a work spec.
package r1

class p_2(
    @JvmField val id: String, @JvmField val c: String, @JvmField val input: Map<String, String>,
    @JvmField val tags: Set<String>, @JvmField val j: j1.e_2, @JvmField val q: Boolean,
)
