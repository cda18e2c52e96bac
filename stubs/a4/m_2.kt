// Stand-in (WorkManager): runs an unregister action.
package a4

class m_2(variant: Int, val action: Any) : () -> Unit { override fun invoke() = (action as () -> Unit)() }
