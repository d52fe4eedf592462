package com.game.voice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's part, as a game would do it: start, drain each frame, force the speaker, stop. It
 * prints what the calls return and asserts nothing. A 440 Hz tone, handed out as fast as a real
 * microphone would give it, stands in for the device. Run: mvn -q test -Dtest=VoiceCaptureExample
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCaptureExample {

    private static final int RATE = 16000;
    private static final int AMPLITUDE = 8000;

    @Test
    public void run() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long t0;
            private long sent;

            @Override
            public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
                // Waits until the clock has produced samples, like a blocking microphone read.
                if (t0 == 0) t0 = System.nanoTime();
                long due;
                while ((due = (System.nanoTime() - t0) * RATE / 1_000_000_000L - sent) <= 0) {
                    try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                }
                int n = (int) Math.min(size, due);
                for (int i = 0; i < n; i++, sent++) {
                    out[offset + i] = (short) (AMPLITUDE * Math.sin(2 * Math.PI * 440 * sent / RATE));
                }
                return n;
            }
        });

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        printRoute("before", am);

        System.out.println("start: " + VoiceCapture.start(activity, RATE, 2));
        printRoute("capturing", am);

        byte[] frame = new byte[8192];
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            int n = VoiceCapture.readBytes(frame, frame.length);
            int peak = 0;
            for (int b = 0; b < n; b += 2) {
                peak = Math.max(peak, Math.abs((short) ((frame[b] & 0xff) | (frame[b + 1] << 8))));
            }
            System.out.println("readBytes: " + n + " bytes, peak " + peak + " (tone " + AMPLITUDE + ")");
        }

        VoiceCapture.setSpeaker(activity, true);
        printRoute("setSpeaker(true)", am);
        VoiceCapture.setSpeaker(activity, false);
        printRoute("setSpeaker(false)", am);

        VoiceCapture.stop();
        printRoute("after stop", am);
    }

    private static void printRoute(String when, AudioManager am) {
        System.out.println(when + ": mode " + am.getMode() + ", speakerphone " + am.isSpeakerphoneOn());
    }
}
