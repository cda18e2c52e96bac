// Stand-in (androidx.window): an executor; variant 1, the only one used, runs on the caller.
package g

import java.util.concurrent.Executor

class a_2(@JvmField val variant: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}
