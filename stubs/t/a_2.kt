// Stand-in (WorkManager): the main thread's executor.
package t

import android.os.*

class a_2 : java.util.concurrent.Executor by java.util.concurrent.Executor(Handler(Looper.getMainLooper())::post)
