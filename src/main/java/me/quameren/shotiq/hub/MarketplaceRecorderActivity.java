/*
 * A screen that records microphone audio into the app's private files and lists saved recordings
 * for playback. A single button toggles between `start` and `stop`, and a non-null `recorder`
 * means a recording is running. Audio is written to a `.part` file and renamed to `.m4a` only
 * after a successful stop, and only `.m4a` files are listed. Recording and playback exclude each
 * other: `start` releases the player and `play` does nothing while recording. `onPause` stops
 * both, so nothing keeps running after the screen is left.
 */
package me.quameren.shotiq.hub;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public final class MarketplaceRecorderActivity extends AppCompatActivity {
    private TextView status; private Button record; private LinearLayout recordings; private MediaRecorder recorder;
    private MediaPlayer player; private File pending;
    @Override public void onCreate(Bundle state) {
        // The theme must be set before `super.onCreate` for it to apply to this activity's views.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar); super.onCreate(state);
        LinearLayout body = MarketplaceHomeActivity.page(this, MarketplaceI18n.t(this, "Recorder"));
        body.addView(MarketplaceHomeActivity.label(this, MarketplaceI18n.t(this, "Local audio only · no upload")));
        status = MarketplaceHomeActivity.label(this, ""); body.addView(status);
        record = MarketplaceHomeActivity.button(this, body, MarketplaceI18n.t(this, "Start recording"), () -> {
            if (recorder != null) stop(); else start();
        });
        body.addView(MarketplaceHomeActivity.label(this, MarketplaceI18n.t(this,
            "Recording stopped when leaving this screen.")));
        body.addView(MarketplaceHomeActivity.label(this, MarketplaceI18n.t(this, "Audio is local; Receipt / sealing is not connected.")));
        body.addView(MarketplaceHomeActivity.label(this, MarketplaceI18n.t(this, "Recordings")));
        recordings = new LinearLayout(this); recordings.setOrientation(LinearLayout.VERTICAL); body.addView(recordings);
        render();
    }
    private File directory() { return new File(getFilesDir(), "marketplace_audio"); }
    /**
     * Without permission this only asks for it, using request code 7201.
     * `onRequestPermissionsResult` calls `start` again once permission is granted.
     */
    private void start() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 7201); return;
        }
        releasePlayer(); MediaRecorder next = new MediaRecorder();
        try {
            File dir = directory(); if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Audio directory");
            // The millisecond timestamp gives each recording its own file name.
            pending = new File(dir, "audio-" + System.currentTimeMillis() + ".part");
            next.setAudioSource(MediaRecorder.AudioSource.MIC); next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); next.setOutputFile(pending.getAbsolutePath());
            // `recorder` is assigned only after `start()` succeeds, so any failure leaves it null
            // and the button still means "start".
            next.prepare(); next.start(); recorder = next; status.setText(MarketplaceI18n.t(this, "Recording…"));
            record.setText(MarketplaceI18n.t(this, "Stop and save"));
        } catch (Exception e) {
            // Releases the unused recorder and removes any partial file, so a failed start leaves
            // no stray `.part`.
            next.release(); if (pending != null) pending.delete(); pending = null;
            status.setText(MarketplaceI18n.t(this, "Unable to record audio."));
        }
    }
    private void stop() {
        // Clearing the field first makes a second call, such as `onPause` right after the button,
        // return immediately.
        MediaRecorder current = recorder; recorder = null; if (current == null) return; boolean saved = false;
        try {
            // Recording goes to a .part file that is renamed to .m4a only once it holds data
            current.stop(); File dest = new File(directory(), pending.getName().replace(".part", ".m4a"));
            // `MediaRecorder.stop` throws when no data was captured, and a zero-length file is
            // also refused, so both cases end unsaved.
            saved = pending.length() > 0 && pending.renameTo(dest);
        } catch (Exception ignored) {
        } finally {
            // The recorder is always released, and an unsaved `.part` is deleted.
            current.release(); if (!saved && pending != null) pending.delete(); pending = null;
        }
        status.setText(MarketplaceI18n.t(this, saved ? "Saved" : "Unable to record audio."));
        record.setText(MarketplaceI18n.t(this, "Start recording")); render();
    }
    private void render() {
        recordings.removeAllViews();
        // `listFiles` returns null when the folder does not yet exist, for example before the
        // first recording, leaving the list empty.
        File[] files = directory().listFiles((dir, name) -> name.endsWith(".m4a")); if (files == null) return;
        // Newest first, by last-modified time.
        Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        // Integer kilobytes with a floor of 1: 500 bytes shows "1 KB" and 3,500 bytes shows "3
        // KB".
        for (File f : files) MarketplaceHomeActivity.button(this, recordings,
                DateFormat.getDateTimeInstance().format(new Date(f.lastModified())) + " · " + Math.max(1, f.length() / 1024) + " KB",
                () -> play(f));
    }
    private void play(File f) {
        if (recorder != null) return; releasePlayer();
        try { player = new MediaPlayer(); player.setDataSource(f.getAbsolutePath());
            // The player releases itself when playback ends, so `player` returns to null.
            player.setOnCompletionListener(p -> releasePlayer()); player.prepare(); player.start();
        } catch (Exception e) { releasePlayer(); status.setText(MarketplaceI18n.t(this, "Audio playback unavailable.")); }
    }
    private void releasePlayer() { if (player != null) { player.release(); player = null; } }
    @Override public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 7201) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) start();
            else status.setText(MarketplaceI18n.t(this, "Microphone permission is required."));
        }
    }
    /**
     * Stopping here saves a recording that was in progress rather than leaving the microphone
     * running in the background.
     */
    @Override protected void onPause() { stop(); releasePlayer(); super.onPause(); }
}
