// Stand-in (DataStore): reads a store's file (null when absent); e() is the context reads run in.
package n0

import java.io.File
import kotlinx.coroutines.Dispatchers

class j_2(val file: File) {
    fun a(): String? = if (file.exists()) file.readText() else null

    fun e() = Dispatchers.IO
}
