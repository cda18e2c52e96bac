// Stand-in (Flutter engine): activity attachment.
package io.flutter.embedding.engine.plugins.activity

import io.flutter.plugin.common.PluginRegistry.*

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: android.app.Activity) {
    val newIntentListeners = mutableListOf<NewIntentListener>()
    val permissionListeners = mutableListOf<RequestPermissionsResultListener>()

    /**
     * Only stores listeners; Flutter's binding also calls them on activity events.
     */
    fun addOnNewIntentListener(listener: NewIntentListener) = newIntentListeners.add(listener)
    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) = permissionListeners.add(listener)
}
