/*
 * Records microphone audio to a file in one of two ways. MediaRecorder can write AAC in an MPEG-4
 * container. Alternatively, AudioRecord feeds raw 16-bit PCM to a background thread that appends
 * it to a WAV file, whose header is written with zero sizes first and patched at stop.
 * startRecording picks the path and fills the shared state fields; stopRecording or release tears
 * that state down, and stopRecording measures the result before clearing it. Every outcome reaches
 * the Callback through a main-looper Handler, so callbacks arrive on the main thread after the
 * calling method has returned. The start guard allows only one recording per instance at a time.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public final class AudioCommentRecorder {
    /**
     * Fixed capture format shared by the recorder setup, the WAV header and the duration math:
     * 44100 Hz, one channel, 16-bit PCM, so one second of audio is 44100 * 1 * 2 = 88200 bytes.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int BYTES_PER_SAMPLE = BITS_PER_SAMPLE / 8;
    private static final int WAV_HEADER_SIZE = 44;

    /**
     * Selects the capture path; stopRecording also uses the strategy stored at start to decide
     * which teardown to run.
     */
    public enum Strategy {
        MEDIARECORDER_MIC_M4A,
        AUDIORECORD_MIC_WAV
    }

    /**
     * Methods are invoked only through the main-looper Handler, never directly on the recording or
     * caller thread; onError's stage names the step that failed, such as startRecording or
     * audioRecordLoop.
     */
    public interface Callback {
        void onRecordingStarted(@NonNull Strategy strategy, @NonNull String outputPath, @NonNull String mimeType);
        void onRecordingStopped(@NonNull RecordingResult result);
        void onError(@NonNull String stage, @NonNull String message, @Nullable Throwable error);
    }

    /**
     * Immutable outcome built by stopRecording; success is true only when no stop error occurred
     * and the output file exists with a non-zero length, and filePath is null with zero sizes when
     * nothing was recording.
     */
    public static final class RecordingResult {
        public final boolean success;
        @NonNull public final Strategy strategy;
        @Nullable public final String filePath;
        @NonNull public final String mimeType;
        public final long durationMs;
        public final long sizeBytes;
        @Nullable public final String errorMessage;

        public RecordingResult(boolean success,
                               @NonNull Strategy strategy,
                               @Nullable String filePath,
                               @NonNull String mimeType,
                               long durationMs,
                               long sizeBytes,
                               @Nullable String errorMessage) {
            this.success = success;
            this.strategy = strategy;
            this.filePath = filePath;
            this.mimeType = mimeType;
            this.durationMs = durationMs;
            this.sizeBytes = sizeBytes;
            this.errorMessage = errorMessage;
        }
    }

    private final Context appContext;
    /**
     * Bound to the main looper so callbacks posted from the audio loop thread still run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Callback callback;

    @Nullable private MediaRecorder mediaRecorder;
    @Nullable private AudioRecord audioRecord;
    @Nullable private Thread audioThread;
    @Nullable private FileOutputStream wavOutputStream;

    @Nullable private File currentOutputFile;
    @Nullable private Strategy currentStrategy;
    /**
     * Start time on the elapsed-realtime clock, used as a fallback duration; recordedDataBytes
     * counts PCM bytes written after the 44-byte WAV header and stays zero on the MediaRecorder
     * path.
     */
    private long recordingStartElapsedMs;
    private long recordedDataBytes;
    /**
     * Stop flag shared between the caller thread and the audio loop thread; volatile so clearing
     * it is seen by the loop on its next iteration.
     */
    private volatile boolean audioThreadRunning;

    public AudioCommentRecorder(@NonNull Context context, @NonNull Callback callback) {
        // Holds the application context rather than the given one, and uses it only to locate the
        // files directory.
        this.appContext = context.getApplicationContext();
        this.callback = callback;
    }

    public void startRecording(@NonNull Strategy strategy) {
        // A non-null recorder of either kind means a recording is active; the error is posted and
        // the running recording is left untouched.
        if (mediaRecorder != null || audioRecord != null) {
            postError("startRecording", "Recorder is already running", null);
            return;
        }
        try {
            switch (strategy) {
                case MEDIARECORDER_MIC_M4A:
                    startMediaRecorderRecording();
                    break;
                case AUDIORECORD_MIC_WAV:
                    startAudioRecordRecording();
                    break;
                default:
                    postError("startRecording", "Unsupported strategy: " + strategy, null);
                    break;
            }
        } catch (Exception e) {
            release();
            postError("startRecording", "Failed to start recorder", e);
        }
    }

    public void stopRecording() {
        // Snapshots the state before teardown because the stop helpers null out fields and
        // clearCurrentState wipes the rest; with nothing recording the strategy is null and the
        // result reports that the recorder is not running.
        final Strategy strategyAtStop = currentStrategy;
        final File outputFileAtStop = currentOutputFile;
        final String mimeType = resolveMimeType(strategyAtStop);
        String errorMessage = null;

        try {
            if (strategyAtStop == Strategy.AUDIORECORD_MIC_WAV) {
                stopAudioRecordInternal();
            } else if (strategyAtStop == Strategy.MEDIARECORDER_MIC_M4A) {
                stopMediaRecorderInternal();
            } else {
                errorMessage = "Recorder is not running";
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }

        // Duration and size are measured before clearCurrentState because computeDurationMs reads
        // recordedDataBytes and recordingStartElapsedMs; for WAV, stopAudioRecordInternal has
        // already joined the loop thread and patched the header, so both reflect the final data.
        long durationMs = computeDurationMs(outputFileAtStop, strategyAtStop);
        long sizeBytes = (outputFileAtStop != null && outputFileAtStop.exists()) ? outputFileAtStop.length() : 0L;
        // A stop error, a missing file or an empty file each make the result unsuccessful even
        // when a path is reported.
        boolean success = errorMessage == null && outputFileAtStop != null && outputFileAtStop.exists() && sizeBytes > 0L;

        clearCurrentState();

        // With no active recording the result falls back to the WAV strategy, while mimeType,
        // resolved from the null strategy, is audio/mp4.
        postStopped(new RecordingResult(
                success,
                strategyAtStop != null ? strategyAtStop : Strategy.AUDIORECORD_MIC_WAV,
                outputFileAtStop != null ? outputFileAtStop.getAbsolutePath() : null,
                mimeType,
                durationMs,
                sizeBytes,
                errorMessage
        ));
    }

    /**
     * Tears down both recorder kinds regardless of which is active and clears all state without
     * posting any callback; when idle, each step finds null fields and does nothing.
     * startRecording calls it after a failed start.
     */
    public void release() {
        try {
            stopMediaRecorderQuietly();
        } catch (Exception ignored) {
        }
        try {
            stopAudioRecordQuietly();
        } catch (Exception ignored) {
        }
        clearCurrentState();
    }

    /**
     * State fields are assigned only after start() succeeds, so a failing prepare or start leaves
     * this instance idle; the recorder is then reset and released and the exception is rethrown
     * for startRecording to report.
     */
    private void startMediaRecorderRecording() throws Exception {
        File outputFile = buildOutputFile(".m4a");
        MediaRecorder recorder = new MediaRecorder();

        try {
            // MediaRecorder needs this order: audio source before output format, output format
            // before encoder and output file, and prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(SAMPLE_RATE);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            mediaRecorder = recorder;
            currentOutputFile = outputFile;
            currentStrategy = Strategy.MEDIARECORDER_MIC_M4A;
            recordingStartElapsedMs = SystemClock.elapsedRealtime();
            recordedDataBytes = 0L;

            postStarted(currentStrategy, outputFile.getAbsolutePath(), resolveMimeType(currentStrategy));
        } catch (Exception e) {
            safeRelease(recorder);
            throw e;
        }
    }

    private void startAudioRecordRecording() throws Exception {
        // getMinBufferSize returns a negative error code when the device does not support this
        // format, which the check turns into an exception.
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_MASK, ENCODING);
        if (minBufferSize <= 0) {
            throw new IllegalStateException("Invalid AudioRecord buffer size: " + minBufferSize);
        }

        // Uses at least one second of audio: with a minimum of, say, 3584 bytes, bufferSize
        // becomes max(3584, 44100 * 1 * 2) = 88200.
        int bufferSize = Math.max(minBufferSize, SAMPLE_RATE * CHANNEL_COUNT * BYTES_PER_SAMPLE);
        File outputFile = buildOutputFile(".wav");

        FileOutputStream fos = new FileOutputStream(outputFile);
        // Writes the 44-byte header with zero sizes as a placeholder so PCM data starts at offset
        // 44; patchWavHeader fills in the real sizes at stop.
        writeWavHeader(fos, 0L);

        AudioRecord record = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_MASK,
                ENCODING,
                bufferSize
        );
        // A record that failed to initialize cannot be started, so the stream, the record and the
        // empty file are all discarded before throwing; no state fields have been set yet.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            try {
                fos.close();
            } catch (Exception ignored) {
            }
            record.release();
            outputFile.delete();
            throw new IllegalStateException("AudioRecord init failed");
        }

        // Fields are set before startRecording so that, if it throws, release in startRecording's
        // catch finds the record and stream to close; audioThreadRunning must be true before the
        // thread starts or the loop would exit at once.
        wavOutputStream = fos;
        audioRecord = record;
        audioThreadRunning = true;
        currentOutputFile = outputFile;
        currentStrategy = Strategy.AUDIORECORD_MIC_WAV;
        recordingStartElapsedMs = SystemClock.elapsedRealtime();
        recordedDataBytes = 0L;

        record.startRecording();
        // The loop thread gets the record, stream and buffer size directly, while the shared
        // fields let the stop code find and join it.
        Thread thread = new Thread(() -> runAudioRecordLoop(record, fos, bufferSize), "AudioCommentRecordLoop");
        audioThread = thread;
        thread.start();

        postStarted(currentStrategy, outputFile.getAbsolutePath(), resolveMimeType(currentStrategy));
    }

    private void runAudioRecordLoop(AudioRecord record, FileOutputStream output, int bufferSize) {
        // Reads up to bufferSize / 2 samples per call, at least 1024; with bufferSize 88200 that
        // is 44100 shorts, and the byte buffer holds twice as many bytes.
        short[] shortBuffer = new short[Math.max(1024, bufferSize / BYTES_PER_SAMPLE)];
        byte[] byteBuffer = new byte[shortBuffer.length * BYTES_PER_SAMPLE];

        while (audioThreadRunning) {
            int read = record.read(shortBuffer, 0, shortBuffer.length);
            // Zero or negative results, including AudioRecord error codes, are skipped; the loop
            // keeps polling until audioThreadRunning is cleared.
            if (read <= 0) {
                continue;
            }

            int byteIndex = 0;
            // Converts each sample to two little-endian bytes as WAV requires: a sample of 0x1234
            // is written as 0x34 then 0x12.
            for (int i = 0; i < read; i++) {
                short sample = shortBuffer[i];
                byteBuffer[byteIndex++] = (byte) (sample & 0xFF);
                byteBuffer[byteIndex++] = (byte) ((sample >> 8) & 0xFF);
            }

            try {
                output.write(byteBuffer, 0, byteIndex);
                // recordedDataBytes advances only after a successful write, so the patched header
                // counts exactly the bytes stored after the header.
                recordedDataBytes += byteIndex;
            } catch (Exception e) {
                // A write failure posts an error and ends the loop, but the record and stream stay
                // open until stopRecording or release runs.
                postError("audioRecordLoop", "Failed to write WAV data", e);
                audioThreadRunning = false;
                break;
            }
        }

        // Flushes what was written; the stream itself is closed by the stop code, not here.
        try {
            output.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Nulls the field before stopping so the recorder is released and forgotten even when stop()
     * throws; that exception is rethrown after release, and stopRecording turns its message into
     * the result's error.
     */
    private void stopMediaRecorderInternal() {
        MediaRecorder recorder = mediaRecorder;
        mediaRecorder = null;
        if (recorder == null) {
            throw new IllegalStateException("Recorder is not running");
        }

        RuntimeException stopError = null;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            stopError = e;
        } finally {
            safeRelease(recorder);
        }

        if (stopError != null) {
            throw stopError;
        }
    }

    /**
     * Order matters: clearing audioThreadRunning and joining the loop first lets its last read and
     * write finish before the record is released and the stream closed, and the header is patched
     * only after the stream is closed, when recordedDataBytes is final.
     */
    private void stopAudioRecordInternal() throws Exception {
        AudioRecord record = audioRecord;
        Thread thread = audioThread;
        File outputFile = currentOutputFile;

        audioThreadRunning = false;
        audioThread = null;
        audioRecord = null;

        Exception threadError = null;
        if (thread != null) {
            try {
                // Waits at most 1.5 seconds; an interrupt is remembered, the thread's interrupt
                // flag is restored, and the exception is rethrown only after cleanup and header
                // patching are done.
                thread.join(1500L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                threadError = e;
            }
        }

        // Stop and release failures are ignored so the stream still gets closed and the header
        // patched.
        if (record != null) {
            try {
                record.stop();
            } catch (Exception ignored) {
            }
            try {
                record.release();
            } catch (Exception ignored) {
            }
        }

        FileOutputStream output = wavOutputStream;
        wavOutputStream = null;
        if (output != null) {
            try {
                output.flush();
            } catch (Exception ignored) {
            }
            try {
                output.close();
            } catch (Exception ignored) {
            }
        }

        // A failure here propagates to stopRecording and becomes the result's error message.
        if (outputFile != null && outputFile.exists()) {
            patchWavHeader(outputFile, recordedDataBytes);
        }

        if (threadError != null) {
            throw threadError;
        }
    }

    /**
     * Same teardown as stopMediaRecorderInternal, but every failure is swallowed, for use by
     * release.
     */
    private void stopMediaRecorderQuietly() {
        MediaRecorder recorder = mediaRecorder;
        mediaRecorder = null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {
            } finally {
                safeRelease(recorder);
            }
        }
    }

    /**
     * Quiet counterpart of stopAudioRecordInternal with a shorter 750 ms join and no error
     * reporting; it reads currentStrategy and currentOutputFile, so it must run before
     * clearCurrentState, as release does.
     */
    private void stopAudioRecordQuietly() {
        audioThreadRunning = false;

        Thread thread = audioThread;
        audioThread = null;
        if (thread != null) {
            try {
                thread.join(750L);
            } catch (Exception ignored) {
            }
        }

        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            try {
                record.stop();
            } catch (Exception ignored) {
            }
            try {
                record.release();
            } catch (Exception ignored) {
            }
        }

        FileOutputStream output = wavOutputStream;
        wavOutputStream = null;
        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) {
            }
        }

        // Patches the header only for a WAV recording that produced a file, so releasing an idle
        // or MediaRecorder session never touches a file as WAV.
        if (currentStrategy == Strategy.AUDIORECORD_MIC_WAV && currentOutputFile != null && currentOutputFile.exists()) {
            try {
                patchWavHeader(currentOutputFile, recordedDataBytes);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns 0 when there is no file; WAV duration comes from the byte count and M4A duration
     * from the file's metadata, and either falls back to elapsed time since start when its primary
     * source gives nothing.
     */
    private long computeDurationMs(@Nullable File outputFile, @Nullable Strategy strategy) {
        if (outputFile == null || !outputFile.exists()) {
            return 0L;
        }
        if (strategy == Strategy.AUDIORECORD_MIC_WAV) {
            // Each frame is 2 bytes for mono 16-bit, so 88200 bytes give 44100 frames and 44100 *
            // 1000 / 44100 = 1000 ms; integer division drops partial milliseconds.
            long frames = recordedDataBytes / (BYTES_PER_SAMPLE * CHANNEL_COUNT);
            if (frames <= 0L) {
                return Math.max(0L, SystemClock.elapsedRealtime() - recordingStartElapsedMs);
            }
            return (frames * 1000L) / SAMPLE_RATE;
        }

        Long extracted = extractDurationMs(outputFile);
        if (extracted != null && extracted > 0L) {
            return extracted;
        }
        return Math.max(0L, SystemClock.elapsedRealtime() - recordingStartElapsedMs);
    }

    /**
     * Resets every field to the idle state without releasing anything; both callers release
     * recorders and streams first.
     */
    private void clearCurrentState() {
        mediaRecorder = null;
        audioRecord = null;
        audioThread = null;
        wavOutputStream = null;
        audioThreadRunning = false;
        currentOutputFile = null;
        currentStrategy = null;
        recordingStartElapsedMs = 0L;
        recordedDataBytes = 0L;
    }

    @NonNull
    private File buildOutputFile(@NonNull String extension) {
        // Files go under audio_comments in the app's internal files directory, named with the
        // current wall-clock milliseconds and the given extension.
        File dir = new File(appContext.getFilesDir(), "audio_comments");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "aud_" + System.currentTimeMillis() + extension);
    }

    @NonNull
    private String resolveMimeType(@Nullable Strategy strategy) {
        // A null strategy maps to audio/mp4, like the MediaRecorder path.
        return strategy == Strategy.AUDIORECORD_MIC_WAV ? "audio/x-wav" : "audio/mp4";
    }

    @Nullable
    private Long extractDurationMs(@NonNull File file) {
        // Returns null when the duration key is missing or when opening or parsing fails; the
        // retriever is released in every case.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String durationRaw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationRaw == null) {
                return null;
            }
            return Long.parseLong(durationRaw);
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reset then release, each in its own try, so a failing reset does not skip release.
     */
    private void safeRelease(@NonNull MediaRecorder recorder) {
        try {
            recorder.reset();
        } catch (Exception ignored) {
        }
        try {
            recorder.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the 44-byte PCM WAV header: the RIFF chunk, a 16-byte fmt chunk, then the data chunk
     * header, with every multi-byte field little-endian.
     */
    private void writeWavHeader(@NonNull FileOutputStream output, long dataSize) throws Exception {
        byte[] header = new byte[WAV_HEADER_SIZE];
        // The RIFF size counts everything after its own 8 bytes, 36 header bytes plus data; byte
        // rate is 44100 * 1 * 2 = 88200 and block align is 2 bytes per frame.
        long totalDataLen = 36 + dataSize;
        long byteRate = (long) SAMPLE_RATE * CHANNEL_COUNT * BYTES_PER_SAMPLE;
        short blockAlign = (short) (CHANNEL_COUNT * BYTES_PER_SAMPLE);

        header[0] = 'R'; header[1] = 'I'; header[2] = 'F'; header[3] = 'F';
        writeIntLE(header, 4, (int) totalDataLen);
        header[8] = 'W'; header[9] = 'A'; header[10] = 'V'; header[11] = 'E';
        header[12] = 'f'; header[13] = 'm'; header[14] = 't'; header[15] = ' ';
        writeIntLE(header, 16, 16);
        // Audio format 1 marks uncompressed PCM.
        writeShortLE(header, 20, (short) 1);
        writeShortLE(header, 22, (short) CHANNEL_COUNT);
        writeIntLE(header, 24, SAMPLE_RATE);
        writeIntLE(header, 28, (int) byteRate);
        writeShortLE(header, 32, blockAlign);
        writeShortLE(header, 34, (short) BITS_PER_SAMPLE);
        header[36] = 'd'; header[37] = 'a'; header[38] = 't'; header[39] = 'a';
        writeIntLE(header, 40, (int) dataSize);

        output.write(header, 0, header.length);
    }

    /**
     * Overwrites only the two size fields, at offset 4 (36 + dataSize) and offset 40 (dataSize),
     * leaving the rest intact; for 88200 data bytes it writes 88236 and 88200.
     */
    private void patchWavHeader(@NonNull File file, long dataSize) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            raf.seek(4);
            writeIntLE(raf, (int) (36 + dataSize));
            raf.seek(40);
            writeIntLE(raf, (int) dataSize);
        } finally {
            try {
                raf.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stores the low byte first: 88200, which is 0x00015888, becomes 0x88, 0x58, 0x01, 0x00.
     */
    private void writeIntLE(@NonNull byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    private void writeShortLE(@NonNull byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * RandomAccessFile.write(int) keeps only the low 8 bits of its argument, so each shift emits
     * one byte in little-endian order at the current position.
     */
    private void writeIntLE(@NonNull RandomAccessFile raf, int value) throws Exception {
        raf.write(value & 0xFF);
        raf.write((value >> 8) & 0xFF);
        raf.write((value >> 16) & 0xFF);
        raf.write((value >> 24) & 0xFF);
    }

    /**
     * Each post helper captures its arguments in a lambda queued on the main thread, so the poster
     * does not wait for the callback to run.
     */
    private void postStarted(@NonNull Strategy strategy, @NonNull String outputPath, @NonNull String mimeType) {
        mainHandler.post(() -> callback.onRecordingStarted(strategy, outputPath, mimeType));
    }

    private void postStopped(@NonNull RecordingResult result) {
        mainHandler.post(() -> callback.onRecordingStopped(result));
    }

    private void postError(@NonNull String stage, @NonNull String message, @Nullable Throwable error) {
        mainHandler.post(() -> callback.onError(stage, message, error));
    }
}
