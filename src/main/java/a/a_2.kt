package a

import android.content.Context

object a_2 {
    /** The plugin's SharedPreferences. */
    fun F(context: Context) = context.getSharedPreferences("downloader", Context.MODE_PRIVATE)!!
}
