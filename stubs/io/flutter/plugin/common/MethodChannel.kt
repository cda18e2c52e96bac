// Stand-in (Flutter engine): in-process method channels.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?) {}
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        fun notImplemented() {}
    }

    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers.apply { if (handler == null) remove(name) else put(name, handler) }
    }

    fun invokeMethod(method: String, arguments: Any?, result: Result? = null) {
        messenger.other.handlers[name]?.onMethodCall(MethodCall(method, arguments), result ?: object : Result {})
            ?: result?.notImplemented()
    }
}

class BinaryMessenger {
    val handlers = java.util.concurrent.ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    lateinit var other: BinaryMessenger

    companion object {
        fun pair() = Pair(BinaryMessenger(), BinaryMessenger()).also { (plugin, dart) ->
            plugin.other = dart
            dart.other = plugin
        }
    }
}

interface PluginRegistry {
    fun interface NewIntentListener { fun onNewIntent(intent: android.content.Intent): Boolean }

    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
