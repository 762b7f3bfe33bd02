/*
 * A horizontally scrolling bar whose hide and show calls switch its visibility between GONE and
 * VISIBLE.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * The bar at the bottom of the main screen holding the buttons that open the forum's lists. It
 * hides while the list is scrolled up.
 */
public class BottomBar extends HorizontalScrollView {
    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide() {
        // GONE, not INVISIBLE, so the bar also gives up its layout space while hidden.
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}
