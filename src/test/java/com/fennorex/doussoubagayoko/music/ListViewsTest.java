/*
 * Checks ColumnGridLayoutManager's span count on tablet-sized and phone-sized configurations,
 * DetachingRecyclerView's release of its adapter when it leaves the window, and the decode format
 * that the app's Glide module sets. Lists are added to a FrameLayout set as the content of a bare
 * Activity, and the main looper is idled so that layout and posted work run before the checks.
 */
package com.fennorex.doussoubagayoko.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {
    /**
     * setup takes the activity through resume, so its window exists and the views attached to it
     * are laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);

    public ListViewsTest() {
        activity.setContentView(root);
    }

    /**
     * A null manager lets a test lay out the list first and attach its manager afterwards.
     */
    private DetachingRecyclerView addList(ColumnGridLayoutManager manager) {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        if (manager != null) {
            list.setLayoutManager(manager);
        }
        root.addView(list);
        // Idling runs the layout pass and any work posted after it, such as a span count update.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void tabletsGetTheSpanCountWhoseColumnsAreClosestToAPhones() {
        // Attached before its width is known: the SpanCountUpdater sets the count after layout.
        ColumnGridLayoutManager early = new ColumnGridLayoutManager(activity, 2);
        DetachingRecyclerView list = addList(early);
        // Attached to a list that is laid out already: the count is set at once.
        ColumnGridLayoutManager late = new ColumnGridLayoutManager(activity, 3);
        addList(null).setLayoutManager(late);

        // A 360dp phone's 2 columns are 180dp wide: 1280dp / 7 is closest.
        assertEquals(7, early.getSpanCount());
        // 120dp: 1280dp / 11.
        assertEquals(11, late.getSpanCount());
        // Attached again, the count is worked out from the proposed 2 again.
        root.removeView(list);
        root.addView(list);
        assertEquals(7, early.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void phonesKeepTheProposedSpanCount() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        addList(manager);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void aListLeavingTheWindowReleasesItsAdapter() {
        DetachingRecyclerView list = addList(new ColumnGridLayoutManager(activity, 2));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three plain items all fit on screen, so the list shows three children.
                return 3;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        root.removeView(list);
        // Leaving the window drops both the adapter and the list's children.
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void glideRunsTheAppsModuleAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(activity);
        // decodeFormat is a private field, read through reflection to see what the app's module
        // set.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
