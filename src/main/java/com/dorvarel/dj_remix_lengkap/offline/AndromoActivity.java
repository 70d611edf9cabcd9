/*
 * Builds every screen on one start-up order: onCreate sets the layout and then sets up the support
 * action bar, onPostCreate passes the theme's primary colour to onToolbarSwatchReady and queues
 * onDelayedAdLoad on the decor view, and onStart logs a view event from the two analytics hooks.
 * Subclasses answer the abstract questions. Up in the toolbar starts the first class named by
 * getParentClassNamesArray with CLEAR_TOP and ends this screen. ParentChecker gives subclasses a
 * ready answer for isParentReachable.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, shows the toolbar (the theme's action bar)
 * with Up to the parent screen, and calls the screen's hooks for the toolbar colour and the
 * delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the screen shows one item of a list rather than a list.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether Up leads to the first screen that getParentClassNamesArray names.
     */
    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Whether the screen colours the window itself instead of the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the app's screens; the first is the home screen that Up leads to.
     */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here, and then neither Up nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows only where isParentReachable says there is a screen to return to, and
                // onOptionsItemSelected checks the same flag before acting on it.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The toolbar's colour is known once the screen is built; the ad waits until the first frame
     * has been laid out.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = DisplayUtils.getAttrColor(this, R.attr.colorPrimary);
        // A 0 from getAttrColor is taken as no colour and passed on as -1. The accent is always
        // left to the theme (-1) here.
        onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);
        // post runs the task after the current frame's layout pass. The isFinishing check skips
        // the ad for a screen that was closed before then.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, not only on creation, so each visit counts as
        // one View event.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screen's colours: the toolbar colour, or -1 for none, and an accent colour, or -1 for
     * the toolbar theme's text colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items with the inflater;
     * showMenu says whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The base call runs only for its own effects; its result is replaced by showMenu.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's Up item is handled here, and only when a parent exists. Every other
        // item, and Up without a parent, goes to the base class.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            // Index 0 needs a non-empty array; ParentChecker.isReachable answers true only when
            // there is one. The class is named by string and resolved in this package.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP closes the screens that sit above the home screen in the back stack, and
            // finish then removes this one as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: the home screen, when it is not the screen
     * itself.
     */
    public static class ParentChecker {

        /**
         * navigationStyle is the app's navigation style; every screen here uses "material", Up
         * in the toolbar.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] classNames = activity.getParentClassNamesArray();
            // Example: a screen whose own class is the first name is the home screen itself and
            // gets false. An empty array also gives false.
            return classNames.length > 0 && !classNames[0].equals(activity.getClass().getName());
        }
    }
}
