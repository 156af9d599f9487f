/*
 * Runs a polling loop on the IntentService worker thread while a watch is connected;
 * WearableConnectionService starts it on connect and stops it on disconnect. On its first intent
 * it fetches the AudioManager and blocks until a Wearable GoogleApiClient connects. After that it
 * checks once a second whether music is playing and reports each change to the watch through
 * WearVolumeSender. onDestroy sets the shared stop flag that ends the loop. An interrupted sleep,
 * or removal of the task, schedules a restart through AlarmManager.
 */
package com.briletia.volumecontrol;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.atomic.AtomicBoolean;

public class MusicListenerService extends IntentService {
    private AudioManager audioManager;
    private GoogleApiClient apiClient;
    /**
     * Atomic because onDestroy sets the flag on the main thread while the loop reads it on the
     * worker thread.
     */
    private AtomicBoolean stopRequested = new AtomicBoolean(false);

    public MusicListenerService() {
        super("Music Listener Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("VControl", "music listener started");
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
            // Blocking is acceptable here because onHandleIntent runs on the worker thread, not
            // the main thread.
            apiClient.blockingConnect();
            Log.d("VControl", "client connected");
        }
        // Local copies, as onDestroy clears the fields while a pass of the loop may still run.
        AudioManager audioManager = this.audioManager;
        GoogleApiClient apiClient = this.apiClient;
        // Poll the playback state once a second and notify the wearable when it changes
        boolean lastState = !audioManager.isMusicActive();
        while (!stopRequested.get()) {
            if (lastState != audioManager.isMusicActive()) {
                lastState = audioManager.isMusicActive();
                if (audioManager.isMusicActive()) {
                    Log.d("VControl", "playing");
                    // Sends the current and maximum music-stream volume, for example 7 and 15, so
                    // the watch can scale its control.
                    WearVolumeSender.sendVolumeState(apiClient, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                } else if (!audioManager.isMusicActive()) {
                    Log.d("VControl", "not playing");
                    WearVolumeSender.sendMusicStopped(apiClient);
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt that arrives without a stop request schedules a restart. Either way
                // the flag is set so the loop ends after this pass, and the interrupt status is
                // restored for the thread.
                if (!stopRequested.get()) {
                    scheduleRestart();
                }
                stopRequested.set(true);
                Thread.currentThread().interrupt();
            }
        }
    }

    // Restarts this service one second from now via the alarm manager
    private void scheduleRestart() {
        Intent intent = new Intent(getApplicationContext(), getClass());
        intent.setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
        PendingIntent restartIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart fires one second later or at
        // the next wake after that.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("VControl", "task removed");
        // Swiping the app away schedules a restart before the default handling runs.
        scheduleRestart();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The flag is set first so the loop exits at its next check, while the pass in progress
        // keeps using its local copies.
        stopRequested.set(true);
        audioManager = null;
        if (apiClient != null) {
            apiClient.disconnect();
            Log.d("VControl", "disconnect client");
            apiClient = null;
        }
        Log.d("VControl", "music listener stopped");
        super.onDestroy();
    }
}
