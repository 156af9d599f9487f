/*
 * Restarts the music listener. The progress dialog opens on the main thread, then a worker thread
 * connects the client, stops the listener and starts it again only if a watch answers. The dialog
 * is closed back on the main thread.
 */
package com.briletia.volumecontrol;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.wearable.Wearable;

/**
 * Connects the activity's client off the main thread and restarts the music listener, which
 * runs again only while a watch is connected. The progress dialog shows meanwhile.
 */
public class ResetTask extends AsyncTask<Void, Void, Void> {
    private final MainActivity activity;

    public ResetTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // This call blocks until the client is connected, which is why it runs in doInBackground
        // and not on the main thread.
        activity.apiClient.blockingConnect();
        Intent serviceIntent = new Intent(activity, MusicListenerService.class);
        // The stop always happens, so with no watch connected the listener ends up stopped and not
        // restarted.
        activity.stopService(serviceIntent);
        // await() blocks until the node list arrives.
        if (!Wearable.NodeApi.getConnectedNodes(activity.apiClient).await().getNodes().isEmpty()) {
            activity.startService(serviceIntent);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.progressDialog.dismiss();
    }
}
