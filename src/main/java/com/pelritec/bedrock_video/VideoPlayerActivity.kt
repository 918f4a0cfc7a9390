/*
 * Shows full-screen HLS playback of the url from the launching intent, using a Media3 ExoPlayer
 * bound to the layout's PlayerView. onStart builds a new player, onPause pauses it and saves the
 * position, and onResume seeks back. onDestroy releases the player on SDK 24 and up. Lifecycle
 * steps toggle EventHolder.enabled and send pause or close events through
 * EventHolder.eventHandler. A later intent carrying VideoData fills an overlay with title and
 * value texts.
 */
package com.pelritec.bedrock_video

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import flutter.video.bridge.BackPressCallback
import flutter.video.bridge.ButtonClickListener
import flutter.video.bridge.EventHolder
import flutter.video.bridge.PlayerEventListener
import flutter.video.bridge.VideoData
import java.util.Collections

class VideoPlayerActivity : AppCompatActivity(), Player.Listener {
    private lateinit var playerView: PlayerView
    private lateinit var backButton: View
    /**
     * Set from the "url" extra in onCreate. A missing extra becomes the text "null" through
     * toString, and onStart parses whatever is stored here.
     */
    private var url = ""
    /**
     * Null until onStart builds a player, and null again after onDestroy releases it on SDK 24 and
     * up.
     */
    @JvmField var player: ExoPlayer? = null
    /**
     * Zero means no saved position, so onResume skips seeking. A pause at exactly position 0 is
     * treated the same way.
     */
    private var playbackPosition: Long = 0
    private var settingsEnabled: Boolean = false
    @JvmField var playState = ""
    @SuppressLint("MissingInflatedId")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags and the no-title feature are set before super.onCreate and setContentView,
        // because Android requires window features to be requested before content is added.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                                                                    )
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_player)
        url = intent.getStringExtra("url").toString()
        settingsEnabled = intent.getBooleanExtra("isSettingsEnable", false)
        playerView = findViewById(R.id.player_view)
        backButton = findViewById(R.id.exo_close)
        backButton.setOnClickListener(ButtonClickListener(this, 0))
        onBackPressedDispatcher.addCallback(BackPressCallback(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The close event goes out on every destroy, but the player is released only on SDK 24 and
        // up.
        EventHolder.eventHandler.sendEvent(mapOf("type" to "close"))
        if (Util.SDK_INT >= 24) {
            if (player != null) {
                player!!.release()
                player = null
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The "data" extra must hold a VideoData, or this cast throws.
        val items =
            intent.getSerializableExtra("data") as VideoData
        val container = findViewById<LinearLayoutCompat>(R.id.content)
        // Old rows are cleared first so each intent replaces the overlay. An empty list leaves the
        // container empty and its visibility unchanged.
        container.removeAllViews()
        if (items.items.isNotEmpty()) {
            container.visibility = View.VISIBLE
        }
        for (obj in items.items) {
            val itemView = LinearLayoutCompat(this, null)
            itemView.gravity = Gravity.CENTER
            // Weight 1 gives each item an equal share of the container's free space.
            itemView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
                                                             )
            itemView.orientation = LinearLayout.VERTICAL
            itemView.setPadding(16, 16, 16, 16)
            // Both keys are optional, but a present title or value must be a String or the cast
            // throws.
            if (obj["title"] != null) {
                val title = obj["title"] as String
                val tvTitle = TextView(this)
                tvTitle.text = title
                tvTitle.gravity = Gravity.CENTER
                tvTitle.setTextColor(Color.parseColor("#FFFFFF"))
                tvTitle.textSize = 28f
                // Style 0 is normal and the value below uses style 1, bold.
                tvTitle.setTypeface(null, 0)
                itemView.addView(tvTitle)
            }
            if (obj["value"] != null) {
                val value = obj["value"] as String
                val tvSubtitle = TextView(this)
                tvSubtitle.text = value
                tvSubtitle.gravity = Gravity.CENTER
                tvSubtitle.setTextColor(Color.parseColor("#FFFFFF"))
                tvSubtitle.textSize = 24f
                tvSubtitle.setTypeface(null, 1)
                itemView.addView(tvSubtitle)
            }
            container.addView(itemView)
        }
    }

    public override fun onPause() {
        super.onPause()
        // enabled stays false while the activity is in the background, and onStart and onResume
        // set it back to true.
        EventHolder.enabled = false

        player?.let {
            it.pause()
            // The position is read after pausing so onResume can seek back to where playback
            // stopped.
            playbackPosition = it.currentPosition
            EventHolder.eventHandler.sendEvent(mapOf("type" to "pause"))
        }
    }

    public override fun onResume() {
        super.onResume()
        EventHolder.enabled = true

        // onStart runs before onResume and has already built a fresh player set to play. Here the
        // saved position, for example 42000 ms, is sought and playback is paused again, so it does
        // not restart on its own.
        if (playbackPosition != 0L) {
            player?.let {
                // return to the saved position
                it.seekTo(playbackPosition)
                it.playWhenReady = false
                EventHolder.eventHandler.sendEvent(mapOf("type" to "pause"))
            }
        }
    }

    public override fun onStart() {
        super.onStart()
        EventHolder.enabled = true
        // On SDK levels below 24 no player is built, so player stays null.
        if (Util.SDK_INT >= 24) {
            // Sources load through DefaultHttpDataSource and are parsed as HLS, so url must point
            // to an HLS stream.
            val factory = HlsMediaSource.Factory(
                        DefaultHttpDataSource.Factory()
                                          )
            // Media item for the url
            val uri: Uri? = Uri.parse(url)
            val mediaItem =
                if (uri != null) MediaItem.fromUri(uri) else MediaItem.EMPTY
            // This is the MediaSource representing the media to be played.
            val videoSource: MediaSource =
                    factory.createMediaSource(
                        mediaItem
                                            )

            // A new player is built on every onStart; the one from an earlier start is released.
            player?.release()
            player = ExoPlayer.Builder(this).build()
            playerView.player = player
            // Hand the source to the player.
            val mediaSources = Collections.singletonList(videoSource)
            player!!.setMediaSources(mediaSources)

            playerView.keepScreenOn = true

            playerView.setShowNextButton(false)
            playerView.setShowPreviousButton(false)
            playerView.setShowRewindButton(true)
            playerView.setShowFastForwardButton(true)
            playerView.setShowShuffleButton(false)
            // The track selection view sits inside the player view's layout, and the
            // isSettingsEnable extra decides whether it is shown or removed from the layout.
            val btnSettings: View = playerView.findViewById(R.id.exo_track_selection_view)

            if (settingsEnabled) {
                btnSettings.visibility = View.VISIBLE
            } else {
                btnSettings.visibility = View.GONE
            }

            player!!.playWhenReady = true
            // Each player built here gets its own PlayerEventListener holding this activity.
            val listener = PlayerEventListener(this)

            player!!.addListener(listener)
            // prepare starts loading the source. With playWhenReady true, playback begins once the
            // source is ready, unless onResume pauses it first.
            player!!.prepare()
            player!!.playWhenReady = true
        }
    }

    companion object {
        @JvmField
        val requestCode = 0
    }
}
