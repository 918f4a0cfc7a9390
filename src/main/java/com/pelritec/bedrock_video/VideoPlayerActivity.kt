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
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import d1.L_2
import d1.u_2
import d1.v_2
import d1.w_2
import d1.x_2
import d1.z_2
import flutter.video.bridge.BackPressCallback
import flutter.video.bridge.ButtonClickListener
import flutter.video.bridge.EventHolder
import flutter.video.bridge.PlayerEventListener
import flutter.video.bridge.VideoData
import T4.g0_2
import I1.s_2
import i1.n_2
import j.j_2
import java.util.Collections
import k1.E_2
import k1.o_2
import q1.m_2

class VideoPlayerActivity : j_2(), L_2 {
    private lateinit var playerView: PlayerView
    private lateinit var backButton: View
    private var url = ""
    private var player: E_2? = null
    private var playbackPosition: Long = 0
    private var settingsEnabled: Boolean = false
    private var label = ""
    @SuppressLint("MissingInflatedId")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags and the no-title feature must be set before content is added, or
        // requestWindowFeature fails.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                                                                    )
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_player)
        // A missing extra becomes the text "null", not an empty string.
        url = intent.getStringExtra("url").toString()
        settingsEnabled = intent.getBooleanExtra("isSettingsEnable", false)
        playerView = findViewById(R.id.player_view)
        backButton = findViewById(R.id.exo_close)
        backButton.setOnClickListener(ButtonClickListener(this, 0))
        onBackPressedDispatcher.b(BackPressCallback(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        EventHolder.eventHandler.sendEvent(mapOf("type" to "close"))
        // The player is only created and released under the same >= 24 check used in onStart.
        if (g1.t_2.a >= 24) {
            if (player != null) {
                player!!.q0()
                // Clearing the field stops onPause and onResume from using a released player.
                player = null
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Throws if the "data" extra is missing or is not VideoData.
        val items =
            intent.getSerializableExtra("data") as VideoData
        val container = findViewById<LinearLayoutCompat>(R.id.content)
        container.removeAllViews()
        // The container is only ever made visible here, never hidden again.
        if (items.items.isNotEmpty()) {
            container.visibility = View.VISIBLE
        }
        for (obj in items.items) {
            val itemView = LinearLayoutCompat(this, null)
            itemView.gravity = Gravity.CENTER
            itemView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
                                                             )
            itemView.orientation = LinearLayout.VERTICAL
            // Padding is in raw pixels, not dp.
            itemView.setPadding(16, 16, 16, 16)
            // title and value must be Strings, or the cast throws.
            if (obj["title"] != null) {
                val toString = obj["title"] as String
                val tvTitle = TextView(this)
                tvTitle.text = toString
                tvTitle.gravity = Gravity.CENTER
                tvTitle.setTextColor(Color.parseColor("#FFFFFF"))
                tvTitle.textSize = 28f
                // Style 0 is normal and style 1 is bold, so the value stands out from its title.
                tvTitle.setTypeface(null, 0)
                itemView.addView(tvTitle)
            }
            if (obj["value"] != null) {
                val toString2 = obj["value"] as String
                val tvSubtitle = TextView(this)
                tvSubtitle.text = toString2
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
        // Events are disabled while paused and re-enabled in onStart and onResume.
        EventHolder.enabled = false

        player?.let {
            it.E0()
            // The position is saved so onResume can seek back. A position of 0 is treated as
            // nothing saved.
            playbackPosition = it.a0()
            EventHolder.eventHandler.sendEvent(mapOf("type" to "pause"))
        }
    }

    public override fun onResume() {
        super.onResume()
        EventHolder.enabled = true

        // Playback stopped exactly at 0 is not restored.
        if (playbackPosition != 0L) {
            player?.let {
                // return to the saved position
                it.G(5, playbackPosition)
                it.x0(false)
                EventHolder.eventHandler.sendEvent(mapOf("type" to "pause"))
            }
        }
    }

    public override fun onStart() {
        super.onStart()
        EventHolder.enabled = true
        if (g1.t_2.a >= 24) {
            val factory = HlsMediaSource.Factory(
                        n_2()
                                          )
            // Media item for the url, with an unset image duration
            val uri: Uri? = Uri.parse(url)
            val localConfiguration =
                if (uri != null) w_2(uri, null, null, Collections.emptyList(), g0_2.e, null, -9223372036854775807L) else null
            // This is the MediaSource representing the media to be played.
            val videoSource: m_2 =
                    factory.a(
                        z_2("", d1.t_2(s_2()), localConfiguration, v_2(u_2()), d1.C_2.y, x_2.a)
                                            )

            // A new player is built on every onStart.
            player = o_2(this).a()
            playerView.player = player
            // Hand the source to the player.
            player!!.K0()
            val mediaSources = Collections.singletonList(videoSource)
            player!!.K0()
            player!!.v0(mediaSources)

            playerView.keepScreenOn = true

            playerView.setShowNextButton(false)
            playerView.setShowPreviousButton(false)
            playerView.setShowRewindButton(true)
            playerView.setShowFastForwardButton(true)
            playerView.setShowShuffleButton(false)
            // The settings button shows only when the "isSettingsEnable" extra was true.
            val btnSettings: View = playerView.findViewById(R.id.exo_track_selection_view)

            if (settingsEnabled) {
                btnSettings.visibility = View.VISIBLE
            } else {
                btnSettings.visibility = View.GONE
            }

            player!!.x0(true)
            // The listener is attached after the source is set.
            val listener = PlayerEventListener(this)

            player!!.a0.a(listener)
            player!!.p0()
            player!!.x0(true)
        }
    }
}
