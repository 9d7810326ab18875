/*
 * A single worker thread owns the pipeline: it recreates the FIFO if needed, opens it, builds a
 * low-latency AudioTrack, publishes the ready marker and state, then copies whole frames from the
 * pipe into the track until told to stop. start, stop, pause and resume are called from other
 * threads and reach the worker only through the volatile fields running, wantPlay, state, track
 * and pipeHandle. awaitReady lets a caller block until the first setup succeeds or fails. Each
 * failure runs one teardown, waits the backoff and rebuilds everything from scratch.
 */
package ro.cymerel.fexdroid;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Streams interleaved 16-bit stereo PCM from a FIFO into an AudioTrack.
 *
 * A ".ready" marker file next to the FIFO is created once the track is set
 * up; on failure the bridge tears everything down, removes the marker and
 * retries after a short backoff.
 */
final class AudioBridge {
    private static final int RATE = 48000;
    /**
     * Bytes per frame: two channels of two-byte samples; reads are cut to multiples of this so a
     * frame is never split across writes.
     */
    private static final int FRAME = 4;
    private static final int F_SETPIPE_SZ = 1031;
    private static final long REINIT_BACKOFF_MS = 250L;

    private final File fifo;
    private final File ready;
    private volatile boolean running;
    private volatile boolean wantPlay = true;
    /**
     * Set to 1 only by the worker after setup succeeds and to -1 only by stop; a later
     * reinitialization does not set it back to 0.
     */
    private volatile int state; // 0=initializing, 1=ready, -1=stopped
    private volatile AudioTrack track;
    private volatile RandomAccessFile pipeHandle;
    /** The latest worker; an earlier one ends even when a quick restart has set running again. */
    private volatile Thread worker;

    AudioBridge(File fifo) {
        this.fifo = fifo;
        this.ready = new File(fifo.getPath() + ".ready");
    }

