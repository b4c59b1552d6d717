/*
 * Plays one media URI full-screen with ExoPlayer and offers dialogs for playback speed and track
 * quality. The URI arrives as an intent extra set by the companion's startActivity, and onCreate
 * parses it. The lifecycle callbacks then build and release the player: onStart/onStop on SDK
 * above 23, onResume/onPause otherwise. Window index, position and play-when-ready are saved on
 * release and restored on the next build, so playback resumes where it stopped. A listener on the
 * player toggles the buffering spinner and re-checks whether the quality button is enabled.
 */
package solmerix.target.augmetic.warrior.activity

import aculix.core.base.BaseActivity
import aculix.core.extensions.makeGone
import aculix.core.extensions.makeVisible
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.fragment.TrackSelectionDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import kotlinx.android.synthetic.main.activity_player.*

class PlayerActivity : BaseActivity() {

    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    private lateinit var mediaUri: Uri
    private var player: SimpleExoPlayer? = null
    // These three fields are written by releasePlayer and read by initializePlayer; for example, a
    // player released at 42000 ms in window 0 is rebuilt and seeks back to window 0 at 42000 ms.
    private var playbackPosition = 0L
    private var currentWindow = 0
    private var shouldPlayWhenReady = true
    // Set before the quality dialog is shown and cleared by its dismiss listener, so a second tap
    // cannot open another dialog.
    var isShowingTrackSelectionDialog = false
    // Replaced with a new selector on every initializePlayer and stays null until the first build.
    var trackSelector: DefaultTrackSelector? = null
    private lateinit var componentListener: ComponentListener

    // Changes only after a speed has been applied to a live player; the speed button reads it to
    // preselect a dialog row.
    private var playbackSpeed = 1f

