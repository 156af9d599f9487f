/*
 * Sends messages to watches. Each public method picks a path and builds a payload, and send()
 * queries the connected nodes and messages each one. The node query blocks, so callers must be off
 * the main thread.
 */
package com.briletia.volumecontrol;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.nio.ByteBuffer;

/**
 * Sends the music state to every connected watch: "volumeState" with the volume and maximum as
 * two 4-byte big-endian ints, the order WearableConnectionService reads, or "musicStopped".
 */
public class WearVolumeSender {

    public static void sendVolumeState(GoogleApiClient apiClient, int volume, int max) {
        // ByteBuffer writes big-endian by default; volume 5 with maximum 15 gives the bytes 00 00
        // 00 05 00 00 00 0F.
        send(apiClient, "volumeState", ByteBuffer.allocate(8).putInt(volume).putInt(max).array());
    }

    public static void sendMusicStopped(GoogleApiClient apiClient) {
        send(apiClient, "musicStopped", new byte[0]);
    }

    private static void send(GoogleApiClient apiClient, String path, byte[] data) {
        // await() blocks for the node list, and with no node connected nothing is sent.
        for (Node node : Wearable.NodeApi.getConnectedNodes(apiClient).await().getNodes()) {
            // The send result is never awaited, so a failed send goes unnoticed here.
            Wearable.MessageApi.sendMessage(apiClient, node.getId(), path, data);
        }
    }
}
