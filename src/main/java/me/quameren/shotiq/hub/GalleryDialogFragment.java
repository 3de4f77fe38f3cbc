/*
 * Shows captured files from the saved draft in a full-screen dialog, newest first, as swipeable
 * pages with a horizontal thumbnail strip kept in step with the pager. Image files open in a
 * zoomable view loaded by Glide. Audio files get a built-in player page: WAV files are streamed by
 * hand into an AudioTrack on a worker thread, and other audio formats play through an
 * asynchronously prepared MediaPlayer. All playback state (playingIndex, the players, the WAV
 * track and its thread) is shared, and stopAudioPlayback resets all of it before any new playback,
 * on page change, delete, dismiss and view destruction. A delete mode reassigns the two header
 * buttons; deleting removes the draft entry and the file, tells the host activity, and reloads the
 * list.
 */
package me.quameren.shotiq.hub;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog holding the file list, the two pager adapters and one shared audio playback slot, so at
 * most one file is playing at a time.
 */
public class GalleryDialogFragment extends DialogFragment {

    /**
     * Bundle key for the starting page, written by newInstance and read once in onCreateView.
     */
    private static final String ARG_INDEX = "index";

    /**
     * Callback for the hosting activity after a file is deleted; it is only called when the
     * activity implements it.
     */
    public interface Host {
        void onGalleryChanged();
    }

    private static final String TAG = "GalleryDialog";
    /**
     * View types let one pager mix zoomable image pages and code-built audio pages, chosen by file
     * extension.
     */
    private static final int VIEW_TYPE_IMAGE = 1;
    private static final int VIEW_TYPE_AUDIO = 2;

    private ViewPager2 pager;
    private RecyclerView strip;
    private TextView btnSelect, btnClose;

    /**
     * Files shown by both adapters, newest capture first; positions in the pager, the strip,
     * currentIndex and playingIndex all index into this list.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * Selected page; starts from the arguments, follows page swipes and is clamped on each reload.
     */
    private int currentIndex = 0;
    /**
     * True while the header buttons act as delete and back instead of select and close.
     */
    private boolean selectMode = false;

