// Stand-in (DataStore): a store file's reader and writer.
package n0

import java.io.File

class j_2(val file: File) {
    fun a() = if (file.exists()) file.readText() else null
    fun e() = kotlinx.coroutines.Dispatchers.IO
}

class r_2(val file: File) {
    fun writeData(value: Any?) {
        if (value == null) file.delete() else File("$file.tmp").run {
            absoluteFile.parentFile.mkdirs()
            // Strings only; DataStore writes any type through its serializer.
            writeText(value as String)
            if (!renameTo(file)) throw java.io.IOException("Cannot replace $file")
        }
    }
}
