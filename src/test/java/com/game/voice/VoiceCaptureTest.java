/*
 * Robolectric tests for VoiceCapture that script the shadow microphone with a fixed sample array
 * through feed. Each test starts capture, waits until the capture thread has taken every sample,
 * then checks what read, readBytes and readBlock return and how the AudioManager mode and
 * speakerphone change. setUp builds a fresh activity and audio manager for each test, and tearDown
 * stops capture so that no thread or saved route carries into the next test.
 */
package com.game.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import java.util.Arrays;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoiceCaptureTest {

    private Activity activity;
    private AudioManager am;
    /** Set by the microphone once a read finds nothing left, so every chunk is in the ring. */
    private volatile boolean micIdle;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        VoiceCapture.stop();
    }

    /** Feeds the microphone these samples, as much per read as asked, then nothing. */
    private void feed(short[] samples) {
        // Cleared before the new source is installed, so awaitMicIdle cannot pass on a flag left
        // over from an earlier feed.
        micIdle = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int pos;

            @Override
            public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
                // Hands out at most size samples per call; once pos reaches the end, n is 0 and
                // every later read returns 0.
                int n = Math.min(size, samples.length - pos);
                if (n <= 0) {
                    micIdle = true;
                    // The short sleep slows the repeated empty reads, so a caller looping on them
                    // does not spin.
                    try { Thread.sleep(1); } catch (InterruptedException ignore) {}
                    return 0;
                }
                System.arraycopy(samples, pos, out, offset, n);
                pos += n;
                return n;
            }
        });
    }

    private void awaitMicIdle() throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && !micIdle; i++) Thread.sleep(10);
        assertTrue("capture thread did not drain the microphone", micIdle);
    }

    private static short[] numbered(int from, int count) {
        short[] s = new short[count];
        // Each sample is from plus its index, so any loss or reordering shows in the array
        // comparison; numbered(4000, 16000) ends at 19999, which still fits in a short.
        for (int i = 0; i < count; i++) s[i] = (short) (from + i);
        return s;
    }

    private static void addEffect(UUID type) {
        // A random UUID as the implementation id keeps each registered descriptor distinct even
        // when the type repeats.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(
                type.toString(), UUID.randomUUID().toString(), "Insert", "fx", "test"));
    }

    @Test
    public void startCapturesInOrderAndStopRestoresRoute() throws Exception {
        am.setMode(AudioManager.MODE_IN_CALL);
        am.setSpeakerphoneOn(false);
        // All three effects are available, so start creates, enables and later releases each.
        addEffect(AudioEffect.EFFECT_TYPE_AEC);
        addEffect(AudioEffect.EFFECT_TYPE_NS);
        addEffect(AudioEffect.EFFECT_TYPE_AGC);
        feed(numbered(1, 100));

        // A successful start switches the mode to MODE_IN_COMMUNICATION and turns the speakerphone
        // on, which the next two assertions check.
        assertTrue(VoiceCapture.start(activity, 16000, 1));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        awaitMicIdle();
        short[] out = new short[200];
        assertEquals(100, VoiceCapture.read(out, 200));
        assertArrayEquals(numbered(1, 100), Arrays.copyOf(out, 100));

        VoiceCapture.stop();
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        // After stop, buffered samples are no longer handed out: read gives 0 and readBlock gives
        // null.
        assertEquals(0, VoiceCapture.read(out, 200));
        assertNull(VoiceCapture.readBlock(200));
    }

    @Test
    public void readBytesIsLittleEndianAndEvenAndReadBlockIsExact() throws Exception {
        feed(new short[] {0x1234, -2, 5, 6, 7});
        assertTrue(VoiceCapture.start(activity, 16000, 1));
        awaitMicIdle();

        byte[] bytes = new byte[16];
        // Asking for 7 bytes yields 6, because the count is rounded down to whole 16-bit samples.
        // Little-endian order gives 0x1234 as 0x34, 0x12, -2 as 0xfe, 0xff, and 5 as 5, 0.
        assertEquals(6, VoiceCapture.readBytes(bytes, 7));
        assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xfe, (byte) 0xff, 5, 0},
                Arrays.copyOf(bytes, 6));

        // readBlock(0) gives null, readBlock(10) with two samples left returns an array of exactly
        // two, and a further call on the empty ring gives null.
        assertNull(VoiceCapture.readBlock(0));
        assertArrayEquals(new short[] {6, 7}, VoiceCapture.readBlock(10));
        assertNull(VoiceCapture.readBlock(10));
    }

    @Test
    public void fullRingKeepsNewestSamples() throws Exception {
        feed(numbered(0, 20000));
        // ringSeconds 0 still gives one second: 16000 samples.
        assertTrue(VoiceCapture.start(activity, 16000, 0));
        awaitMicIdle();

        // 20000 samples pushed into a 16000-sample ring drop the oldest 4000, leaving 4000 through
        // 19999.
        assertArrayEquals(numbered(4000, 16000), VoiceCapture.readBlock(20000));
        assertNull(VoiceCapture.readBlock(1));
    }

    @Test
    public void failedStartLeavesTheRouteInPlace() {
        // After one normal start and stop, the route is set by hand so the checks below show
        // whether a failing start changes it.
        feed(new short[0]);
        assertTrue(VoiceCapture.start(activity, 16000, 1));
        VoiceCapture.stop();
        am.setMode(AudioManager.MODE_IN_CALL);
        am.setSpeakerphoneOn(true);

        // A sample rate of 0 makes the buffer size query fail.
        assertFalse(VoiceCapture.start(activity, 0, 1));
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        // A null activity also fails before the mode is touched.
        assertFalse(VoiceCapture.start(null, 16000, 1));
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
    }

    @Test
    public void setSpeakerForcesBuiltInSpeakerAndRestoresOnlyWhatItForced() {
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // Earpiece and speaker are both offered as communication devices, so setSpeaker has a
        // built-in speaker to select.
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        am.setMode(AudioManager.MODE_RINGTONE);
        am.setBluetoothScoOn(true);

        VoiceCapture.setSpeaker(activity, true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        // Forcing the speaker also turns Bluetooth SCO off.
        assertFalse(am.isBluetoothScoOn());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());

        // The second forcing call keeps the route saved by the first, so the release restores
        // MODE_RINGTONE rather than MODE_IN_COMMUNICATION.
        VoiceCapture.setSpeaker(activity, true);
        VoiceCapture.setSpeaker(activity, false);
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertFalse(am.isSpeakerphoneOn());

        am.setMode(AudioManager.MODE_IN_CALL);
        // Releasing when nothing is forced leaves the mode as it is.
        VoiceCapture.setSpeaker(activity, false);
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());

        // During a capture, setSpeaker keeps the route that start saved for stop to restore.
        feed(new short[0]);
        assertTrue(VoiceCapture.start(activity, 16000, 1));
        VoiceCapture.setSpeaker(activity, true);
        VoiceCapture.setSpeaker(activity, false);
        // stop restores the IN_CALL mode and speaker-off state that start saved, not the state
        // that setSpeaker set.
        VoiceCapture.stop();
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }
}
