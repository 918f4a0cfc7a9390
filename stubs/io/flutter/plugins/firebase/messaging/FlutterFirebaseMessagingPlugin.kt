// Stand-in for the Flutter Firebase Messaging plugin: subscribes to the topic Dart names.
package io.flutter.plugins.firebase.messaging

import com.google.android.gms.tasks.TaskCompletionSource

class FlutterFirebaseMessagingPlugin {
    @JvmField val topics = HashSet<String>()

    companion object {
        fun subscribeToTopic(plugin: FlutterFirebaseMessagingPlugin, args: Map<String, Any?>?, tcs: TaskCompletionSource<*>) {
            val topic = args?.get("topic") as String? ?: return tcs.setException(IllegalArgumentException("topic is required"))
            // The plugin subscribes through Firebase Messaging; here the topic only joins this
            // set.
            plugin.topics.add(topic)
            tcs.setResult(null)
        }
    }
}
