package com.fennorex.doussoubagayoko.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A RecyclerView layoutmanager that supports column layout. Rows layout is already supported
 * by the Android RecyclerView.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This holds the proposed span count, the last value passed to setSpanCount. The computed
     * counts go to super.setSpanCount, so each recomputation begins at the proposed count again.
     */
    protected int spanCount;
    /**
     * The reference is weak so the layout manager does not keep a detached view alive. It holds
     * null whenever the manager is not attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * @see android.support.v7.widget.GridLayoutManager#GridLayoutManager(Context, int)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * This layout manager tweaks the number of columns displayed on a screen so that the
     * width of the columns remains relatively constant no matter the screen dimensions.
     *
     * @param proposedSpanCount the proposed number of columns to use in the gridlayout.
     */
    protected final int computeSpanCount(final int proposedSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        int newSpanCount = proposedSpanCount;

        if (recyclerView == null) {
            return newSpanCount;
        }

        // If recyclerview width is not yet set, add a Global Layout listener that will
        // update the span count as soon as it receives a valid width.
        if (recyclerView.getWidth() == 0) {
            // Each call that sees zero width registers another updater. Each updater removes
            // itself on its first callback.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                                                            new SpanCountUpdater(recyclerView));
            return newSpanCount;
        }

        final Context context = recyclerView.getContext();

        // The span count is only adjusted on tablets. On phones, the original span count
        // is kept.
        if (DisplayUtils.isTablet(context)) {
            // Keep the span that yields a width that is the closest in width from the ideal width.
            // If the span that yields a width that is the closest in width from the ideal width is
            // in the local neighborhood, look if its even closer to the ideal the farther down the
            // local neighborhood we look. Basically, making sure not to look too far down the road
            // after finding the span count that yields the closest width.
            final int recyclerViewWidth = recyclerView.getWidth();
            // Ideal column width: a phone's width, where the proposed span count is kept, divided
            // by the proposed span count.
            final int usefulSpaceWidth = DisplayUtils.getPhoneWidth(context) / proposedSpanCount;

            // proposedSpanCount must be above 0, or the divisions below throw ArithmeticException.
            // The loop only tries proposed to proposed + 8 columns, never fewer. For example, with
            // proposed 2, phone width 720 and view width 1600, the ideal is 360. Span 4 gives
            // 400 (distance 40), span 5 gives 320 (distance 40, not closer) and span 6 gives 266
            // (distance 94, which exceeds 40), so the loop stops and keeps 4.
            final int range = 9; // Number of spans to compare in local neighborhood.
            int bestSpanCount = newSpanCount;
            int lastDistance = Integer.MAX_VALUE;
            int bestDistance = Integer.MAX_VALUE;

            for (int i = 0; i < range; i++) {
                final int spanCount = newSpanCount + i;
                final int viewWidth = recyclerViewWidth / spanCount;
                final int distance = Math.abs(viewWidth - usefulSpaceWidth);

                // New error smaller than best error? That's interesting, let's remember that
                // distance and span count.
                if (distance < bestDistance) {
                    bestSpanCount = spanCount;
                    bestDistance = distance;
                } else {
                    // If error increases, exit out of the loop.
                    if (distance > lastDistance) {
                        break;
                    }
                }

                lastDistance = distance;
            }

            newSpanCount = bestSpanCount;
        }

        return newSpanCount;
    }

    /**
     * @see android.support.v7.widget.RecyclerView.LayoutManager#onAttachedToWindow(RecyclerView)
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be stored before computeSpanCount runs below, because that method
        // reads it.
        recyclerViewRef = new WeakReference<>(recyclerView);

        // Compute appropriate span count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * @see android.support.v7.widget.RecyclerView.LayoutManager#onDetachedFromWindow(RecyclerView,
     *      RecyclerView.Recycler)
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * @see android.support.v7.widget.GridLayoutManager#setSpanCount(int)
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    // Responsible for updating the span count when the width of the recycler view
    // has been computed, i.e., is > 0.
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN). Older versions
            // need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // The listener is removed before setSpanCount, which triggers another layout pass
                // and would otherwise call this listener again.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
