// Stand-in (Flutter engine): the plugin and its binding.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin {
    class FlutterPluginBinding(val applicationContext: android.content.Context, val binaryMessenger: io.flutter.plugin.common.BinaryMessenger)

    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}
