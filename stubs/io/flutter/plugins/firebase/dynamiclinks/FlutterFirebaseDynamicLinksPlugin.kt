// Stand-in for the Flutter Firebase Dynamic Links plugin: builds a long link from Dart's arguments.
package io.flutter.plugins.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.TaskCompletionSource

class FlutterFirebaseDynamicLinksPlugin {
    companion object {
        // The link goes under the uriPrefix as its link parameter; without a prefix the call fails.
        @Suppress("UNCHECKED_CAST")
        fun buildLink(plugin: FlutterFirebaseDynamicLinksPlugin, args: Map<String, Any?>?, tcs: TaskCompletionSource<*>) {
            val prefix = args?.get("uriPrefix") as String? ?: return tcs.setException(IllegalArgumentException("uriPrefix is required"))
            // The plugin also reads Android, iOS and analytics parameters from the arguments; this
            // stub uses only link.
            val url = Uri.parse(prefix).buildUpon().appendQueryParameter("link", args!!["link"] as String?).build()
            (tcs as TaskCompletionSource<Any?>).setResult(mapOf("url" to url.toString()))
        }
    }
}
