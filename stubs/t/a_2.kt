// Stand-in (WorkManager): the main thread's executor.
package t

class a_2 : java.util.concurrent.Executor {
    val handler = android.os.Handler(android.os.Looper.getMainLooper())

    override fun execute(command: Runnable) { handler.post(command) }
}
