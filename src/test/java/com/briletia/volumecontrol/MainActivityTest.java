/*
 * Drives MainActivity under Robolectric. The activity is built from a stored mute flag, its
 * buttons and menu are clicked, and the test checks the preferences, the service starts and stops,
 * and the activity intents. ResetTask work is held on a paused executor until finishReset runs it
 * and then idles the main looper, so each test controls when the background step happens. Watch
 * supplies the wearable client and the node list.
 */
package com.briletia.volumecontrol;

import static org.junit.Assert.*;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * AsyncTask background work queues here and runs only when runAll() is called.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final Watch watch = new Watch();
    private MainActivity activity;

    private void open(boolean muted) {
        // Must be set before the activity is built, so that any task it starts uses the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The flag is committed before setup, so the activity sees it when it is created; with
        // true the check box opens checked.
        RuntimeEnvironment.getApplication().getSharedPreferences("wvc", 0).edit().putBoolean("muted", muted).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The client is swapped in after setup, so the ResetTask work that runs later talks to
        // Watch.
        activity.apiClient = watch.client;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean muted() {
        return activity.getSharedPreferences("wvc", 0).getBoolean("muted", false);
    }

    /**
     * The dialog must already show from onPreExecute. runAll runs doInBackground, and idling the
     * main looper delivers onPostExecute, which must close it.
     */
    private void finishReset() {
        assertTrue(activity.progressDialog.isShowing());
        background.runAll();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(activity.progressDialog.isShowing());
    }

    /**
     * Static so that ServicesTest can reuse the same check.
     */
    static void assertListener(Intent service) {
        assertEquals(MusicListenerService.class.getName(), service.getComponent().getClassName());
    }

    /**
     * The started activity is a chooser, and the real intent is wrapped in its EXTRA_INTENT.
     */
    private Intent chosen() {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void opensWithVersionStoredFlagAndShareMenu() {
        open(true);
        assertEquals("version:1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.mute_check)).isChecked());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_share));
    }

    @Test
    public void muteStopsListenerAndUnmuteRestartsIt() {
        open(false);
        watch.connect("watch");
        tap(R.id.muteapp);
        assertTrue(muted());
        assertListener(app.getNextStoppedService());
        // Clearing the box unmutes and queues a ResetTask; the listener starts again only because
        // a watch was connected above.
        tap(R.id.mute_check);
        finishReset();
        assertFalse(muted());
        assertListener(app.getNextStartedService());
    }

    @Test
    public void resetWhileMutedOnlyUnmutes() {
        open(true);
        tap(R.id.reset);
        // Only the box and the stored flag are checked here; no reset work is run.
        assertFalse(((CheckBox) activity.findViewById(R.id.mute_check)).isChecked());
        assertFalse(muted());
    }

    @Test
    public void resetRestartsListenerOnlyWithAConnectedWatch() {
        open(false);
        tap(R.id.reset);
        finishReset();
        verify(watch.client).blockingConnect();
        // With no node the listener is stopped and not started again.
        assertListener(app.getNextStoppedService());
        assertNull(app.getNextStartedService());
        // Once a node exists, the same reset also starts the listener.
        watch.connect("watch");
        tap(R.id.reset);
        finishReset();
        assertListener(app.getNextStartedService());
    }

    @Test
    public void rateOpensStorePageOfThisPackage() {
        open(false);
        tap(R.id.rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.briletia.volumecontrol", rate.getDataString());
    }

    @Test
    public void feedbackMailsWithVersionInSubject() {
        open(false);
        tap(R.id.feedback);
        Intent mail = chosen();
        assertEquals("mailto:feedback%40example.com", mail.getDataString());
        assertEquals("Watch Music Volume feedback version 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareMenuSendsShareText() {
        open(false);
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