    /**
     * A second call while running is ignored; the marker is removed and state reset before the
     * thread starts, so awaitReady cannot see an earlier run's success.
     */
    void start() {
        if (running) return;
        ready.delete();
        state = 0;
        running = true;
        wantPlay = true;
        Thread thread = new Thread(this::run, "The Last of Us-audio");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    /**
     * Clearing running makes the worker's loops exit at their next check; pausing the track and
     * closing the shared pipe handle act on the resources the worker may be blocked on, and the
     * worker's finally block releases them.
     */
    void stop() {
        running = false;
        wantPlay = false;
        state = -1;
        ready.delete();
        AudioTrack current = track;
        if (current != null) {
            try { current.pause(); } catch (Exception ignored) {}
        }
        RandomAccessFile currentPipe = pipeHandle;
        if (currentPipe != null) {
            try { currentPipe.close(); } catch (IOException ignored) {}
        }
    }

    /** Pause audio immediately. */
    void pause() {
        wantPlay = false;
        AudioTrack current = track;
        if (current != null) {
            try { current.pause(); } catch (Exception ignored) {}
        }
    }

    /** Resume audio playback. */
    void resume() {
        wantPlay = true;
        AudioTrack current = track;
        if (current != null) {
            try { current.play(); } catch (Exception ignored) {}
        }
    }

    /**
     * Polls every 10 ms while state is 0 and returns true only if setup succeeded, the bridge is
     * still running and the marker file exists. After stop, state is -1, so it returns false at
     * once; an interrupt also returns false with the interrupt flag restored.
     */
    boolean awaitReady(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (state == 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return state == 1 && running && ready.isFile();
    }

    private boolean stillRunning() {
        return running && worker == Thread.currentThread();
    }

    private void run() {
        Log.i("God of War III", "audio bridge started");
        while (stillRunning()) {
            AudioTrack current = null;
            RandomAccessFile input = null;
            FileInputStream in = null;
            try {
                File parent = fifo.getParentFile();
                if (parent != null) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                // A non-FIFO file left at the path is removed so mkfifo can create a real pipe
                // there; mode 0600 limits access to the app's own user.
                if (fifo.exists() && !isFifo(fifo)) {
                    //noinspection ResultOfMethodCallIgnored
                    fifo.delete();
                }
                if (!fifo.exists()) {
                    Os.mkfifo(fifo.getPath(), 0600);
                }
                // Opening read-write keeps open() from waiting for a writer on Linux, and the
                // stream wraps the same descriptor, so closing pipeHandle in stop affects this
                // reader.
                input = new RandomAccessFile(fifo, "rw");
                in = new FileInputStream(input.getFD());
                pipeHandle = input;
                try {
                    // Asks the kernel for an 8192-byte pipe buffer through fcntl; any failure is
                    // ignored.
                    Os.fcntlInt(input.getFD(), F_SETPIPE_SZ, 8192);
                } catch (Exception ignored) {
                    // Kernel default pipe size is acceptable.
                }

                int min = AudioTrack.getMinBufferSize(RATE,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                // The buffer is at least 2400 frames, i.e. 9600 bytes or 50 ms at 48 kHz, and
                // larger when the platform minimum is larger.
                current = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(RATE)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .build())
                        .setBufferSizeInBytes(Math.max(min, 2400 * FRAME))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .build();
                if (current.getState() != AudioTrack.STATE_INITIALIZED) {
                    throw new IOException("AudioTrack is not initialized");
                }
                track = current;

                // While paused the track is built but not played and the start check is skipped;
                // resume later calls play on the published track.
                if (wantPlay) current.play();
                if (wantPlay && current.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    throw new IOException("AudioTrack did not start");
                }

                // The marker appears only after the track is initialized and, when playback is
                // wanted, playing; a leftover marker that cannot be deleted fails setup.
                if (ready.exists() && !ready.delete()) {
                    throw new IOException("cannot clear stale ready marker");
                }
                if (!ready.createNewFile()) {
                    throw new IOException("audio ready marker could not be created");
                }
                state = 1;
                Log.i("God of War III", "audio: ready (48 kHz, s16 stereo)");

                byte[] data = new byte[4096];
                int have = 0;
                int dryWrites = 0;
                while (stillRunning()) {
                    // Each read appends after any partial frame kept at the front of data.
                    int n = in.read(data, have, data.length - have);
                    if (n < 0) throw new IOException("FIFO read EOF");
                    if (n == 0) {
                        // Nothing to read yet; back off briefly.
                        Thread.sleep(5);
                        continue;
                    }
                    have += n;
                    // Only whole frames are written: with have = 4093, aligned is 4092 and the one
                    // remaining byte is moved to index 0 for the next read.
                    int aligned = have / FRAME * FRAME;
                    int off = 0;
                    while (off < aligned && stillRunning()) {
                        int w = current.write(data, off, aligned - off,
                                AudioTrack.WRITE_BLOCKING);
                        if (w == 0) {
                            // Nothing was accepted; restart playback if it should be running.
                            if (wantPlay && current.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                try { current.play(); } catch (Exception ignored) {}
                            }
                            // Logs the first zero-length write and then every 200th in a run, at
                            // counts 1, 201, 401; any successful write resets the count.
                            if (++dryWrites % 200 == 1) {
                                Log.d("God of War III", "audio: write returned 0 (paused/stalled)");
                            }
                            Thread.sleep(5);
                            continue;
                        }
                        if (w < 0) throw new IOException("AudioTrack.write failed: " + w);
                        dryWrites = 0;
                        off += w;
                        if (current.getState() != AudioTrack.STATE_INITIALIZED) {
                            throw new IOException("AudioTrack became uninitialized");
                        }
                    }
                    have -= aligned;
                    if (have > 0) System.arraycopy(data, aligned, data, 0, have);
                }
            } catch (Exception e) {
                // Failures after stop(), or in a worker that a restart replaced, end the loop
                // silently.
                if (!stillRunning()) break;
                Log.w("God of War III", "audio bridge reinitializing: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException ignored) {}
                }
                if (current != null) {
                    try { current.stop(); } catch (Exception ignored) {}
                    try { current.release(); } catch (Exception ignored) {}
                }
                // Only clear the shared reference if it still points at this track.
                if (track == null || current == track) track = null;
                if (input != null) {
                    try { input.close(); } catch (IOException ignored) {}
                }
                // Clears the shared handle only when it still refers to this iteration's file.
                if (pipeHandle == input) pipeHandle = null;
                // The marker is removed here only when the loop will retry; after stop or a
                // replacing restart this worker leaves it alone, so it cannot delete a newer run's
                // marker.
                if (stillRunning()) {
                    ready.delete();
                }
            }
            if (!stillRunning()) break;
            try {
                // Waits the backoff before the next full rebuild; an interrupt ends the worker.
                Thread.sleep(REINIT_BACKOFF_MS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Log.i("God of War III", "audio bridge stopped");
    }

    /**
     * Any stat failure, such as a missing path, counts as not a FIFO.
     */
    private static boolean isFifo(File file) {
        try {
            StructStat st = Os.stat(file.getPath());
            return OsConstants.S_ISFIFO(st.st_mode);
        } catch (Exception ignored) {
            return false;
        }
    }
}
