// Stand-in (WorkManager): the executor of the main thread.
package t

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class a_2 : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) { handler.post(command) }
}
