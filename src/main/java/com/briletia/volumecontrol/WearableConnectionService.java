/*
 * Listens for watch events on the phone. A watch connecting starts MusicListenerService unless the
 * "muted" preference is set, and a watch disconnecting stops it. The "changeVolume", "mute" and
 * "unmute" messages set the music-stream volume. lastVolume holds the level that unmute restores.
 */
package com.briletia.volumecontrol;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.ByteBuffer;

public class WearableConnectionService extends WearableListenerService {

    private AudioManager audioManager;
    /**
     * Static, so the value outlives a single service instance within the process. It starts at 0,
     * so an unmute before any volume change or mute sets the volume to 0.
     */
    public static int lastVolume;
    private Intent serviceIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        if (serviceIntent == null) {
            serviceIntent = new Intent(this, MusicListenerService.class);
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        Log.d("VControl", "peer connected");
        // Reads the same file and key that MainActivity writes from its mute checkbox.
        if (!getApplicationContext().getSharedPreferences("wvc", Context.MODE_PRIVATE).getBoolean("muted", false)) {
            startService(serviceIntent);
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {
        Log.d("VControl", "peer disconnected");
        stopService(serviceIntent);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        Log.d("VControl", "message received : " + path);
        if ("changeVolume".equals(path)) {
            byte[] data = messageEvent.getData();
            // ByteBuffer reads big-endian by default, so the bytes 00 00 00 05 give a volume of 5.
            // A payload shorter than four bytes makes getInt throw BufferUnderflowException.
            ByteBuffer buf = ByteBuffer.wrap(data);
            int volume = buf.getInt();
            lastVolume = volume;
            // Flag 0 changes the volume without showing the system volume UI or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } else if ("mute".equals(path)) {
            // Saved only above 0, so a repeated mute keeps the level that unmute returns to.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume > 0) {
                lastVolume = volume;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else if ("unmute".equals(path)) {
            // Restores the volume saved by the last mute or changeVolume message.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
        }
    }
}
