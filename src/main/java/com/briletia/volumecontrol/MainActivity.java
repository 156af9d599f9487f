/*
 * Runs the phone-side settings screen, showing the app version and sending every button click to
 * one handler. The mute checkbox mirrors the boolean "muted" in the private "wvc" preferences, the
 * same value WearableConnectionService reads when a watch connects to decide whether to start
 * MusicListenerService. Clicks on the reset, feedback, rate and mute rows are routed through
 * onClick. Reset either unchecks the box or runs ResetTask, depending on the box's state. The
 * options menu offers a plain-text share of the app.
 */
package com.briletia.volumecontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

public class MainActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    GoogleApiClient apiClient;
    private String versionName;
    private AudioManager audioManager;
    ProgressDialog progressDialog;
    private CheckBox muteCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Built with this activity as both the connection and the failure callback, which are the
        // three empty overrides further down.
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        setContentView(R.layout.activity_main);
        try {
            // If the package lookup throws, versionName stays null, the version label keeps its
            // layout text, and the feedback subject later ends in "version null".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView versionTv = findViewById(R.id.version);
            versionTv.setText(String.format("version:" + versionName));
        } catch (PackageManager.NameNotFoundException e) {
        }
        findViewById(R.id.reset).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.rate).setOnClickListener(this);
        findViewById(R.id.muteapp).setOnClickListener(this);
        muteCheck = findViewById(R.id.mute_check);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not reach MuteToggleListener.
        muteCheck.setChecked(isMuted());
        muteCheck.setOnCheckedChangeListener(new MuteToggleListener(this));
        // Creates one indeterminate dialog per activity instance. The field is package-visible, so
        // code in the same package can reach it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }
    }

    /**
     * Returns false when the key has never been written, so a fresh install starts unmuted.
     */
    private boolean isMuted() {
        return getApplicationContext().getSharedPreferences("wvc", Context.MODE_PRIVATE).getBoolean("muted", false);

    }

    /**
     * commit() writes synchronously, so a later read, including the one in
     * WearableConnectionService, sees the new value. Package-private so the other classes of this
     * package can call it.
     */
    void setMuted(boolean muted) {
        getApplicationContext().getSharedPreferences("wvc", Context.MODE_PRIVATE).edit().putBoolean("muted", muted).commit();
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; any other item goes to the default handling.
        if (item.getItemId() == R.id.menu_share) {
            shareApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject and the title both carry the app name string, and the body carries the share
        // text.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.wear_volume_control));
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.wear_volume_control));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.reset:
                // When muted, reset only unchecks the box, so the change goes through the
                // checkbox's listener and ResetTask is not started.
                if (muteCheck.isChecked()) {
                    muteCheck.toggle();
                } else {
                    new ResetTask(this).execute();
                }
                break;
            case R.id.muteapp:
                // Tapping the row has the same effect as tapping the checkbox, because toggle()
                // fires the same change listener.
                muteCheck.toggle();
                break;
            case R.id.rate:
                final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW);
                // The store address is the resource prefix followed by this package's name.
                rateAppIntent.setData(Uri.parse(getString(R.string.store_url_without_package_name) + getPackageName()));
                startActivity(rateAppIntent);
                break;
            case R.id.feedback:
                // The mailto scheme and address both come from string resources. The subject gets
                // the version appended, for example "<subject> version 1.2".
                final Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(getString(R.string.mailto), getString(R.string.feedback_email_address), null));
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject) + " version " + versionName);
                startActivity(Intent.createChooser(feedbackIntent, "Send email..."));
                break;
        }
    }
}
