// Stand-in (WorkManager): the logger; a line shows only when the level allows debug output.
package j1

import android.util.Log

class w_2(@JvmField val a: Int) {
    fun a(tag: String, message: String) { if (a <= Log.DEBUG) Log.d(tag, message) }

    companion object {
        private val logger = w_2(Log.INFO)

        @JvmStatic fun d() = logger
    }
}
