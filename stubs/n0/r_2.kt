// Stand-in (DataStore): the scope a store's write runs in; a value replaces the file whole.
package n0

import java.io.File
import java.io.IOException

class r_2(@JvmField val file: File) {
    // null removes the file, so it reads back as null.
    fun writeData(value: Any?) {
        if (value == null) return Unit.also { file.delete() }
        file.absoluteFile.parentFile.mkdirs()
        val temp = File(file.path + ".tmp")
        temp.writeText(value as String)
        if (!temp.renameTo(file)) throw IOException("Cannot replace $file")
    }
}
