package com.elrizo.BollywoodSongs2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count to the width of the
 * RecyclerView it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive. It is reset to
     * null on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef;

    /**
     * The count given to the constructor or to setSpanCount, the base of each computation; the
     * computed count goes to the superclass only.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);

        recyclerRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if( recyclerView == null ) {
            return spanCount;
        } else if( recyclerView.getWidth() == 0 ) {
            //  The view has not been measured yet; recompute the span count once it has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new ColumnLayoutListener(recyclerView) );
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        // On other screens the given count is kept unchanged.
        if( ScreenUtils.isLargeScreen(context) ) {

            final int recyclerWidth = recyclerView.getWidth();
            // The ideal width comes from the screen width and the requested count. With a screen
            // of 1200 and a count of 3 the ideal is 400. A 1600-wide RecyclerView then gives
            // widths of 533, 400 and 320 for counts 3, 4 and 5, and the loop picks 4.
            final int idealColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;

            int computedSpanCount = spanCount;
            int minDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;

            // try span counts from the given one upwards until the column width moves away from the ideal one
            for( int i=0; i < 9; i++ ) {
                int testSpanCount = spanCount + i;
                int testColumnWidth = recyclerWidth / testSpanCount;
                int delta = Math.abs( testColumnWidth - idealColumnWidth );
                if( delta < minDelta ) {
                    minDelta = delta;
                    computedSpanCount = testSpanCount;
                } else if( delta > lastDelta ) {
                    break;
                }
                lastDelta = delta;
            }
            return computedSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow( RecyclerView view ) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);

        // The base is the given count, so each attach computes the same count for the same width.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler ) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount( int spanCount ) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener( RecyclerView recyclerView ) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View target = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. Older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount) );
        }
    }
}
