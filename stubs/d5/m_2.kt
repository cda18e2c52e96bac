// Stand-in (DataStore): onCompletion; b runs with the cause as flow a ends.
package d5

import kotlinx.coroutines.flow.*

class m_2(val a: Flow<Any?>, val b: suspend (Any?) -> Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = a.onCompletion { b(it) }.collect(collector)
}
