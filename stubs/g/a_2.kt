// Stand-in (androidx.window): a caller-thread executor.
package g

import java.util.concurrent.Executor

class a_2(variant: Int) : Executor by Executor(Runnable::run)
