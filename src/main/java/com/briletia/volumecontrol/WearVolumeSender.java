package com.briletia.volumecontrol;

import com.google.android.gms.common.api.f;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.o;

import java.nio.ByteBuffer;

/**
 * Sends the music state to every connected watch: "volumeState" with the volume and maximum as
 * two 4-byte big-endian ints, the order WearableConnectionService reads, or "musicStopped".
 */
public class WearVolumeSender {

    public static void sendVolumeState(f apiClient, int volume, int max) {
        send(apiClient, "volumeState", ByteBuffer.allocate(8).putInt(volume).putInt(max).array());
    }

    public static void sendMusicStopped(f apiClient) {
        send(apiClient, "musicStopped", new byte[0]);
    }

    private static void send(f apiClient, String path, byte[] data) {
        for (k node : o.d(apiClient)) {
            o.a(apiClient, node.a(), path, data);
        }
    }
}
