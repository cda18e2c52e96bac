// Stand-in (Flutter engine): the activity listeners a plugin can register.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }

    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
