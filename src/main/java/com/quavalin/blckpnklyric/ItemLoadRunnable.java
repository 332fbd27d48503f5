/*
 * When run, it calls removeDialog on the activity it was built with, which also drops the dialog's
 * saved state.
 */
package com.quavalin.blckpnklyric;

/**
 * Removes the "getting track info" dialog when there is no item to look up.
 */
final class ItemLoadRunnable implements Runnable {
    private final Audio563101 activity;

    ItemLoadRunnable(Audio563101 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio563101.DIALOG_GETTING_TRACK_INFO);
    }
}
