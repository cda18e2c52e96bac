package downloader

import android.Manifest.permission.*
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build.VERSION.SDK_INT
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.CompletableDeferred

/** Permissions by index: 0 notifications, 1 shared storage. Status replies: 1 denied, 2 granted, 4 requestError. */
object Permissions {
    private var pending: CompletableDeferred<Boolean>? = null

    fun attach(state: DownloaderState, binding: ActivityPluginBinding) {
        binding.addRequestPermissionsResultListener { code, _, grants ->
            (code == 373).also { if (it) pending?.complete(grants.firstOrNull() == PERMISSION_GRANTED) }
        }
    }

    // null: this SDK asks no permission for it
    private fun permission(call: MethodCall) =
        if (call.arguments == 0) POST_NOTIFICATIONS.takeIf { SDK_INT >= 33 } else WRITE_EXTERNAL_STORAGE.takeIf { SDK_INT <= 28 }

    fun status(state: DownloaderState, call: MethodCall) =
        if ((permission(call)?.let(state.applicationContext::checkSelfPermission) ?: PERMISSION_GRANTED) == PERMISSION_GRANTED) 2 else 1

    suspend fun request(state: DownloaderState, call: MethodCall): Any? {
        if (status(state, call) == 2) return 2
        val activity = state.activity ?: return 4
        pending = CompletableDeferred()
        activity.requestPermissions(arrayOf(permission(call)), 373)
        return if (pending!!.await()) 2 else 1
    }

    fun shouldShowRationale(state: DownloaderState, call: MethodCall): Any? =
        permission(call)?.let { state.activity?.shouldShowRequestPermissionRationale(it) } ?: false
}
