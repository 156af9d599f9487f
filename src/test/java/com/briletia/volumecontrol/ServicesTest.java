/*
 * Tests the two services directly. WearableConnectionService gets peer events and watch messages
 * and acts on the music stream. MusicListenerService runs its loop on its own worker thread and
 * sends state to Watch's client. Because the sends come from that thread, the tests poll for them
 * with awaitSent. They also reach private fields by reflection to swap the client and the audio
 * manager and to find the worker.
 */
package com.briletia.volumecontrol;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final WearableConnectionService connection = Robolectric.buildService(WearableConnectionService.class).create().get();
    /**
     * The listener is only created here; each test decides whether and when startCommand starts
     * its loop.
     */
    private final ServiceController<MusicListenerService> listener = Robolectric.buildService(MusicListenerService.class).create();
    private final AudioManager audio = (AudioManager) connection.getSystemService("audio");
    private final Watch watch = new Watch();

    @Before
    public void giveListenerTheWatchClient() {
        // The listener's private client is replaced after create, so every message it sends is
        // recorded by Watch.
        ReflectionHelpers.setField(listener.get(), "apiClient", watch.client);
    }

    /**
     * Polls for up to 500 × 10 ms = 5 s for messages from the worker thread, then asserts the
     * exact count, so any extra sends also fail.
     */
    private void awaitSent(int count) throws InterruptedException {
        for (int i = 0; i < 500 && watch.sent.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, watch.sent.size());
    }

    private static MessageEvent message(String path, byte[] data) {
        MessageEvent message = mock(MessageEvent.class);
        when(message.getPath()).thenReturn(path);
        when(message.getData()).thenReturn(data);
        return message;
    }

    /**
     * mServiceLooper is a field of IntentService; its thread is the one running onHandleIntent.
     */
    private Thread worker() {
        return ((Looper) ReflectionHelpers.getField(listener.get(), "mServiceLooper")).getThread();
    }

    @Test
    public void peerConnectStartsListenerUnlessMutedAndDisconnectStopsIt() {
        Node node = mock(Node.class);
        connection.onPeerConnected(node);
        MainActivityTest.assertListener(app.getNextStartedService());
        connection.onPeerDisconnected(node);
        MainActivityTest.assertListener(app.getNextStoppedService());
        // A stored muted flag makes the next peer connect leave the listener off.
        connection.getSharedPreferences("wvc", 0).edit().putBoolean("muted", true).commit();
        connection.onPeerConnected(node);
        assertNull(app.getNextStartedService());
    }

    /**
     * The test passes only by reaching the last message: a 2-byte payload cannot supply the 4-byte
     * int, so getInt throws BufferUnderflowException.
     */
    @Test(expected = BufferUnderflowException.class)
    public void watchSetsMutesAndRestoresVolume() {
        connection.onMessageReceived(message("changeVolume", ByteBuffer.allocate(4).putInt(7).array()));
        connection.onMessageReceived(message("mute", null));
        // A second mute must not overwrite the saved volume, because unmute below still has to
        // restore 7.
        connection.onMessageReceived(message("mute", null));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        connection.onMessageReceived(message("unmute", null));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        connection.onMessageReceived(message("changeVolume", new byte[2]));
    }

    @Test
    public void listenerReportsMusicToEachWatchUntilDestroyed() throws InterruptedException {
        watch.connect("one");
        watch.connect("two");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(audio).setIsMusicActive(true);
        listener.startCommand(0, 1);
        // One volumeState per connected watch, in connect order: first "one", then "two".
        awaitSent(2);
        // Same layout as WearVolumeSender, volume then maximum, 4 bytes each.
        byte[] state = ByteBuffer.allocate(8).putInt(5).putInt(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).array();
        assertArrayEquals(state, watch.sent.get(0).data());
        assertEquals("volumeState", watch.sent.get(1).path());
        assertEquals("two", watch.sent.get(1).node());
        shadowOf(audio).setIsMusicActive(false);
        // After music stops, each watch also gets an empty musicStopped message, for four in all.
        awaitSent(4);
        assertEquals("musicStopped", watch.sent.get(3).path());
        assertEquals(0, watch.sent.get(3).data().length);

        // The thread is read before destroy, while the looper field still points to the running
        // loop.
        Thread worker = worker();
        listener.destroy();
        // Waits up to 3 s; the worker must have left its loop by then.
        worker.join(3000);
        assertFalse(worker.isAlive());
        verify(watch.client).disconnect();
    }

    @Test
    public void listenerStoppedMidPassEndsWithoutCrash() throws Exception {
        MusicListenerService service = listener.get();
        // The stop lands on the second query, after the loop's stop check has passed.
        ReflectionHelpers.setField(service, "audioManager", new AudioManager(service) {
            int calls;

            @Override
            public boolean isMusicActive() {
                if (calls++ == 1) {
                    service.onDestroy();
                }
                return false;
            }
        });
        // Off the main thread, where the wearable calls may wait for their answers.
        Executors.newSingleThreadExecutor().submit(() -> service.onHandleIntent(new Intent())).get();
    }

    @Test
    public void taskRemovalAndStrayInterruptSetRestartAlarm() throws InterruptedException {
        AlarmManager alarms = (AlarmManager) connection.getSystemService("alarm");
        listener.get().onTaskRemoved(new Intent());
        // Exact equality holds only if the clock has not moved between the service call and this
        // read.
        assertEquals(SystemClock.elapsedRealtime() + 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        watch.connect("watch");
        listener.startCommand(0, 1);
        awaitSent(1);
        // Interrupting the worker while its loop runs must also schedule an alarm. The loop below
        // waits up to 3 s for it.
        worker().interrupt();
        for (int i = 0; i < 300 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(AlarmManager.ELAPSED_REALTIME, shadowOf(alarms).getNextScheduledAlarm().type);
    }
}
