// Stand-in (WorkManager): the logger; a line shows when the level allows debug output.
package j1

class w_2(@JvmField val a: Int) {
    fun a(tag: String, message: String) { if (a <= 3) android.util.Log.d(tag, message) }

    companion object {
        private val logger = w_2(4)
        @JvmStatic fun d() = logger
    }
}
