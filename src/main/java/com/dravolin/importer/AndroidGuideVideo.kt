/*
 * Shows a guide video card that streams a remote video in an Android VideoView, with custom
 * controls and a fullscreen dialog. AndroidGuideVideo owns a GuidePlaybackSession that outlives
 * each player, and only one GuidePlayer is composed at a time: inline when not fullscreen, in a
 * Dialog when fullscreen. Each GuidePlayer reads the session position once when created, so
 * switching views resumes where the other left off. startPlayback resets failure, asks for
 * playback and bumps playerKey, so key() discards the old player and its VideoView. GuidePlayer
 * polls the view every 250 ms, fails preparation after 60 s, and formatVideoTime renders
 * milliseconds as m:ss.
 */
package com.dravolin.importer

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

@Composable
fun AndroidGuideVideo() {
    val context = LocalContext.current
    // remember has no key here, so both URLs are computed once for this composition and are not
    // recomputed if the context changes.
    val videoUrl = remember { AppLanguage.videoUrl(context) }
    val videoPageUrl = remember { AppLanguage.videoPageUrl(context) }
    // The session lives here rather than in GuidePlayer, so position, duration, wantsPlayback and
    // failure survive when one player leaves composition and another replaces it.
    val session = remember { GuidePlaybackSession() }
    // Only startPlayback ever sets this, and nothing here sets it back, so after the first press
    // the placeholder never returns.
    var playRequested by remember { mutableStateOf(false) }
    var fullscreen by remember { mutableStateOf(false) }
    // Increment to force a fresh VideoView.
    var playerKey by remember { mutableIntStateOf(0) }

    // Order matters: clearing failed lets the new player show the video instead of the error
    // column, wantsPlayback makes the prepared listener call start(), and the playerKey bump drops
    // the old player so its onDispose stops the old VideoView. The Retry button uses the same
    // path.
    val startPlayback: () -> Unit = {
        session.failed = false
        session.errorCode = ""
        session.wantsPlayback = true
        playRequested = true
        playerKey++
    }

    // Flipping this moves the player between the card and the dialog; the leaving player is
    // disposed and the arriving one resumes from session.position.
    val toggleFullscreen = { fullscreen = !fullscreen }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Cosmic.surface,
        border = BorderStroke(1.dp, Cosmic.cyan.copy(alpha = 0.25f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
            Text(stringResource(R.string.video_guide_title), color = Cosmic.white, fontSize = 16.sp)
            Text(
                stringResource(R.string.video_guide_subtitle),
                color = Cosmic.sub,
                fontSize = 12.sp,
            )
            // The inline player is hidden while fullscreen, so the dialog's player is the only
            // VideoView alive.
            if (playRequested && !fullscreen) {
                key(playerKey) {
                    GuidePlayer(
                        videoUrl = videoUrl,
                        session = session,
                        fullscreen = false,
                        onToggleFullscreen = toggleFullscreen,
                        onRetry = startPlayback,
                    )
                }
            } else if (!playRequested) {
                // The placeholder keeps the 16:9 space of the card before any playback is
                // requested.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Cosmic.high, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    IconButton(onClick = startPlayback, modifier = Modifier.size(72.dp)) {
                        Icon(
                            Icons.Filled.PlayArrow,
                            stringResource(R.string.video_guide_play),
                            tint = Cosmic.cyan,
                            modifier = Modifier.size(52.dp),
                        )
                    }
                }
                ActionButton(
                    stringResource(R.string.video_guide_play),
                    startPlayback,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Opens the video page in whatever activity handles ACTION_VIEW for that URL,
            // independent of the player state.
            QuietButton(
                stringResource(R.string.video_guide_site),
                { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoPageUrl))) },
                Modifier.fillMaxWidth(),
            )
        }
    }

    if (fullscreen) {
        // Dismissing (e.g. back press) only clears fullscreen; unlike the fullscreen button it
        // does not sample the position first, so the inline player resumes from the last 250 ms
        // poll.
        Dialog(
            onDismissRequest = { fullscreen = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // The same key as the inline player, so Retry inside the dialog also recreates the
            // player.
            key(playerKey) {
                GuidePlayer(
                    videoUrl = videoUrl,
                    session = session,
                    fullscreen = true,
                    onToggleFullscreen = toggleFullscreen,
                    onRetry = startPlayback,
                )
            }
        }
    }
}

