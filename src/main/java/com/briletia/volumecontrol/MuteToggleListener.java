/*
 * Keeps the stored mute flag in step with the mute check box. The flag is set first, then the
 * music listener is either stopped or restarted through a ResetTask.
 */
package com.briletia.volumecontrol;

import android.content.Intent;
import android.widget.CompoundButton;

/**
 * Stores the mute flag when the box changes. Muting stops the music listener, and unmuting
 * runs ResetTask to start it again.
 */
public class MuteToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final MainActivity activity;

    public MuteToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is written before the service changes, so it already holds the new state when
        // the listener is stopped or restarted.
        activity.setMuted(isChecked);
        if (isChecked) {
            activity.stopService(new Intent(activity, MusicListenerService.class));
        } else {
            new ResetTask(activity).execute();
        }
    }
}
