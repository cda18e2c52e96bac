// Stand-in (Flutter engine): a named method channel over the in-process messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    // A side with no handler for this channel answers notImplemented.
    fun invokeMethod(method: String, arguments: Any?, result: Result? = null) {
        val handler = messenger.other.handlers[name]
        if (handler == null) result?.notImplemented()
        else handler.onMethodCall(MethodCall(method, arguments), result ?: object : Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
    }
}
