/*
 * Subclasses supply their layout and flags through abstract hooks: onCreate runs setContentView()
 * first and only then configures the action bar, and onPostCreate hands the theme's colorPrimary
 * to onToolbarSwatchReady. Up navigation relies on ParentChecker.findParent, which walks
 * getParentClassNamesArray() in order, so the order of the subclass's array decides which parent
 * wins.
 */
package com.quavalin.blckpnklyric;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, the action bar with its title and
 * Up arrow, and calls the subclass's hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the screen Up leads to: the first class of getParentClassNamesArray() that is an
     * activity of this app other than the caller.
     */
    public static class ParentChecker {

        /**
         * The style argument plays no part; reachability depends only on findParent finding a
         * match.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                // Skipping the caller's own class keeps Up from restarting the same screen, and
                // hasActivity drops names the package manager doesn't know as activities of this
                // app.
                if (!name.equals(activity.getClass().getName()) && AppInfo.hasActivity(activity, name)) {
                    return name;
                }
            }
            return null;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; onCreate calls it once. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Runs after the subclass's onCreate, so its views are in place. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Gets the toolbar colour and the colour for text on it; -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called when ads may be loaded late; with no ad network here, nothing calls it. */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Ignores the inflater and the flag and defers to the framework's own menu creation.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of the parent and drops the
            // screens above it, and finish() removes this one, so Up doesn't stack a new copy of
            // the parent.
            startActivity(new Intent().setClassName(this, ParentChecker.findParent(this))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
