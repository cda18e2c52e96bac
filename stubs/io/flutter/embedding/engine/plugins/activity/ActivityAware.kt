// Stand-in (Flutter engine): activity attachment and the binding that carries its listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    @JvmField val newIntentListeners = mutableListOf<PluginRegistry.NewIntentListener>()
    @JvmField val permissionListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) = newIntentListeners.add(listener)
    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) =
        permissionListeners.add(listener)
}
