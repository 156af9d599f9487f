package com.briletia.volumecontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.f;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.o;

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

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final WearableConnectionService connection = Robolectric.buildService(WearableConnectionService.class).create().get();
    private final ServiceController<MusicListenerService> listener = Robolectric.buildService(MusicListenerService.class).create();
    private final AudioManager audio = (AudioManager) connection.getSystemService("audio");

    @Before
    public void clearWatch() {
        o.sent.clear();
        o.nodes.clear();
    }

    private static void awaitSent(int count) throws InterruptedException {
        for (int i = 0; i < 500 && o.sent.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, o.sent.size());
    }

    private Thread worker() {
        return ((Looper) ReflectionHelpers.getField(listener.get(), "mServiceLooper")).getThread();
    }

    @Test
    public void peerConnectStartsListenerUnlessMutedAndDisconnectStopsIt() {
        connection.a(new k("watch"));
        assertEquals(MusicListenerService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        connection.b(new k("watch"));
        assertEquals(MusicListenerService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        connection.getSharedPreferences("wvc", 0).edit().putBoolean("muted", true).commit();
        connection.a(new k("watch"));
        assertNull(app.getNextStartedService());
    }

    @Test(expected = BufferUnderflowException.class)
    public void watchSetsMutesAndRestoresVolume() {
        connection.a(new j("watch", "changeVolume", ByteBuffer.allocate(4).putInt(7).array()));
        connection.a(new j("watch", "mute", null));
        connection.a(new j("watch", "mute", null));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        connection.a(new j("watch", "unmute", null));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        connection.a(new j("watch", "changeVolume", new byte[2]));
    }

    @Test
    public void listenerReportsMusicToEachWatchUntilDestroyed() throws InterruptedException {
        o.nodes.add(new k("one"));
        o.nodes.add(new k("two"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(audio).setIsMusicActive(true);
        listener.startCommand(0, 1);
        awaitSent(2);
        byte[] state = ByteBuffer.allocate(8).putInt(5).putInt(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).array();
        assertArrayEquals(state, o.sent.get(0).b());
        assertEquals("volumeState", o.sent.get(1).a());
        assertEquals("two", o.sent.get(1).node);
        shadowOf(audio).setIsMusicActive(false);
        awaitSent(4);
        assertEquals("musicStopped", o.sent.get(3).a());
        assertEquals(0, o.sent.get(3).b().length);

        f client = ReflectionHelpers.getField(listener.get(), "apiClient");
        Thread worker = worker();
        listener.destroy();
        worker.join(3000);
        assertFalse(worker.isAlive());
        assertFalse(client.connected);
    }

    @Test
    public void listenerStoppedMidPassEndsWithoutCrash() {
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
        service.onHandleIntent(new Intent());
    }

    @Test
    public void taskRemovalAndStrayInterruptSetRestartAlarm() throws InterruptedException {
        AlarmManager alarms = (AlarmManager) connection.getSystemService("alarm");
        listener.get().onTaskRemoved(new Intent());
        assertEquals(SystemClock.elapsedRealtime() + 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        o.nodes.add(new k("watch"));
        listener.startCommand(0, 1);
        awaitSent(1);
        worker().interrupt();
        for (int i = 0; i < 300 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(AlarmManager.ELAPSED_REALTIME, shadowOf(alarms).getNextScheduledAlarm().type);
    }
}