    private ThumbAdapter thumbAdapter;
    private MediaPagerAdapter pagerAdapter;
    private MediaPlayer mediaPlayer;
    /**
     * MediaPlayer between creation and onPrepared; it moves to mediaPlayer once prepared.
     */
    private MediaPlayer preparingPlayer;
    /**
     * WAV playback: the track, its feeding thread, the clock time used to estimate position, and
     * the length parsed from the header.
     */
    private AudioTrack audioTrack;
    private Thread audioTrackThread;
    private long audioTrackStartElapsedMs = 0L;
    private int audioTrackDurationMs = 0;
    /**
     * Page whose audio is current, or NO_POSITION when nothing plays; used to rebind the right
     * page and to tell a second tap from a new one.
     */
    private int playingIndex = RecyclerView.NO_POSITION;
    /**
     * True from a play request until playback starts; the WAV worker thread clears it too.
     */
    private boolean isPreparingAudio = false;
    /**
     * Set while the user drags a seek bar, so periodic rebinds do not move it under the finger.
     */
    private boolean isSeekBarTracking = false;
    /**
     * Runs on the main thread so the updater can touch the adapter directly.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Progress loop: rebinds the playing page so its seek bar, times and button reflect the
     * player.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                // A rebind would reset the seek bar the user is dragging.
                if (playingIndex != RecyclerView.NO_POSITION && !isSeekBarTracking) {
                    pagerAdapter.notifyItemChanged(playingIndex);
                }
                boolean isActivelyPlaying = false;
                // MediaPlayer is checked first; the AudioTrack branch is used only when no
                // MediaPlayer is set.
                if (mediaPlayer != null) {
                    isActivelyPlaying = mediaPlayer.isPlaying();
                } else if (audioTrack != null) {
                    isActivelyPlaying = isAudioTrackPlaying() || isPreparingAudio;
                }
                // The updater re-posts every 250 ms only while something is playing or a WAV track
                // waits for its worker to start it, and otherwise stops on its own. Each new
                // playback restarts it through startProgressUpdates.
                if (isActivelyPlaying) {
                    progressHandler.postDelayed(this, 250);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to update audio progress", e);
            }
        }
    };

    /**
     * Factory storing the start page in the arguments so the index survives fragment recreation.
     */
    public static GalleryDialogFragment newInstance(int startIndex) {
        GalleryDialogFragment f = new GalleryDialogFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_INDEX, startIndex);
        f.setArguments(b);
        return f;
    }

    /**
     * Dialog closes on back press and on a touch outside its content.
     */
    @NonNull
    @Override
    public android.app.Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        android.app.Dialog d = super.onCreateDialog(savedInstanceState);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_gallery, container, false);

        pager = root.findViewById(R.id.pager);
        strip = root.findViewById(R.id.thumbStrip);
        btnSelect = root.findViewById(R.id.btnSelect);
        btnClose  = root.findViewById(R.id.btnClose);

        Bundle args = getArguments();
        // Missing arguments fall back to page 0; an out-of-range value is clamped later in
        // loadFromDraftAndRender.
        currentIndex = args != null ? args.getInt(ARG_INDEX, 0) : 0;

        strip.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        // Tapping a thumbnail scrolls the pager; the bounds check ignores taps whose position is
        // no longer in the list.
        thumbAdapter = new ThumbAdapter(pos -> {
            if (pos >= 0 && pos < files.size()) {
                pager.setCurrentItem(pos, true);
            }
        });
        strip.setAdapter(thumbAdapter);

        pagerAdapter = new MediaPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // Keeps one page on each side created, so neighbouring pages are bound before they are
        // swiped in.
        pager.setOffscreenPageLimit(1);

        pager.registerOnPageChangeCallback(new androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Playback stops only when the selected page really changes, not when the same
                // page is reported again.
                if (currentIndex != position) {
                    stopAudioPlayback();
                }
                currentIndex = position;
                // Keeps the selected thumbnail in view as the user swipes.
                strip.scrollToPosition(position);
            }
        });

        btnClose.setOnClickListener(vv -> dismiss());
        btnSelect.setOnClickListener(vv -> toggleSelectMode());

        // Fills the list only after both adapters exist, since loading notifies them.
        loadFromDraftAndRender();
        return root;
    }

    /**
     * Flips the mode flag and rewires both buttons to match it.
     */
    private void toggleSelectMode() {
        selectMode = !selectMode;
        if (selectMode) enterDeleteModeUi();
        else exitDeleteModeUi();
    }

    /**
     * Replaces both click listeners: the select button now deletes the current page, and the close
     * button returns to normal mode instead of dismissing.
     */
    private void enterDeleteModeUi() {
        btnSelect.setText("Del");
        btnSelect.setOnClickListener(v -> confirmDelete());

        btnClose.setText("◀");
        btnClose.setOnClickListener(v -> { selectMode = false; exitDeleteModeUi(); });
    }

    /**
     * Restores the normal labels and listeners set up in onCreateView.
     */
    private void exitDeleteModeUi() {
        btnSelect.setText("▢");
        btnSelect.setOnClickListener(v -> toggleSelectMode());

        btnClose.setText("✕");
        btnClose.setOnClickListener(v -> dismiss());
    }

    /**
     * Rebuilds the list from the stored draft and resets both adapters and the selected page.
     */
    private void loadFromDraftAndRender() {
        files.clear();

        // Newest captures first
        DraftStore.DraftState st = DraftStore.load(requireContext());
        if (st != null && st.items != null) {
            // Draft items are walked from the end so the newest capture lands at position 0; null
            // items or items without a file are skipped.
            for (int i = st.items.size() - 1; i >= 0; i--) {
                DraftStore.CapturedItem it = st.items.get(i);
                if (it == null || it.file == null) continue;
                files.add(it.file);
            }
        }

        // The strip receives its own copy, so the next files.clear() here does not empty the list
        // it holds.
        thumbAdapter.setFiles(new ArrayList<>(files));
        pagerAdapter.notifyDataSetChanged();

        // Clamping example: index 5 with 3 files becomes 2; with no files it becomes -1, and the
        // second check lifts it back to 0.
        if (currentIndex < 0) currentIndex = 0;
        if (currentIndex >= files.size()) currentIndex = files.size() - 1;
        if (currentIndex < 0) currentIndex = 0;

        // With an empty list the pager has no page to select, so selection is left alone.
        if (!files.isEmpty()) {
            pager.setCurrentItem(currentIndex, false);
            strip.scrollToPosition(currentIndex);
        }
    }

    /**
     * Deletes the file on the selected page; does nothing when the list is empty or the index is
     * out of range.
     */
    private void confirmDelete() {
        if (files.isEmpty()) return;
        if (currentIndex < 0 || currentIndex >= files.size()) return;

        File target = files.get(currentIndex);
        // Any player or WAV stream is released first, including one reading the file about to be
        // removed.
        stopAudioPlayback();

        DraftStore.DraftState st = DraftStore.load(requireContext());
        if (st != null && st.items != null) {
            // Matching uses File.equals and stops at the first hit from the end, so only one draft
            // entry is removed even if several point at the same file.
            for (int i = st.items.size() - 1; i >= 0; i--) {
                DraftStore.CapturedItem it = st.items.get(i);
                if (it == null || it.file == null) continue;
                if (it.file.equals(target)) {
                    st.items.remove(i);
                    break;
                }
            }
            // The draft is saved even when no entry matched.
            DraftStore.save(requireContext(), st);
        }

        // The file is removed after the draft update, so the saved draft no longer refers to it.
        try { if (target.exists()) target.delete(); } catch (Exception ignored) {}

        if (getActivity() instanceof GalleryDialogFragment.Host) {
            ((GalleryDialogFragment.Host) getActivity()).onGalleryChanged();
        }

        // Steps back one page so the selection stays near the deleted one: deleting index 2 of 4
        // shows index 1; deleting index 0 stays at 0, which then holds the next older file.
        if (currentIndex > 0) currentIndex--;
        selectMode = false;
        exitDeleteModeUi();
        // Delete mode is left before reloading so the buttons return to select and close.
        loadFromDraftAndRender();

        // An emptied gallery has nothing to show, so the dialog closes.
        if (files.isEmpty()) dismiss();
    }

    /**
     * Makes the window fill the screen with a transparent background and no decor padding, so the
     * layout controls the whole area.
     */
    @Override
    public void onStart() {
        super.onStart();
        android.app.Dialog d = getDialog();
        if (d == null || d.getWindow() == null) return;
        Window w = d.getWindow();
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.getDecorView().setPadding(0, 0, 0, 0);
    }

    /**
     * Playback must not outlive the dialog, so it stops before the base class handles the
     * dismissal.
     */
    @Override
    public void onDismiss(@NonNull android.content.DialogInterface dialog) {
        stopAudioPlayback();
        super.onDismiss(dialog);
    }

    /**
     * Stops playback before the views and adapters it rebinds are torn down.
     */
    @Override
    public void onDestroyView() {
        stopAudioPlayback();
        super.onDestroyView();
    }

    /**
     * Audio is recognised only by a case-insensitive extension; every other file, including
     * unknown types, is shown as an image.
     */
    private boolean isAudioFile(@Nullable File f) {
        if (f == null) return false;
        String name = f.getName();
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".m4a")
                || lower.endsWith(".aac")
                || lower.endsWith(".mp3")
                || lower.endsWith(".wav")
            || lower.endsWith(".ogg")
                || lower.endsWith(".3gp");
    }

    /**
     * Starts or stops audio for a page: WAV goes to the AudioTrack path, everything else to
     * MediaPlayer. A missing file is only logged.
     */
    private void toggleAudioPlayback(@Nullable File audioFile, int position) {
        if (audioFile == null || !audioFile.exists()) {
            Log.w(TAG, "Audio file missing: " + audioFile);
            return;
        }

        Log.i(TAG, "[AUDIO_PLAY] toggle position=" + position
                + ", file=" + audioFile.getAbsolutePath()
                + ", length=" + audioFile.length());

        if (isWavFile(audioFile)) {
            toggleWavPlayback(audioFile, position);
            return;
        }

        // A second tap on the page that is playing stops and releases the player; a later tap
        // starts again from the beginning.
        if (mediaPlayer != null && playingIndex == position) {
            if (mediaPlayer.isPlaying()) {
                stopAudioPlayback();
                pagerAdapter.notifyItemChanged(position);
                return;
            }
        }

        // The previous index is captured first because stopAudioPlayback resets playingIndex to
        // NO_POSITION.
        int previousPlayingIndex = playingIndex;
        stopAudioPlayback();
        // Marks the page as preparing and rebinds it so it shows the preparing status right away.
        isPreparingAudio = true;
        playingIndex = position;
        pagerAdapter.notifyItemChanged(position);
        // The page that was playing before is rebound too, so its button returns to play.
        if (previousPlayingIndex != RecyclerView.NO_POSITION && previousPlayingIndex != position) {
            pagerAdapter.notifyItemChanged(previousPlayingIndex);
        }

        try {
            MediaPlayer player = new MediaPlayer();
            // Held until prepared, so that stopAudioPlayback also releases a player still preparing.
            preparingPlayer = player;
            // Marks the stream as media playback of music content.
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .build());
            Log.i(TAG, "[AUDIO_PLAY] prepare file=" + audioFile.getAbsolutePath()
                    + ", exists=" + audioFile.exists()
                        + ", length=" + audioFile.length()
                    + ", isWav=" + isWavFile(audioFile));
            player.setDataSource(audioFile.getAbsolutePath());
            player.setVolume(1.0f, 1.0f);
            // Runs once preparation finishes: the player moves from preparingPlayer to
            // mediaPlayer, starts, and the progress loop begins.
            player.setOnPreparedListener(mp -> {
                try {
                    preparingPlayer = null;
                    mediaPlayer = mp;
                    isPreparingAudio = false;
                    Log.i(TAG, "[AUDIO_PLAY] prepared durationMs=" + mp.getDuration()
                            + ", path=" + audioFile.getAbsolutePath());
                    mp.start();
                    startProgressUpdates();
                    pagerAdapter.notifyItemChanged(position);
                    Log.i(TAG, "[AUDIO_PLAY] started path=" + audioFile.getAbsolutePath()
                            + ", playing=" + mp.isPlaying());
                } catch (Exception e) {
                    Log.e(TAG, "[AUDIO_PLAY] Failed to start playback", e);
                    stopAudioPlayback();
                    pagerAdapter.notifyItemChanged(position);
                }
            });
            // The index is read before stopAudioPlayback clears it; if nothing was playing, every
            // page is rebound instead.
            player.setOnCompletionListener(mp -> {
                Log.i(TAG, "[AUDIO_PLAY] completed path=" + audioFile.getAbsolutePath());
                int idx = playingIndex;
                stopAudioPlayback();
                if (idx != RecyclerView.NO_POSITION) {
                    pagerAdapter.notifyItemChanged(idx);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "[AUDIO_PLAY] error what=" + what + " extra=" + extra
                    + ", path=" + audioFile.getAbsolutePath());
                int idx = playingIndex;
                stopAudioPlayback();
                if (idx != RecyclerView.NO_POSITION) {
                    pagerAdapter.notifyItemChanged(idx);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                return true;
            });
            // Prepares off the calling thread; results arrive through the listeners above.
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "[AUDIO_PLAY] Failed to prepare audio player", e);
            stopAudioPlayback();
            pagerAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Stream parameters read from a WAV header: where PCM data starts, the sample rate, the
     * AudioFormat channel mask, and the length in milliseconds.
     */
    private static final class WavInfo {
        final int dataOffset;
        final int sampleRate;
        final int channelConfig;
        final int durationMs;

        WavInfo(int dataOffset, int sampleRate, int channelConfig, int durationMs) {
            this.dataOffset = dataOffset;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.durationMs = durationMs;
        }
    }

    private boolean isWavFile(@Nullable File f) {
        if (f == null) return false;
        String name = f.getName();
        return name != null && name.toLowerCase(Locale.US).endsWith(".wav");
    }

    /**
     * WAV path: parses the header, builds a streaming 16-bit PCM AudioTrack, and hands the file to
     * a worker thread; a second tap on the playing page stops it.
     */
    private void toggleWavPlayback(@Nullable File audioFile, int position) {
        // Counts as a second tap only while the track is actually playing; a track still waiting
        // for its worker is replaced instead.
        if (audioTrack != null && playingIndex == position && isAudioTrackPlaying()) {
            stopAudioPlayback();
            pagerAdapter.notifyItemChanged(position);
            return;
        }

        int previousPlayingIndex = playingIndex;
        stopAudioPlayback();
        isPreparingAudio = true;
        playingIndex = position;
        pagerAdapter.notifyItemChanged(position);
        if (previousPlayingIndex != RecyclerView.NO_POSITION && previousPlayingIndex != position) {
            pagerAdapter.notifyItemChanged(previousPlayingIndex);
        }

        Log.i(TAG, "[AUDIO_PLAY] prepare file=" + audioFile.getAbsolutePath()
            + ", exists=" + audioFile.exists()
            + ", length=" + audioFile.length()
            + ", isWav=" + true);

        try {
            WavInfo wavInfo = readWavInfo(audioFile);
            // Uses the platform minimum buffer for this rate and channel layout, but never less
            // than 4096 bytes, the chunk size the worker writes.
            int minBufferSize = AudioTrack.getMinBufferSize(wavInfo.sampleRate, wavInfo.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            int bufferSize = Math.max(minBufferSize, 4096);
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(wavInfo.sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(wavInfo.channelConfig)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(bufferSize)
                    .build();

            audioTrack.setVolume(1.0f);
            // The start time is taken when the track is built, and getCurrentAudioPositionMs
            // measures elapsed time from it.
            audioTrackDurationMs = wavInfo.durationMs;
            audioTrackStartElapsedMs = SystemClock.elapsedRealtime();

            // The worker keeps its own reference and compares it to the field, so it can tell when
            // this track has been stopped or replaced.
            final AudioTrack currentTrack = audioTrack;
            final int trackPosition = position;
            audioTrackThread = new Thread(() -> {
                playWavStream(audioFile, wavInfo, currentTrack, trackPosition);
            }, "ShotIQWavPlayer");

            audioTrackThread.start();
            // The loop keeps posting while isPreparingAudio is true, so it covers the gap until
            // the worker calls play.
            startProgressUpdates();
        } catch (Exception e) {
            Log.e(TAG, "[AUDIO_PLAY] Failed to prepare wav track", e);
            stopAudioPlayback();
            pagerAdapter.notifyItemChanged(position);
        }
    }

    // Runs on the player thread; stops as soon as the track is no longer the active one
    private void playWavStream(@NonNull File audioFile, @NonNull WavInfo wavInfo, @NonNull AudioTrack track, int position) {
        // Opens its own stream over the file, apart from the one readWavInfo used to parse the
        // header.
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(audioFile))) {
            // skip may move fewer bytes than asked, so it is repeated until the data offset is
            // reached or it makes no progress.
            long skipped = input.skip(wavInfo.dataOffset);
            while (skipped < wavInfo.dataOffset) {
                long s = input.skip(wavInfo.dataOffset - skipped);
                if (s <= 0) break;
                skipped += s;
            }

            // Playback starts before any data is written; in stream mode the track plays whatever
            // the loop below feeds it.
            track.play();
            isPreparingAudio = false;
            // Page views may only be touched on the main thread, so the rebind to the playing
            // state is posted there.
            requireActivity().runOnUiThread(() -> {
                try {
                    Log.i(TAG, "[AUDIO_PLAY] prepared durationMs=" + wavInfo.durationMs
                            + ", path=" + audioFile.getAbsolutePath());
                    Log.i(TAG, "[AUDIO_PLAY] started path=" + audioFile.getAbsolutePath()
                        + ", playing=" + isAudioTrackPlaying());
                    pagerAdapter.notifyItemChanged(position);
                } catch (Exception ignored) {
                }
            });

            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Before each chunk the worker checks that its track is still the active one and
                // leaves quietly once it is not.
                if (track != audioTrack) {
                    return;
                }
                int writtenOffset = 0;
                // write may take fewer bytes than offered, so the rest of the chunk is written in
                // turn until the whole read is consumed.
                while (writtenOffset < read) {
                    int written = track.write(buffer, writtenOffset, read - writtenOffset);
                    // A negative return is an AudioTrack error code; turning it into an exception
                    // sends control to the catch below.
                    if (written < 0) {
                        throw new java.io.IOException("AudioTrack write failed: " + written);
                    }
                    writtenOffset += written;
                }
            }

            // Reached after the last chunk is written; the cleanup runs on the main thread, which
            // owns the playback fields.
            requireActivity().runOnUiThread(() -> {
                Log.i(TAG, "[AUDIO_PLAY] completed path=" + audioFile.getAbsolutePath());
                // A worker whose track was already stopped or replaced leaves the newer playback alone.
                if (track != audioTrack) return;
                int idx = playingIndex;
                stopAudioPlayback();
                if (idx != RecyclerView.NO_POSITION) {
                    pagerAdapter.notifyItemChanged(idx);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // A track released by stopAudioPlayback while writing also ends up here; the identity
            // check then keeps that failure from stopping a newer playback.
            requireActivity().runOnUiThread(() -> {
                Log.e(TAG, "[AUDIO_PLAY] error wav playback path=" + audioFile.getAbsolutePath(), e);
                if (track != audioTrack) return;
                int idx = playingIndex;
                stopAudioPlayback();
                if (idx != RecyclerView.NO_POSITION) {
                    pagerAdapter.notifyItemChanged(idx);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * True only while a WAV track exists and reports the playing state; a paused or released track
     * counts as not playing.
     */
    private boolean isAudioTrackPlaying() {
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * Removing pending posts first keeps a single update chain running, however often playback is
     * restarted.
     */
    private void startProgressUpdates() {
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.post(progressUpdater);
    }

    /**
     * Resets all audio state and can be called again at any time; callers that need the old
     * playingIndex must read it first.
     */
    private void stopAudioPlayback() {
        progressHandler.removeCallbacks(progressUpdater);
        isPreparingAudio = false;
        // The thread field is cleared before the track is released, so the worker's identity check
        // fails and it stops feeding.
        Thread trackThreadToStop = audioTrackThread;
        audioTrackThread = null;
        try {
            if (audioTrack != null) {
                // Each step is guarded on its own, so a failing pause or flush does not prevent
                // release.
                try { audioTrack.pause(); } catch (Exception ignored) {}
                try { audioTrack.flush(); } catch (Exception ignored) {}
                try { audioTrack.release(); } catch (Exception ignored) {}
            }
        } finally {
            audioTrack = null;
            audioTrackDurationMs = 0;
            audioTrackStartElapsedMs = 0L;
        }
        // Waits at most 150 ms for the worker to finish and never joins the current thread; an
        // interrupt during the wait is restored on the thread.
        if (trackThreadToStop != null && trackThreadToStop != Thread.currentThread()) {
            try {
                trackThreadToStop.join(150);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            // Releases a player that never reached onPrepared, so its prepared callback cannot
            // start audio afterwards.
            if (preparingPlayer != null) preparingPlayer.release();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        } catch (Exception ignored) {
        } finally {
            preparingPlayer = null;
            mediaPlayer = null;
            playingIndex = RecyclerView.NO_POSITION;
        }
    }

    /**
     * Formats milliseconds as zero-padded minutes and seconds: 125900 ms gives 125 s, so "02:05";
     * negative input shows "00:00".
     */
    private String formatDuration(int ms) {
        int total = Math.max(0, ms / 1000);
        int min = total / 60;
        int sec = total % 60;
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    /**
     * MediaPlayer reports its own position; for a WAV track the position is estimated from elapsed
     * clock time, clamped to the parsed length.
     */
    private int getCurrentAudioPositionMs() {
        if (mediaPlayer != null) {
            try {
                return Math.max(mediaPlayer.getCurrentPosition(), 0);
            } catch (Exception ignored) {}
        }
        // Example: a track created 3000 ms ago with a 2500 ms length reports 2500; without a start
        // time the result is 0.
        if (audioTrack != null && audioTrackStartElapsedMs > 0L) {
            long playedMs = SystemClock.elapsedRealtime() - audioTrackStartElapsedMs;
            playedMs = Math.max(0L, Math.min(playedMs, audioTrackDurationMs));
            return (int) playedMs;
        }
        return 0;
    }

    /**
     * Uses the MediaPlayer duration when present, otherwise the WAV length from the header;
     * negative values become 0.
     */
    private int getCurrentAudioDurationMs() {
        if (mediaPlayer != null) {
            try {
                return Math.max(mediaPlayer.getDuration(), 0);
            } catch (Exception ignored) {}
        }
        return Math.max(audioTrackDurationMs, 0);
    }

    /**
     * Assembles four little-endian bytes into an int: bytes 0x44, 0xAC, 0x00, 0x00 give 0xAC44,
     * which is 44100.
     */
    private static int readLeInt(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Little-endian two-byte value, always between 0 and 65535.
     */
    private static int readLeShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    // Reads a canonical 44-byte PCM WAV header; only 16-bit mono/stereo is supported
    private WavInfo readWavInfo(@NonNull File audioFile) throws java.io.IOException {
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(audioFile))) {
            byte[] header = new byte[44];
            // A single read is used; any result shorter than 44 bytes, including -1 for an empty
            // file, fails as a short header.
            int read = input.read(header);
            if (read < header.length) {
                throw new java.io.IOException("WAV header too short: " + read);
            }

            // Fixed offsets of the canonical header: channel count at 22, sample rate at 24, bits
            // per sample at 34, data chunk size at 40.
            int channels = readLeShort(header, 22);
            int sampleRate = readLeInt(header, 24);
            int bitsPerSample = readLeShort(header, 34);
            int dataSize = readLeInt(header, 40);

            if (sampleRate <= 0) {
                throw new java.io.IOException("Invalid sampleRate: " + sampleRate);
            }
            if (channels != 1 && channels != 2) {
                throw new java.io.IOException("Unsupported channels: " + channels);
            }
            if (bitsPerSample != 16) {
                throw new java.io.IOException("Unsupported bitsPerSample: " + bitsPerSample);
            }

            int channelConfig = channels == 1
                    ? AudioFormat.CHANNEL_OUT_MONO
                    : AudioFormat.CHANNEL_OUT_STEREO;
            // Length in ms from data bytes: 44100 Hz stereo 16-bit gives 44100 × 2 × 2 = 176400
            // bytes per second, so 1764000 data bytes give 10000 ms.
            int bytesPerSecond = sampleRate * channels * (bitsPerSample / 8);
            int durationMs = bytesPerSecond > 0
                    ? (int) ((Math.max(dataSize, 0) * 1000L) / bytesPerSecond)
                    : 0;
            // PCM data is taken to begin right after the 44-byte header.
            return new WavInfo(header.length, sampleRate, channelConfig, durationMs);
        }
    }

    /**
     * Pager adapter over the shared files list; each bind reads the current playback fields, so a
     * rebind is how audio pages refresh.
     */
    private class MediaPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Image page whose single view is the zoomable image itself.
         */
        class ImageVH extends RecyclerView.ViewHolder {
            final ZoomableImageView iv;
            ImageVH(@NonNull ZoomableImageView itemView) {
                super(itemView);
                this.iv = itemView;
            }
        }

        /**
         * Audio page holding references to every control that onBindViewHolder updates.
         */
        class AudioVH extends RecyclerView.ViewHolder {
            final ImageView artwork;
            final TextView title;
            final TextView status;
            final ImageButton playButton;
            final SeekBar seekBar;
            final TextView timeCurrent;
            final TextView timeDuration;

            AudioVH(@NonNull View itemView,
                    @NonNull ImageView artwork,
                    @NonNull TextView title,
                    @NonNull TextView status,
                    @NonNull ImageButton playButton,
                    @NonNull SeekBar seekBar,
                    @NonNull TextView timeCurrent,
                    @NonNull TextView timeDuration) {
                super(itemView);
                this.artwork = artwork;
                this.title = title;
                this.status = status;
                this.playButton = playButton;
                this.seekBar = seekBar;
                this.timeCurrent = timeCurrent;
                this.timeDuration = timeDuration;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions fall back to the image type instead of failing.
            if (position < 0 || position >= files.size()) return VIEW_TYPE_IMAGE;
            return isAudioFile(files.get(position)) ? VIEW_TYPE_AUDIO : VIEW_TYPE_IMAGE;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Audio pages are built in code: artwork, title, status, play button, seek bar and a
            // time row, stacked and centred on black.
            if (viewType == VIEW_TYPE_AUDIO) {
                FrameLayout root = new FrameLayout(parent.getContext());
                root.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                root.setBackgroundColor(Color.BLACK);

                LinearLayout center = new LinearLayout(parent.getContext());
                center.setOrientation(LinearLayout.VERTICAL);
                center.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                center.setPadding(56, 56, 56, 56);
                FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.CENTER);
                center.setLayoutParams(centerLp);

                ImageView artwork = new ImageView(parent.getContext());
                LinearLayout.LayoutParams artworkLp = new LinearLayout.LayoutParams(240, 240);
                artwork.setLayoutParams(artworkLp);
                artwork.setImageResource(R.drawable.ic_audio_record_play);
                artwork.setAdjustViewBounds(true);
                artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);

                TextView title = new TextView(parent.getContext());
                title.setTextColor(Color.WHITE);
                title.setTextSize(20f);
                title.setGravity(android.view.Gravity.CENTER);
                title.setPadding(0, 32, 0, 12);

                TextView status = new TextView(parent.getContext());
                status.setTextColor(Color.LTGRAY);
                status.setTextSize(14f);
                status.setGravity(android.view.Gravity.CENTER);
                status.setPadding(0, 0, 0, 24);

                ImageButton playButton = new ImageButton(parent.getContext());
                LinearLayout.LayoutParams playButtonLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                playButton.setLayoutParams(playButtonLp);
                playButton.setImageResource(android.R.drawable.ic_media_play);
                playButton.setBackgroundColor(Color.TRANSPARENT);

                SeekBar seekBar = new SeekBar(parent.getContext());
                // Seek bar height is 36 dp in pixels, for example 72 px at density 2; side padding
                // is 8 dp.
                int seekBarHeightPx = (int) (2 * 18 * parent.getContext().getResources().getDisplayMetrics().density);
                int seekBarSidePaddingPx = (int) (8 * parent.getContext().getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams seekBarLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    seekBarHeightPx);
                seekBarLp.topMargin = 24;
                seekBarLp.leftMargin = seekBarSidePaddingPx;
                seekBarLp.rightMargin = seekBarSidePaddingPx;
                seekBar.setLayoutParams(seekBarLp);
                seekBar.setPadding(seekBarSidePaddingPx, 0, seekBarSidePaddingPx, 0);
                seekBar.setMinimumHeight(seekBarHeightPx);
                seekBar.setSplitTrack(false);
                seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
                seekBar.setProgressTintList(ColorStateList.valueOf(0xFF4FC3F7));
                seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
                // Starts empty; onBindViewHolder sets the real range.
                seekBar.setMax(0);
                seekBar.setProgress(0);
                seekBar.setEnabled(true);
                seekBar.setAlpha(1.0f);

                LinearLayout timeRow = new LinearLayout(parent.getContext());
                timeRow.setOrientation(LinearLayout.HORIZONTAL);
                timeRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams timeRowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                timeRow.setLayoutParams(timeRowLp);

                TextView timeCurrent = new TextView(parent.getContext());
                LinearLayout.LayoutParams currentLp = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f);
                timeCurrent.setLayoutParams(currentLp);
                timeCurrent.setTextColor(Color.LTGRAY);
                timeCurrent.setTextSize(12f);
                timeCurrent.setText("00:00");

                TextView timeDuration = new TextView(parent.getContext());
                LinearLayout.LayoutParams durationLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                timeDuration.setLayoutParams(durationLp);
                timeDuration.setTextColor(Color.LTGRAY);
                timeDuration.setTextSize(12f);
                timeDuration.setText("00:00");

                timeRow.addView(timeCurrent);
                timeRow.addView(timeDuration);

                center.addView(artwork);
                center.addView(title);
                center.addView(status);
                center.addView(playButton);
                center.addView(seekBar);
                center.addView(timeRow);
                root.addView(center);
                // The whole page is clickable, so a tap anywhere on it toggles playback once the
                // bind sets its listener.
                root.setClickable(true);
                root.setFocusable(true);

                return new AudioVH(root, artwork, title, status, playButton, seekBar, timeCurrent, timeDuration);
            }

            ZoomableImageView iv = new ZoomableImageView(parent.getContext());
            iv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            iv.setBackgroundColor(Color.BLACK);
            // Image pages zoom between 1x and 6x.
            iv.setScaleLimits(1f, 6f);
            return new ImageVH(iv);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // A position outside the list binds nothing.
            if (position < 0 || position >= files.size()) return;
            File f = files.get(position);

            if (holder instanceof AudioVH) {
                AudioVH audioHolder = (AudioVH) holder;
                // Only the page matching playingIndex shows live state; every other audio page
                // shows idle text, a play icon and 00:00.
                boolean isCurrent = position == playingIndex;
                boolean isPlaying = isCurrent && ((mediaPlayer != null && mediaPlayer.isPlaying()) || isAudioTrackPlaying());
                boolean isPreparing = isCurrent && isPreparingAudio;
                audioHolder.title.setText(f != null ? f.getName() : "Audio comment");
                audioHolder.status.setText(isPreparing
                        ? "Preparing audio..."
                        : (isPlaying ? "Playing audio comment" : "Tap play to start audio comment"));
                audioHolder.playButton.setImageResource(isPlaying
                        ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play);
            int duration = isCurrent ? getCurrentAudioDurationMs() : 0;
            int current = isCurrent ? getCurrentAudioPositionMs() : 0;
            // The old listener is detached first, so it does not react to the programmatic range
            // and progress updates below.
            audioHolder.seekBar.setOnSeekBarChangeListener(null);
            audioHolder.seekBar.setEnabled(true);
            audioHolder.seekBar.setAlpha((isCurrent || duration > 0) ? 1f : 0.95f);
            // The range is kept at least 1 and progress capped to it: with length 0 the bar gets
            // max 1 and progress 0.
            audioHolder.seekBar.setMax(Math.max(duration, 1));
            audioHolder.seekBar.setProgress(Math.min(current, Math.max(duration, 1)));
            audioHolder.timeCurrent.setText(formatDuration(current));
            audioHolder.timeDuration.setText(formatDuration(duration));
            audioHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        audioHolder.timeCurrent.setText(formatDuration(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { isSeekBarTracking = true; }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    isSeekBarTracking = false;
                    // Uses the holder's current position, since the page may have moved since it
                    // was bound.
                    int pos = audioHolder.getBindingAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    // Seeking is only supported through MediaPlayer
                    if (pos == playingIndex && mediaPlayer != null) {
                        try {
                            mediaPlayer.seekTo(seekBar.getProgress());
                            audioHolder.timeCurrent.setText(formatDuration(seekBar.getProgress()));
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to seek audio", e);
                        }
                    }
                }
            });
            // The file is the one captured at bind time, while the position comes from the holder
            // at click time.
            View.OnClickListener audioClick = v -> {
                int pos = audioHolder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                toggleAudioPlayback(f, pos);
            };
            audioHolder.itemView.setOnClickListener(audioClick);
            audioHolder.artwork.setOnClickListener(audioClick);
            audioHolder.title.setOnClickListener(audioClick);
            audioHolder.status.setOnClickListener(audioClick);
            audioHolder.playButton.setOnClickListener(audioClick);
                // Audio pages skip the image loading below.
                return;
            }

            ImageVH imageHolder = (ImageVH) holder;
            // A recycled image view may still be zoomed from an earlier page, so zoom resets
            // before the new image loads.
            imageHolder.iv.resetZoom();
            imageHolder.itemView.setOnClickListener(null);
            // Glide loads the file scaled to fit, with automatic disk caching.
            Glide.with(imageHolder.iv)
                    .load(f)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(imageHolder.iv);
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof ImageVH) {
                try { Glide.with(((ImageVH) holder).iv).clear(((ImageVH) holder).iv); } catch (Exception ignored) {}
            }
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }
}
