// Stand-in for the Flutter Firebase Core plugin: answers an app call with the app's name and options, as Dart reads them.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

class FlutterFirebaseCorePlugin {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun getAppInfo(plugin: FlutterFirebaseCorePlugin, app: FirebaseApp, tcs: TaskCompletionSource<*>) {
            // The plugin sends further options and plugin constants; this stub sends only three
            // options.
            val options = app.options
            (tcs as TaskCompletionSource<Any?>).setResult(mapOf("name" to app.name, "options" to mapOf("apiKey" to options.apiKey, "appId" to options.applicationId, "projectId" to options.projectId)))
        }
    }
}
