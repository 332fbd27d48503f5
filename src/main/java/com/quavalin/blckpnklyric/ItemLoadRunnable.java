package com.quavalin.blckpnklyric;

/**
 * Removes the "getting track info" dialog when there is no item to look up.
 */
final class ItemLoadRunnable implements Runnable {
    // Audio563101's DIALOG_BAD7_WAIT
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private final Audio563101 activity;

    ItemLoadRunnable(Audio563101 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
    }
}