@Composable
private fun GuidePlayer(
    videoUrl: String,
    session: GuidePlaybackSession,
    fullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onRetry: () -> Unit,
) {
    val context = LocalContext.current
    // One VideoView per context; AndroidView's factory configures and hosts this same instance.
    val view = remember(context) { VideoView(context) }
    // A one-slot array lets the listener lambdas store the MediaPlayer without triggering
    // recomposition, so seeks can use SEEK_CLOSEST and onDispose can detach its seek listener.
    val mediaPlayer = remember { arrayOfNulls<MediaPlayer>(1) }
    // Captured once at creation, this is the resume point handed over from the previous player.
    val startMs = remember { session.position.milliseconds }
    var prepared by remember { mutableStateOf(false) }
    // Starts true so the spinner shows until preparation finishes or buffering ends.
    var buffering by remember { mutableStateOf(true) }
    var isPlaying by remember { mutableStateOf(false) }
    // Position while dragging the slider (null = not dragging, use view position).
    var dragFraction by remember { mutableStateOf<Float?>(null) }

    DisposableEffect(view) {
        // Listeners are cleared before stopPlayback so late callbacks do not write into state of a
        // player that has left composition; exceptions from a half-set-up view are ignored.
        onDispose {
            try {
                mediaPlayer[0]?.setOnSeekCompleteListener(null)
                view.setOnPreparedListener(null)
                view.setOnCompletionListener(null)
                view.setOnErrorListener(null)
                view.setOnInfoListener(null)
                view.stopPlayback()
            } catch (_: Exception) {
            }
            mediaPlayer[0] = null
        }
    }

    // Track playback position for the seek bar.
    LaunchedEffect(view) {
        // Runs until the view leaves composition and cancels this effect; each pass re-reads
        // prepared and dragFraction.
        while (true) {
            if (prepared && !session.failed) {
                // While the user drags, the view position is not sampled, so the thumb stays under
                // the finger.
                if (dragFraction == null) {
                    session.position.sample(view.currentPosition)
                }
                // Polled here because the play/pause icon reads isPlaying.
                isPlaying = view.isPlaying
            }
            delay(250)
        }
    }

    // This restarts whenever `prepared` changes. Once it turns true, the pending 60 s timeout is
    // cancelled, so it only fires if preparation never finishes and no error was reported first.
    LaunchedEffect(view, prepared) {
        if (!prepared) {
            delay(60_000)
            // An error listener may already have failed the session; returning keeps its errorCode
            // instead of overwriting it with the timeout.
            if (session.failed) return@LaunchedEffect
            session.failed = true
            session.errorCode = "prepare_timeout"
            buffering = false
            view.stopPlayback()
        }
    }

    val containerModifier = if (fullscreen) {
        // Fullscreen fills the dialog with black, and safeDrawingPadding insets both the video and
        // controls.
        Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding()
    } else {
        Modifier.fillMaxWidth().background(Color.Black)
    }

    Column(containerModifier) {
        val videoModifier = if (fullscreen) {
            // weight(1f) gives the video all height left after the 56 dp control row; inline it is
            // a fixed 360 dp.
            Modifier.fillMaxWidth().weight(1f)
        } else {
            Modifier.fillMaxWidth().height(360.dp)
        }
        Box(videoModifier, contentAlignment = Alignment.Center) {
            // Once failed, the AndroidView leaves composition and the error column takes its
            // place; recovery goes through onRetry, which recreates the whole player.
            if (!session.failed) {
                AndroidView(
                    factory = {
                        view.apply {
                            // Negative durations are clamped to 0, which keeps the slider disabled
                            // and the end-time label at 0:00.
                            setOnPreparedListener { mp ->
                                mediaPlayer[0] = mp
                                session.durationMs = mp.duration.coerceAtLeast(0)
                                mp.isLooping = false
                                // This listener stays for later seeks too; after preparation is
                                // done only seekCompleted runs, as prepared is already true.
                                mp.setOnSeekCompleteListener {
                                    session.position.seekCompleted()
                                    if (!prepared) {
                                        prepared = true
                                        buffering = false
                                        if (session.wantsPlayback) {
                                            start()
                                        }
                                    }
                                }
                                // With a resume point, preparation is finished only when the seek
                                // lands; e.g. startMs 42000 seeks to 42000 ms, then the seek
                                // listener sets prepared and starts playback if wantsPlayback.
                                // Without one, it finishes immediately.
                                if (startMs > 0) {
                                    session.position.seekTo(startMs)
                                    mp.seekTo(startMs.toLong(), MediaPlayer.SEEK_CLOSEST)
                                } else {
                                    session.position.seekCompleted()
                                    prepared = true
                                    buffering = false
                                    if (session.wantsPlayback) {
                                        start()
                                    }
                                }
                            }
                            // Buffering events drive the spinner; returning false reports the
                            // event as not handled.
                            setOnInfoListener { _, what, _ ->
                                when (what) {
                                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> buffering = true
                                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> buffering = false
                                }
                                false
                            }
                            // The code in what and extra becomes errorCode, e.g. what 1 and extra
                            // 2 give "1/2"; returning true marks the error as handled.
                            setOnErrorListener { _, what, extra ->
                                session.failed = true
                                session.errorCode = "$what/$extra"
                                buffering = false
                                Log.w("GachaGuideVideo", "Playback failed: $what/$extra")
                                true
                            }
                            // Clearing wantsPlayback lets the next play press rewind, and sampling
                            // the duration parks the slider at the end.
                            setOnCompletionListener {
                                session.wantsPlayback = false
                                isPlaying = false
                                session.position.sample(session.durationMs)
                            }
                            // Setting the URI begins asynchronous preparation, which ends in the
                            // prepared or error listener.
                            setVideoURI(Uri.parse(videoUrl))
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                if (buffering) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Cosmic.cyan)
                        Text(
                            stringResource(R.string.video_guide_loading),
                            color = Cosmic.white,
                            fontSize = 12.sp,
                        )
                    }
                }
            } else {
                // Shows the errorCode, either "prepare_timeout" or the what/extra pair, with a
                // button that calls onRetry.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.video_guide_error), color = Cosmic.white)
                    Text(session.errorCode, color = Cosmic.sub, fontSize = 12.sp)
                    TextButton(onClick = onRetry) {
                        Text(stringResource(R.string.video_guide_play))
                    }
                }
            }
        }

        // Controls and seek bar.
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(Cosmic.surface)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // wantsPlayback flips first so a later prepared callback follows the user's choice.
            // When resuming within 300 ms of the end it rewinds: duration 90000 and position 89800
            // meet 89800 >= 89700, so it seeks to 0 before start().
            IconButton(
                onClick = {
                    session.wantsPlayback = !session.wantsPlayback
                    if (session.wantsPlayback) {
                        if (session.durationMs > 0 &&
                            session.position.milliseconds >= session.durationMs - 300
                        ) {
                            session.position.seekTo(0)
                            mediaPlayer[0]?.seekTo(0, MediaPlayer.SEEK_CLOSEST)
                        }
                        view.start()
                    } else {
                        view.pause()
                    }
                },
                enabled = prepared && !session.failed,
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = stringResource(
                        if (isPlaying) R.string.video_guide_pause else R.string.video_guide_play,
                    ),
                    tint = Cosmic.cyan,
                )
            }
            // While dragging the label follows the thumb: fraction 0.5 of 90000 ms gives 45000,
            // shown as 0:45.
            val currentMs = dragFraction?.let { f -> (f * session.durationMs).toInt() }
                ?: session.position.milliseconds
            Text(
                formatVideoTime(currentMs),
                color = Cosmic.sub,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.width(52.dp),
            )
            // The value is the position as a fraction clamped to 0..1, or 0 when the duration is
            // unknown, so nothing is divided by zero.
            Slider(
                value = dragFraction ?: if (session.durationMs > 0) {
                    (session.position.milliseconds.toFloat() / session.durationMs).coerceIn(0f, 1f)
                } else {
                    0f
                },
                onValueChange = { dragFraction = it },
                onValueChangeFinished = {
                    dragFraction?.let { f ->
                        val target = (f * session.durationMs).toInt()
                        session.position.seekTo(target)
                        mediaPlayer[0]?.seekTo(session.position.milliseconds.toLong(), MediaPlayer.SEEK_CLOSEST)
                    }
                    dragFraction = null
                },
                enabled = prepared && !session.failed && session.durationMs > 0,
                colors = SliderDefaults.colors(
                    thumbColor = Cosmic.cyan,
                    activeTrackColor = Cosmic.cyan,
                    inactiveTrackColor = Color.White.copy(alpha = 0.18f),
                ),
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
            )
            Text(
                formatVideoTime(session.durationMs),
                color = Cosmic.sub,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.width(52.dp),
            )
            // Sampling right before the switch hands the next player an up-to-date start position
            // instead of one up to 250 ms old.
            IconButton(onClick = {
                if (prepared && dragFraction == null) {
                    session.position.sample(view.currentPosition)
                }
                onToggleFullscreen()
            }) {
                Icon(
                    imageVector = if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                    contentDescription = stringResource(
                        if (fullscreen) R.string.video_guide_exit_fullscreen else R.string.video_guide_fullscreen,
                    ),
                    tint = Cosmic.cyan,
                )
            }
        }
    }
}

/**
 * Integer division drops partial seconds and negatives clamp to 0; minutes do not roll into hours,
 * so 125400 ms gives "2:05" and 3725000 ms gives "62:05".
 */
private fun formatVideoTime(ms: Int): String {
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val min = totalSec / 60
    val sec = totalSec % 60
    return "%d:%02d".format(min, sec)
}
