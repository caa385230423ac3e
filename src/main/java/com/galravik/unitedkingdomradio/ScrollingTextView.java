/*
 * Passes only focus-gained events up to TextView, so losing view focus or window focus never
 * reaches the superclass handlers.
 */
package com.galravik.unitedkingdomradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that always reports being focused, so that its marquee keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // When focused is false the call is dropped, so TextView never runs its focus-lost
        // handling.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is likewise dropped; gaining it still reaches TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
