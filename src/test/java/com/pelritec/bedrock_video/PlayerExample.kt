/*
 * Plays the role of the Flutter engine for the plugin. It attaches the plugin to a
 * BinaryMessenger, prints the type of each event, and asks the plugin over the method channel to
 * play the URL given on the command line. Robolectric then starts the activity the plugin
 * requested, and a second method call's intent fills the overlay, whose texts are printed. Finally
 * the main looper is pumped until playback finishes.
 */
package com.pelritec.bedrock_video

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command: does the Flutter engine's part for the plugin, under Robolectric.
 * mvn -B -ntp test -Dtest=PlayerExample -Durl=URL
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val messenger = BinaryMessenger()
        // The plugin must be attached before the channels are used, so that its handlers are
        // registered on the messenger.
        BedrockVideoPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        EventChannel(messenger, "bedrock_video/events").listen(null) { println("event: " + (it as Map<*, *>)["type"]) }
        val methods = MethodChannel(messenger, "bedrock_video")
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun notImplemented() = println("not implemented")
        }
        // The URL comes from the -Durl system property. The "isSettingsEnable" flag is sent as
        // true.
        methods.invokeMethod("play", mapOf("url" to System.getProperty("url"), "isSettingsEnable" to true), result)
        // Android's part: Robolectric starts the activity that the plugin asked for, and hands it the next intent.
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Two overlay rows, each with a title and a value. Each row prints as its texts joined by
        // spaces.
        val items = listOf(mapOf("title" to "Speed", "value" to "42 km/h"), mapOf("title" to "Lap", "value" to "3/10"))
        methods.invokeMethod("setData", mapOf("items" to items), result)
        // setData makes the plugin start the activity again. That intent goes to the running
        // player through newIntent instead of building a second activity.
        player.newIntent(shadowOf(app).nextStartedActivity)
        val content = player.get().findViewById<ViewGroup>(R.id.content)
        for (i in 0 until content.childCount) {
            val item = content.getChildAt(i) as ViewGroup
            println("overlay: " + (0 until item.childCount).joinToString(" ") { (item.getChildAt(it) as TextView).text })
        }
        // Playback runs until it completes, which finishes the player, or for at most a minute.
        // The player loads on its own threads in real time, so each step also waits as long.
        repeat(3000) { if (!player.get().isFinishing) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        // Takes the activity down through pause, stop and destroy, so the player is released
        // before the test ends.
        player.pause().stop().destroy()
    }
}
