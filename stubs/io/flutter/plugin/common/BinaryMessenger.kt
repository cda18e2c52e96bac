// Stand-in (Flutter engine): an in-process messenger; a call sent on one side reaches the
// handler that the other side set for that channel.
package io.flutter.plugin.common

class BinaryMessenger {
    @JvmField val handlers = java.util.concurrent.ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    lateinit var other: BinaryMessenger

    companion object {
        /** Two joined sides: the plugin's and the Dart side's. */
        fun pair(): Pair<BinaryMessenger, BinaryMessenger> {
            val plugin = BinaryMessenger()
            val dart = BinaryMessenger()
            plugin.other = dart
            dart.other = plugin
            return Pair(plugin, dart)
        }
    }
}
