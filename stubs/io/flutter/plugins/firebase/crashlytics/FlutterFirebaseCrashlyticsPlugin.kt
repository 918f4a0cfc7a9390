// Stand-in for the Flutter Firebase Crashlytics plugin: deletes an app's unsent crash reports.
package io.flutter.plugins.firebase.crashlytics

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

class FlutterFirebaseCrashlyticsPlugin {
    /** Unsent reports by app name. */
    @JvmField val unsentReports = HashMap<String, MutableList<String>>()

    companion object {
        fun deleteUnsentReports(plugin: FlutterFirebaseCrashlyticsPlugin, tcs: TaskCompletionSource<Void?>, app: FirebaseApp) {
            // The plugin asks Crashlytics to delete its reports; here only this map entry goes.
            plugin.unsentReports.remove(app.name)
            tcs.setResult(null)
        }
    }
}
