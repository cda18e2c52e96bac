// Stand-in (androidx.window): a caller-thread executor.
package g

class a_2(variant: Int) : java.util.concurrent.Executor { override fun execute(command: Runnable) = command.run() }
