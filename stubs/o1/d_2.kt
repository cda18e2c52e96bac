// Stand-in (WorkManager): a constraint controller.
package o1

abstract class d_2 {
    abstract fun a(spec: r1.p_2): Boolean

    abstract fun b(constraints: j1.e_2): kotlinx.coroutines.flow.Flow<Any?>
}
