// Stand-in (WorkManager): the main thread's executor.
package t

class a_2 : java.util.concurrent.Executor {
    override fun execute(command: Runnable) { android.os.Handler(android.os.Looper.getMainLooper()).post(command) }
}
