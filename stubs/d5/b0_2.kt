// Stand-in (WorkManager): drops repeated constraint states.
package d5

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

object b0_2 {
    fun d(flow: Flow<Any?>) = flow.distinctUntilChanged()
}
