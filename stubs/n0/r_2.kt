// Stand-in (DataStore): the scope a store's write runs in; a value replaces the file whole.
package n0

import java.io.File
import java.io.IOException

class r_2(val file: File) {
    // null removes the file, which then reads back as null.
    fun writeData(value: Any?) {
        if (value == null) {
            file.delete()
            return
        }
        file.absoluteFile.parentFile.mkdirs()
        val temp = File(file.path + ".tmp")
        temp.writeText(value as String)
        if (!temp.renameTo(file)) throw IOException("Cannot replace $file")
    }
}
