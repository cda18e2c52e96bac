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

    fun setMethodCallHandler(handler: MethodCallHandler) { messenger.handlers[name] = handler }

    /**
     * Calls the peer's handler directly on this thread with unencoded arguments; Flutter encodes
     * the call with a codec and delivers the reply asynchronously.
     */
    fun invokeMethod(method: String, arguments: Any?, result: Result = object : Result {}) =
        messenger.other.handlers[name]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
}

class BinaryMessenger(other: BinaryMessenger? = null) {
    val handlers = java.util.concurrent.ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val other: BinaryMessenger = other ?: BinaryMessenger(this)

    companion object { fun pair() = BinaryMessenger().let { it to it.other } }
}

interface PluginRegistry {
    fun interface NewIntentListener { fun onNewIntent(intent: android.content.Intent): Boolean }
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
