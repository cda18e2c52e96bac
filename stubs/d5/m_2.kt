// Stand-in (DataStore): onCompletion; b runs with the cause once flow a ends.
package d5
import kotlinx.coroutines.flow.*


class m_2(@JvmField val a: Flow<Any?>, @JvmField val b: suspend (Any?) -> Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = a.onCompletion { b(it) }.collect(collector)
}
