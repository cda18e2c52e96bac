/*
 * Gives all callers one private SharedPreferences file named "downloader".
 */
package downloader

import android.content.Context

object Prefs {
    /** The plugin's SharedPreferences. */
    fun of(context: Context) = context.getSharedPreferences("downloader", Context.MODE_PRIVATE)!!
}
