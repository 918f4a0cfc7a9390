// Stand-in for the Flutter Firebase Auth plugin: its pigeon app and reply types, and a user call; no auth service runs here, so no user is signed in.
package io.flutter.plugins.firebase.auth

import com.google.firebase.FirebaseApp

class GeneratedAndroidFirebaseAuth {
    class AuthPigeonFirebaseApp(@JvmField val appName: String)

    interface Result<T> {
        fun success(result: T)

        fun error(error: Throwable)
    }
}

object FlutterFirebaseAuthUser {
    // The app is looked up by name (an unknown one fails the call); it then has no current user.
    fun getIdToken(app: GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp, result: GeneratedAndroidFirebaseAuth.Result<*>, forceRefresh: Boolean?) {
        try {
            FirebaseApp.getInstance(app.appName)
            // forceRefresh goes unused; the real plugin would fetch the current user's token with
            // it.
            result.error(IllegalStateException("No user is signed in to ${app.appName}."))
        } catch (e: IllegalStateException) {
            result.error(e)
        }
    }
}
