// Stand-in (WorkManager): a worker's wrapper.
package k1

class i0_2(@JvmField val a: r1.p_2, @JvmField val b: android.content.Context, @JvmField val d: v_2)
