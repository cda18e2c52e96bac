// Stand-in (androidx.window): an executor running each command on the caller (variant 1 only).
package g

import java.util.concurrent.Executor

class a_2(variant: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}
