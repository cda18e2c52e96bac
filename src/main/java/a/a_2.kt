package a

import android.content.Context
import android.content.SharedPreferences

object a_2 {
    /** The plugin's SharedPreferences. */
    @JvmStatic
    fun F(context: Context): SharedPreferences =
        context.getSharedPreferences("com.bbflight.background_downloader", Context.MODE_PRIVATE)
}
