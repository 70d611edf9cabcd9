/*
 * Checks that ColumnGridLayoutManager turns its base span count into one fitted to the
 * RecyclerView's width. It covers a view that already has a width when it is attached, and a view
 * whose width only arrives with a later layout pass.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The qualifiers give a 1600 by 900 dp screen at mdpi, where one dp is one pixel, so the widths
 * asserted below are in both units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h900dp-mdpi")
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void attachingToAMeasuredViewFitsTheSpanCountToItsWidth() {
        RecyclerView recyclerView = new RecyclerView(activity);
        // The base span count is 2 here. The manager fits the real count from this base and the
        // view's width, not from its previous result.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        // Laying the view out before it is attached gives it a 1600 pixel width, so the count can
        // be fitted at attach time.
        recyclerView.layout(0, 0, 1600, 400);
        activity.setContentView(recyclerView);
        // 1080 / 2 = 540 wide columns are wanted: 1600 / 3 = 533 comes closest.
        assertEquals(3, manager.getSpanCount());

        // Attaching again fits the same width from the same base of 2.
        manager.onAttachedToWindow(recyclerView);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void attachingBeforeLayoutRecomputesOnceTheWidthIsKnown() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(manager);
        // No layout has run yet, so the view's width is 0 at attach and the span count stays at
        // the base of 1.
        activity.setContentView(recyclerView);
        assertEquals(1, manager.getSpanCount());

        // Idling the main looper runs the pending layout pass, which gives the view the full
        // screen width and makes the manager fit again.
        shadowOf(Looper.getMainLooper()).idle();
        // The 1600 wide screen against 1080 wide single columns: 2 columns of 800 come closest.
        assertEquals(1600, recyclerView.getWidth());
        assertEquals(2, manager.getSpanCount());
    }
}
