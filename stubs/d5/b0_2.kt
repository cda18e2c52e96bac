// Stand-in (WorkManager): drops repeated states.
package d5

import kotlinx.coroutines.flow.*

object b0_2 { fun d(flow: Flow<Any?>) = flow.distinctUntilChanged() }
