/*
 * Captures mono 16-bit PCM from the microphone on a background thread into a fixed-size circular
 * buffer of shorts, which callers drain with read, readBlock or readBytes. start first puts the
 * audio system in communication mode with the speakerphone on. It then builds the recorder,
 * attaches echo, noise and gain effects to its session, and starts a thread that copies each chunk
 * into the ring under a shared lock. All state is static, so there is one capture at a time: start
 * calls stop first, and stop halts the thread, releases everything, restores the saved audio mode
 * and drops the ring. setSpeaker can force the built-in speaker route on its own, using the same
 * saved mode fields.
 */
package com.game.voice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

public class VoiceCapture {

    private static final String TAG = "VoiceCapture";

    /**
     * Guards ring, writePos, readPos and available, which the capture thread and the reader
     * methods share.
     */
    private static final Object lock = new Object();

    private static AudioRecord record;
    private static Thread thread;
    /**
     * Volatile so the capture thread sees stop's false write and leaves its loop.
     */
    private static volatile boolean running;

    // audio effects
    private static AcousticEchoCanceler aec;
    private static NoiseSuppressor      ns;
    private static AutomaticGainControl agc;

    private static AudioManager audioManager;
    /**
     * The route in place before start or setSpeaker changed it, which restoreAudioMode puts back.
     */
    private static int prevMode = AudioManager.MODE_NORMAL;
    private static boolean prevSpeaker = false;

    // 环形缓冲
    private static short[] ring;
    /**
     * writePos is the next slot to fill, readPos the oldest unread sample, and available the
     * unread count, which never exceeds ring.length.
     */
    private static int writePos = 0;
    private static int readPos  = 0;
    private static int available = 0;

