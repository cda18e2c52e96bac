// Stand-in (WorkManager): runs an unregister action.
package a4

class m_2(variant: Int, action: Any) : () -> Unit by action as () -> Unit