    // Immersive flags are reapplied each time the window regains focus, for example after a dialog
    // closes.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus)
            hideSystemUI()
    }

    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    companion object {

        const val MEDIA_URI_STRING = "media_uri_string"

        /**
         * With a null context the intent is built but nothing is started.
         */
        fun startActivity(context: Context?, mediaUriString: String?) {
            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtra(MEDIA_URI_STRING, mediaUriString)
            context?.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        componentListener = ComponentListener()
        initViews()
        // Runs before onStart, so the lateinit mediaUri is set before initializePlayer reads it.
        mediaUri = Uri.parse(intent.getStringExtra(MEDIA_URI_STRING))
    }

    private fun initViews() {
        ivSpeed.setOnClickListener {
            val speedItemsList = listOf(
                getString(R.string.text_speed_normal),
                getString(R.string.text_speed_1x),
                getString(R.string.text_speed_2x),
                getString(R.string.text_speed_3x)
            )
            // Float equality works here because playbackSpeed only ever holds the exact literals
            // set in showPlaybackSpeedDialog; after choosing 1.5f, row 2 is preselected. The list
            // order must match these indices.
            val selectPos = when (playbackSpeed) {
                1f -> 0
                1.25f -> 1
                1.5f -> 2
                1.75f -> 3
                else -> 0
            }
            showPlaybackSpeedDialog(speedItemsList, selectPos)
        }
        ivQuality.setOnClickListener {
            // Opens only when no dialog is already up and TrackSelectionDialog.willHaveContent
            // reports true for the current selector.
            if (!isShowingTrackSelectionDialog && TrackSelectionDialog.willHaveContent(
                    trackSelector
                )
            ) {
                isShowingTrackSelectionDialog = true
                val trackSelectionDialog = TrackSelectionDialog.createForTrackSelector(
                    trackSelector,
                    DialogInterface.OnDismissListener { dismissedDialog ->
                        isShowingTrackSelectionDialog = false
                    }
                )
                trackSelectionDialog.show(supportFragmentManager, null)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // On API 24+ the player is built in onStart, so it exists while the activity is visible
        // but not resumed; older APIs wait for onResume.
        if (Util.SDK_INT > 23) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()

        // The null check covers a player already released; initializePlayer's own null guard stops
        // a second build when onStart has already made one.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onStart/onResume: release in onPause on older APIs, in onStop on newer ones.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    private fun initializePlayer() {
        // Guard ensures at most one player exists at a time.
        if (null == player) {
            // No DRM session manager is supplied to the player.
            val drmSessionManager: DefaultDrmSessionManager<FrameworkMediaCrypto>? = null
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            val trackSelectionFactory: TrackSelection.Factory = AdaptiveTrackSelection.Factory()
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            trackSelector?.parameters = trackSelectorParameters
            val renderersFactory = buildRenderersFactory(true)

            player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, drmSessionManager)
            player?.addListener(componentListener)
            playerView.player = player
            // playWhenReady and the seek are set before prepare, and prepare is called with
            // resetPosition false so the restored position is kept.
            player?.playWhenReady = shouldPlayWhenReady
            player?.seekTo(currentWindow, playbackPosition)
            val mediaSource = this.buildMediaSource(mediaUri)
            player?.prepare(mediaSource, false, false)
            // Sets the quality button's initial state before the first state-change callback
            // arrives.
            updateButtonVisibility()
        }
    }

    // true selects PREFER, so extension renderers are tried ahead of the platform ones; false
    // selects ON, which still allows extensions but favours the platform renderers.
    fun buildRenderersFactory(preferExtensionRenderer: Boolean): RenderersFactory {
        @DefaultRenderersFactory.ExtensionRendererMode val extensionRendererMode: Int =
            if (preferExtensionRenderer)
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        return DefaultRenderersFactory(this)
            .setExtensionRendererMode(extensionRendererMode)
    }

    private fun setPlaybackSpeed(speed: Float) {
        // With no player the call does nothing, and playbackSpeed keeps its old value.
        if (player != null) {
            val playbackParameters = PlaybackParameters(speed)
            player?.setPlaybackParameters(playbackParameters)
            this.playbackSpeed = speed
        }
    }

    private fun showPlaybackSpeedDialog(playbackSpeedList: List<String>, selectedPos: Int) {
        MaterialDialog(this).show {
            title(R.string.dialog_playback_speed)
            listItemsSingleChoice(
                items = playbackSpeedList,
                initialSelection = selectedPos
            ) { dialog, index, text ->
                when {
                    // Rows are matched by label text rather than index; text matching no label
                    // leaves the speed unchanged.
                    text == getString(R.string.text_speed_normal) -> {
                        setPlaybackSpeed(1f)
                    }
                    text == getString(R.string.text_speed_1x) -> {
                        setPlaybackSpeed(1.25f)
                    }
                    text == getString(R.string.text_speed_2x) -> {
                        setPlaybackSpeed(1.5f)
                    }
                    text == getString(R.string.text_speed_3x) -> {
                        setPlaybackSpeed(1.75f)
                    }
                }

            }
        }
    }

    private fun releasePlayer() {
        player?.run {
            // State is captured before release so the next initializePlayer can restore it.
            playbackPosition = this.currentPosition
            currentWindow = this.currentWindowIndex
            shouldPlayWhenReady = this.playWhenReady
            removeListener(componentListener)
            this.release()
        }
        // Clearing the reference lets onResume and initializePlayer build a fresh player.
        player = null
    }

    private inner class ComponentListener : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Idle and ended states leave the spinner as it was.
            when (playbackState) {

                Player.STATE_BUFFERING -> {
                    pbPlayer.makeVisible()
                }
                Player.STATE_READY -> {
                    pbPlayer.makeGone()
                }
                else -> {
                }
            }
            // Runs on every state change because track information is only known once the media is
            // prepared.
            updateButtonVisibility()
        }
    }


    private fun updateButtonVisibility() {
        // Disabled while there is no player or nothing to choose.
        ivQuality.isEnabled = player != null && TrackSelectionDialog.willHaveContent(
            trackSelector
        )
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // The content type is inferred from the URI, for example a path ending in .m3u8 counts as
        // HLS; HLS uses a pure HTTP data source.
        if (Util.inferContentType(uri, null) == C.TYPE_HLS) {

            val factory: DataSource.Factory =
                DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)))
            // Chunkless preparation lets the source prepare from the playlist alone, without first
            // downloading media segments.
            return HlsMediaSource.Factory(factory).setAllowChunklessPreparation(true)
                .createMediaSource(uri)
        }
        // Non-HLS URIs go through DefaultDataSourceFactory, which serves local and network URIs
        // alike.
        val dataSourceFactory =
            DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)))
        return ExtractorMediaSource.Factory(dataSourceFactory)
            .createMediaSource(uri)
    }

    // Unlike hideSystemUI, these flags go on playerView rather than the window decor view and use
    // sticky immersive mode; onResume calls this method, while focus changes call the other.
    private fun hideSystemUi() {
        playerView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}
