/*
 * Plays the local video file named by the "path" intent extra, with a seek bar, elapsed and total
 * time labels and a play/pause button. onCreate checks the path, binds the views, attaches
 * listener objects that each receive this activity, then posts progressRunnable to the main-thread
 * handler. The views are public fields so those listeners can reach them. They stay null when the
 * activity finishes early, which is why onPause checks them. onDestroy drops every pending handler
 * message before stopping playback.
 */
package com.draronia.shortsmaker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;

import app.ui.AppContext;
import app.ui.CaptionSupport;
import app.ui.CompletionListener;
import app.ui.DrawableCache;
import app.ui.ErrorListener;
import app.ui.PlayerClickListener;
import app.ui.PreparedListener;
import app.ui.ProgressTicker;
import app.ui.SeekListener;

public class PlayerActivity extends AppContext {

    public static final int INITIAL_POSITION = 0;
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     * removeCallbacksAndMessages(null) in onDestroy clears everything posted here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public VideoView videoView;
    public SeekBar seekBar;
    public TextView currentTimeText;
    public TextView totalTimeText;
    public ImageView playPauseButton;

    public final ProgressTicker progressRunnable = new ProgressTicker(this, 15);

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(CaptionSupport.withScaledDensity(newBase));
    }

    /**
     * Integer division truncates partial seconds, and minutes are not capped at 60: 125999 ms
     * gives 125 s and "02:05", and 3600000 ms gives "60:00". Locale.US keeps the digits ASCII.
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, so call it after any change
     * to playback state.
     */
    public final void updatePlayPauseIcon() {
        playPauseButton.setImageResource(videoView.isPlaying() ? R.drawable.ic_v_pause : R.drawable.ic_v_play);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        DrawableCache.applyWindowStyle(this);

        String path = getIntent().getStringExtra("path");
        // A missing extra or a missing file finishes the activity before any view lookup, so every
        // view field stays null and no listener or progress tick is registered.
        if (path == null || !new File(path).exists()) {
            finish();
            return;
        }

        videoView = findViewById(R.id.videoView);
        seekBar = findViewById(R.id.seekBar);
        currentTimeText = findViewById(R.id.tvCurrentTime);
        totalTimeText = findViewById(R.id.tvTotalTime);
        playPauseButton = findViewById(R.id.btnPlayPause);

        findViewById(R.id.btnClose).setOnClickListener(new PlayerClickListener(this, 0));

        videoView.setVideoPath(path);

        videoView.setOnPreparedListener(new PreparedListener(this));

        videoView.setOnCompletionListener(new CompletionListener(this));

        videoView.setOnErrorListener(new ErrorListener(this));

        playPauseButton.setOnClickListener(new PlayerClickListener(this, 1));
        videoView.setOnClickListener(new PlayerClickListener(this, 2));

        seekBar.setOnSeekBarChangeListener(new SeekListener(this));

        // Starts progress updates on the main handler; onDestroy removes anything still queued.
        handler.post(progressRunnable);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // videoView can be null here when onCreate finished early on a bad path.
        if (videoView != null) {
            videoView.pause();
        }
        if (playPauseButton != null && videoView != null) {
            updatePlayPauseIcon();
        }
    }

    @Override
    public final void onDestroy() {
        // Cleared before stopPlayback so no queued tick runs against a stopped VideoView.
        handler.removeCallbacksAndMessages(null);
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