    /**
     * Returns true once the capture thread is running. It returns false if the buffer size query,
     * recorder setup or any step throws, and the prior audio mode is restored on each of those
     * paths.
     */
    public static boolean start(Activity activity, int sampleRate, int ringSeconds) {
        try {
            // Tears down any earlier session, so its recorder, thread and ring are not left
            // running beside the new ones.
            stop();

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            prevMode = audioManager.getMode();
            prevSpeaker = audioManager.isSpeakerphoneOn();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);

            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            int minBuf = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (minBuf <= 0) {
                Log.e(TAG, "getMinBufferSize failed: " + minBuf);
                restoreAudioMode();
                return false;
            }

            // Doubles the minimum for headroom, e.g. a minBuf of 3840 bytes gives a 7680-byte
            // recorder buffer.
            int bufBytes = minBuf * 2;

            record = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufBytes
            );

            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord not initialized");
                releaseAll();
                restoreAudioMode();
                return false;
            }

            // Holds sampleRate * ringSeconds samples but never less than one second, e.g. 16000 Hz
            // with ringSeconds 0 still gives 16000 slots.
            ring = new short[Math.max(sampleRate * ringSeconds, sampleRate)];
            writePos = 0;
            readPos = 0;
            available = 0;

            // The effects attach by session id, so they can only be created after the recorder
            // exists. Each one is enabled only if the device reports it and create returns
            // non-null.
            int sessionId = record.getAudioSessionId();

            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(sessionId);
                if (aec != null) aec.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(sessionId);
                if (ns != null) ns.setEnabled(true);
            }
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(sessionId);
                if (agc != null) agc.setEnabled(true);
            }

            // Set before the thread starts so its loop does not exit at once.
            running = true;
            record.startRecording();

            thread = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                // bufBytes counts bytes, so halving gives 16-bit samples per read, e.g. 7680 bytes
                // gives 3840 shorts.
                int n = bufBytes / 2;
                short[] buf = new short[n];

                while (running) {
                    // Results of zero or below are skipped, and the loop keeps reading until
                    // running turns false.
                    int r = record.read(buf, 0, buf.length);
                    if (r > 0) writeToRing(buf, r);
                }
            }, "VoiceCaptureThread");

            thread.start();

            return true;

        } catch (Exception e) {
            Log.e(TAG, "start exception", e);
            // Releases whatever was built before the failure.
            stop();
            return false;
        }
    }

    /**
     * Works when nothing was started, since each resource is checked for null before it is
     * released.
     */
    public static void stop() {
        running = false;

        if (thread != null) {
            // Waits at most 300 ms for the thread to leave its loop before the recorder is
            // released.
            try { thread.join(300); } catch (Exception ignore) {}
            thread = null;
        }

        releaseAll();
        restoreAudioMode();

        // A null ring makes any later writeToRing or read return at once.
        synchronized (lock) {
            ring = null;
            available = 0;
            readPos = 0;
            writePos = 0;
        }

        Log.i(TAG, "stopped");
    }

    /**
     * Copies the oldest min(max, out.length, available) samples into out from index 0 and returns
     * that count. It returns 0 when stopped or empty.
     */
    public static int read(short[] out, int max) {
        if (out == null || max <= 0) return 0;
        synchronized (lock) {
            if (ring == null || available == 0) return 0;

            int want = Math.min(max, out.length);
            int n = Math.min(available, want);

            for (int i = 0; i < n; i++) {
                out[i] = ring[readPos];
                // Wraps at the end, e.g. with a ring length of 16000, readPos 15999 moves to 0.
                readPos = (readPos + 1) % ring.length;
            }

            available -= n;
            return n;
        }
    }

    /**
     * Works like read but returns a new array of exact length, or null instead of an empty array.
     */
    public static short[] readBlock(int maxSamples) {
        if (maxSamples <= 0) return null;

        synchronized (lock) {
            if (ring == null || available == 0) return null;
            int n = Math.min(available, maxSamples);
            short[] block = new short[n];

            for (int i = 0; i < n; i++) {
                block[i] = ring[readPos];
                readPos = (readPos + 1) % ring.length;
            }

            available -= n;
            return block;
        }
    }

    /**
     * Writes each sample as two little-endian bytes, e.g. 0x1234 becomes 0x34 then 0x12. The
     * returned byte count is always even: a maxBytes of 7 gives 3 samples, or 6 bytes.
     */
    public static int readBytes(byte[] outBytes, int maxBytes) {
        if (outBytes == null || maxBytes <= 0) return 0;
        synchronized (lock) {
            if (ring == null || available == 0) return 0;

            int maxSamples = Math.min(maxBytes / 2, outBytes.length / 2);
            int n = Math.min(available, maxSamples);

            for (int i = 0; i < n; i++) {
                short s = ring[readPos];
                readPos = (readPos + 1) % ring.length;

                int bi = i * 2;
                outBytes[bi + 0] = (byte) (s & 0xff);
                outBytes[bi + 1] = (byte) ((s >> 8) & 0xff);
            }

            available -= n;
            return n * 2;
        }
    }

    /**
     * When the ring is full, the oldest sample is overwritten and readPos moves forward with
     * writePos. Readers therefore always get the newest ring.length samples.
     */
    private static void writeToRing(short[] src, int n) {
        synchronized (lock) {
            if (ring == null) return;

            for (int i = 0; i < n; i++) {
                ring[writePos] = src[i];
                writePos = (writePos + 1) % ring.length;

                if (available < ring.length) {
                    available++;
                } else {
                    // E.g. a full ring of 4 with both positions at 1: writing slot 1 moves
                    // writePos to 2 and readPos to 2.
                    readPos = (readPos + 1) % ring.length;
                }
            }
        }
    }

    /**
     * Each release is wrapped on its own so one failure does not stop the rest. Nulling the fields
     * makes a repeated call do nothing.
     */
    private static void releaseAll() {
        try {
            if (record != null) {
                try { record.stop(); } catch (Exception ignore) {}
                record.release();
            }
        } catch (Exception ignore) {}
        record = null;

        if (aec != null) {
            try { aec.release(); } catch (Exception ignore) {}
            aec = null;
        }
        if (ns != null) {
            try { ns.release(); } catch (Exception ignore) {}
            ns = null;
        }
        if (agc != null) {
            try { agc.release(); } catch (Exception ignore) {}
            agc = null;
        }
    }

    /**
     * Does nothing until start or setSpeaker has stored an AudioManager, and its errors are
     * swallowed. Clearing the saved route afterwards makes a repeated call do nothing, so a
     * later session's route is not overwritten by an older one.
     */
    private static void restoreAudioMode() {
        try {
            if (audioManager != null) {
                audioManager.setMode(prevMode);
                audioManager.setSpeakerphoneOn(prevSpeaker);
                // Drops the built-in speaker that setSpeaker may have selected on API 31 and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice();
                }
            }
        } catch (Exception ignore) {}
        audioManager = null;
        forcedRoute = false;
    }

    /**
     * Set once this method has saved the pre-force route. No route is saved while one is already
     * held, so repeated on calls, or one during a capture, do not overwrite it with the already
     * forced values.
     */
    private static boolean forcedRoute = false;

    /**
     * When on, this saves the route once, enters communication mode and turns off Bluetooth SCO;
     * on API 31 and up it also selects the built-in speaker. When off, it restores only if this
     * method did the forcing. Errors are logged, not thrown.
     */
    public static void setSpeaker(Activity activity, boolean on) {
        if (activity == null) return;
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;

            if (on) {
                if (audioManager == null) {
                    // These fields are shared with start, so a later stop also restores the route
                    // saved here, and a capture's saved route is kept.
                    audioManager = am;
                    prevMode = am.getMode();
                    prevSpeaker = am.isSpeakerphoneOn();
                    forcedRoute = true;
                }

                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(true);

                try { am.stopBluetoothSco(); } catch (Exception ignore) {}
                try { am.setBluetoothScoOn(false); } catch (Exception ignore) {}

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Picks the first built-in speaker listed; if none is found, the communication
                    // device is left unchanged.
                    java.util.List<AudioDeviceInfo> list = am.getAvailableCommunicationDevices();
                    for (AudioDeviceInfo d : list) {
                        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            am.setCommunicationDevice(d);
                            break;
                        }
                    }
                }
            } else {
                if (forcedRoute) {
                    restoreAudioMode();
                    forcedRoute = false;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "setSpeaker failed", e);
        }
    }
}
