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
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);
    private final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

    public ListViewsTest() {
        activity.setContentView(root);
    }

    /** A list twice as wide as the screen, so more columns come closer to the screen's column width. */
    private DetachingRecyclerView addList(ColumnGridLayoutManager manager) {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        if (manager != null) {
            list.setLayoutManager(manager);
        }
        root.addView(list, new FrameLayout.LayoutParams(2 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void tabletsGetTheSpanCountWhoseColumnsAreClosestToTheScreens() {
        // Attached before its width is known: the SpanCountUpdater sets the count after layout.
        ColumnGridLayoutManager early = new ColumnGridLayoutManager(activity, 2);
        addList(early);
        // Attached to a list that is laid out already: the count is set at once.
        ColumnGridLayoutManager late = new ColumnGridLayoutManager(activity, 3);
        addList(null).setLayoutManager(late);

        // 2 columns of 2W wide: W/2 at span 4 is the screen's width divided by 2.
        assertEquals(4, early.getSpanCount());
        // W/3 of the screen: 2W/6 at span 6.
        assertEquals(6, late.getSpanCount());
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
                return 3;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        root.removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void glideRunsTheAppsModuleAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(activity);
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
