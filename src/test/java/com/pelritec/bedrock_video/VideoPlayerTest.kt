/*
 * Tests the plugin and VideoPlayerActivity together under Robolectric. Before each test, a local
 * HttpServer serves a generated silent WAV, so the player has a real URL to load. A fresh plugin
 * is attached to a BinaryMessenger, event types go into `events`, and method-call answers go into
 * `answers`. `open` sends "play" and builds the activity from the intent the plugin started.
 * `until` advances the main looper while the player's own threads work in real time.
 */
package com.pelritec.bedrock_video

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.media3.common.Player
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import flutter.video.bridge.EventHolder
import flutter.video.bridge.PlayerEventListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val methods = MethodChannel(messenger, "bedrock_video")
    private val eventChannel = EventChannel(messenger, "bedrock_video/events")
    private val events = mutableListOf<String>()
    private val answers = mutableListOf<Any?>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        override fun notImplemented() { answers += "notImplemented" }
    }
    /**
     * Port 0 lets the system pick a free port, which is read back when `url` is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var url: String

    @Before
    fun attach() {
        // Each request builds the WAV again, sends its exact length, and then the body. Closing
        // the body ends the exchange.
        server.createContext("/clip.wav") { exchange ->
            val wav = wav(3)
            exchange.sendResponseHeaders(200, wav.size.toLong())
            exchange.responseBody.use { it.write(wav) }
        }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/clip.wav"
        BedrockVideoPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        // listen is sent after the plugin attaches, so the plugin's stream handler is there to
        // receive it.
        eventChannel.listen(null) { events += (it as Map<*, *>)["type"] as String }
    }

    @After
    fun stop() {
        eventChannel.cancel(null)
        server.stop(0)
    }

    private fun open(settings: Boolean): ActivityController<VideoPlayerActivity> {
        methods.invokeMethod("play", mapOf("url" to url, "isSettingsEnable" to settings), result)
        // nextStartedActivity consumes the plugin's intent. setup runs create, start and resume.
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /**
     * Up to 2000 rounds, each advancing 20 ms of looper time and sleeping 5 ms of real time. Fails
     * with the events seen so far.
     */
    private fun until(done: () -> Boolean) {
        repeat(2000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The player loads on its own threads, in real time, so a slow first load needs time too.
            Thread.sleep(5)
        }
        throw AssertionError("timed out; events $events")
    }

    @Test
    fun opensTheUrlFullScreenAndPlays() {
        val activity = open(true).get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(url, activity.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.exo_track_selection_view).visibility)
        until { "play" in events }
        // "play" was answered with exactly one success(null).
        assertEquals(listOf(null), answers)
    }

    @Test
    fun settingsButtonHiddenUnlessEnabled() {
        val activity = open(false).get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.exo_track_selection_view).visibility)
    }

    @Test
    fun pauseSavesThePositionAndResumeSeeksBack() {
        val controller = open(true)
        val player = controller.get().player!!
        player.seekTo(1234)
        controller.pause()
        // Pausing saves the position and reports "pause".
        assertEquals("pause", events.last())
        player.seekTo(0)
        controller.resume()
        // Resume seeks back from 0 to the saved 1234 without starting playback.
        assertEquals(1234, player.currentPosition)
        assertFalse(player.playWhenReady)
        // Moving from 0 to 1234 is forward, so the seek reports "seekForward", followed by
        // "pause".
        assertEquals(listOf("seekForward", "pause"), events.takeLast(2))
        // Back from the background: the old player is released and the new one seeks to the same place.
        controller.pause().stop().start().resume()
        // The old player object is released after stop. The one created on start is back at 1234.
        assertTrue(player.isReleased)
        assertEquals(1234, controller.get().player!!.currentPosition)
    }

    @Test
    fun resumeWithNoSavedPositionLeavesThePlayerAlone() {
        val controller = open(true)
        val player = controller.get().player!!
        player.playWhenReady = false
        // A position of 0 counts as nothing saved.
        player.seekTo(0)
        controller.pause()
        val count = events.size
        controller.resume()
        // Resume then sends no events at all.
        assertEquals(count, events.size)
    }

    @Test
    fun closeButtonAndBackFinishAndDestroyReleases() {
        val closed = open(true)
        closed.get().findViewById<View>(R.id.exo_close).performClick()
        assertTrue(closed.get().isFinishing)
        val backed = open(true)
        backed.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(backed.get().isFinishing)
        backed.pause().stop().destroy()
        // Destroy clears the player, and the last event is "close".
        assertNull(backed.get().player)
        assertEquals("close", events.last())
    }

    @Test
    fun overlayShowsTheItemsTexts() {
        val controller = open(true)
        val content = controller.get().findViewById<LinearLayoutCompat>(R.id.content)
        // An empty item list hides the overlay.
        methods.invokeMethod("setData", mapOf("items" to emptyList<Any>()), result)
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(View.GONE, content.visibility)
        // The second and third items each lack a key. Only the texts present are shown, so those
        // rows get one view each.
        val items = listOf(mapOf("title" to "Speed", "value" to "12"), mapOf("title" to "Lap"), mapOf("value" to "3"))
        methods.invokeMethod("setData", mapOf("items" to items), result)
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(View.VISIBLE, content.visibility)
        val texts = (0 until content.childCount).map { i ->
            val item = content.getChildAt(i) as LinearLayoutCompat
            (0 until item.childCount).map { (item.getChildAt(it) as TextView).text.toString() }
        }
        assertEquals(listOf(listOf("Speed", "12"), listOf("Lap"), listOf("3")), texts)
    }

    @Test
    fun playerEventsReachDartAndTheEndFinishes() {
        val activity = open(true).get()
        // The 3-second clip plays to its end, and completion finishes the activity.
        until { activity.isFinishing }
        assertEquals(listOf("play", "completed"), events.filter { it == "play" || it == "completed" })
        val listener = PlayerEventListener(activity)
        // Events depend only on the direction of the move: later is seekForward, earlier is
        // seekBackward.
        listener.onPositionDiscontinuity(at(1000), at(2000), Player.DISCONTINUITY_REASON_SEEK)
        listener.onPositionDiscontinuity(at(2000), at(500), Player.DISCONTINUITY_REASON_SEEK)
        // An automatic transition from 500 to 0 is also reported as seekBackward.
        listener.onPositionDiscontinuity(at(500), at(0), Player.DISCONTINUITY_REASON_AUTO_TRANSITION)
        assertEquals(listOf("seekForward", "seekBackward", "seekBackward"), events.takeLast(3))
    }

    @Test
    fun eventsAreDroppedWhileNobodyListens() {
        eventChannel.cancel(null)
        // With no listener the event is dropped, not queued.
        EventHolder.eventHandler.sendEvent(mapOf("type" to "play"))
        assertTrue(events.isEmpty())
        eventChannel.listen(null) { events += (it as Map<*, *>)["type"] as String }
        EventHolder.eventHandler.sendEvent(mapOf("type" to "play"))
        // Listening again does not replay the dropped event; only the later send arrives.
        assertEquals(listOf("play"), events)
    }

    @Test
    fun pluginOpensThePlayerAndAnswersUnknownMethods() {
        methods.invokeMethod("play", mapOf("url" to url, "isSettingsEnable" to true), result)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))
        assertTrue(intent.getBooleanExtra("isSettingsEnable", false))
        // "stop" is not a handled method, so it is answered with notImplemented.
        methods.invokeMethod("stop", null, result)
        assertEquals(listOf(null, "notImplemented"), answers)
    }

    /**
     * Only the two positions are set. The ad indices of -1 mean the position is not in an ad.
     */
    private fun at(positionMs: Long) = Player.PositionInfo(null, 0, null, null, 0, positionMs, positionMs, -1, -1)

    /** A WAV of silence: 8 kHz, mono, 16-bit. */
    private fun wav(seconds: Int): ByteArray {
        // Worked: 8000 samples per second at 2 bytes each is 16000 bytes per second, so 3 seconds
        // gives 48000 bytes. The buffer is zero-filled, which makes the data silent.
        val size = 16000 * seconds
        // 44-byte header: the RIFF size is the file length minus 8 (36 + data). The 16-byte fmt
        // chunk gives format 1 (PCM), 1 channel, 8000 Hz, a byte rate of 16000, a block of 2 bytes
        // and 16 bits per sample.
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(size).array()
    }
}
