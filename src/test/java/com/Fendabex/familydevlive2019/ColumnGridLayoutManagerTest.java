/*
 * Checks through Robolectric how the grid layout manager picks its span count. On a large portrait
 * screen it raises the count once the view has a width, and it gives the same count after a
 * reattach. On a normal screen it keeps the base count of 3. Both tests use layOut, which attaches
 * a RecyclerView holding the manager to an activity and drains the main looper so layout runs
 * before the count is read.
 */
package com.Fendabex.familydevlive2019;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a RecyclerView with the manager in an activity; its width is still 0 at attach. */
    private static ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        // Measure and layout are posted to the main looper, so without this idle the span count
        // would be read before any width exists.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "xlarge-port-hdpi")
    public void largeScreenSpanCountFollowsTheWidthAfterLayout() {
        // 720dp wide, 1080px: the column width closest to 720 / 3 = 240 is 1080 / 5 = 216.
        ColumnGridLayoutManager manager = layOut();
        assertEquals(5, manager.getSpanCount());

        // Reattached, it computes from the base count again.
        RecyclerView recyclerView = manager.recyclerView.get();
        Activity activity = (Activity) recyclerView.getContext();
        // Replacing the content view detaches the RecyclerView, so the next setContentView
        // attaches it again and makes the manager recompute.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // The same 5 as after the first layout shows the count does not drift across attachments.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "normal-port-hdpi")
    public void normalScreenKeepsTheBaseCount() {
        // At normal size the width does not move the count off the 3 passed to the constructor.
        assertEquals(3, layOut().getSpanCount());
    }
}
