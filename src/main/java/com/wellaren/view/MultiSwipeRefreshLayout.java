/*
 * A SwipeRefreshLayout that decides whether a pull may start by looking at the views listed in
 * setSwipeableChildren, rather than at its single direct child. This lets the pull work whether a
 * list or the empty view standing in for it is the one on screen.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull is decided by the named children, so that it works from a list
 * and from the empty view that stands in its place.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * While the array is empty, canChildScrollUp always returns true and no pull can begin.
     */
    public int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        // The ids are found with findViewById each time a touch is checked, so they may name views
        // at any depth under this layout.
        swipeableChildren = ids;
    }

    /**
     * The pull starts only when the shown child is scrolled to its top.
     */
    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            // isShown skips whichever listed view is hidden. canScrollVertically(-1) is false when
            // a view is at its top, and a view that cannot scroll at all, such as an empty text
            // view, counts as being at its top.
            if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }
}
