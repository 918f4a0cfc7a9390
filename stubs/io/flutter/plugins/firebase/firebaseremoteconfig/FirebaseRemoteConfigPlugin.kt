// Stand-in for the Flutter Firebase Remote Config plugin: answers with an app's parameter values.
package io.flutter.plugins.firebase.firebaseremoteconfig

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

/** [values]: each app's parameters, by app name. */
class FirebaseRemoteConfigPlugin(@JvmField val values: Map<String, Map<String, Any?>>) {
    companion object {
        // Without an app the call fails; an app with no parameters has none.
        @Suppress("UNCHECKED_CAST")
        fun getParameters(plugin: FirebaseRemoteConfigPlugin, app: FirebaseApp?, tcs: TaskCompletionSource<*>) {
            // The plugin reports each value with its source; this stub hands back the stored
            // values only.
            if (app == null) return tcs.setException(NullPointerException("No Firebase app"))
            (tcs as TaskCompletionSource<Any?>).setResult(plugin.values[app.name].orEmpty())
        }
    }
}
