package z1

import android.content.Context
import downloader.DownloadTask

/** Per-task file operations: q moves the file to shared storage, s opens it. */
class m0_2 {
    fun q(context: Context, task: DownloadTask): Any? = TODO("J14")

    fun s(context: Context, task: DownloadTask): Any? = TODO("J14")

    companion object {
        @JvmField val a = m0_2()
    }
}
