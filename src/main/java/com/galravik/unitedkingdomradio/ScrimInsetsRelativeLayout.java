/*
 * Relative layout that paints a scrim drawable over the areas covered by system-window insets,
 * using the attributes declared for ScrimInsetsFrameLayout. fitSystemWindows records the insets
 * and turns drawing on if a drawable exists. The draw override then covers the top, bottom, left
 * and right edges above the children.
 */
package com.galravik.unitedkingdomradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Read from attribute index 0; if it is null, fitSystemWindows keeps drawing off and draw
     * paints nothing extra.
     */
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Drawing stays disabled, and the framework may skip draw(), until fitSystemWindows
        // reports insets.
        setWillNotDraw(true);
    }

    /**
     * The scrim is painted after super.draw, above the children, on a canvas shifted by the scroll
     * offset so that scrolled content does not move the bands. The side bands fill only the height
     * between the top and bottom bands. Example: at 1080 by 1920 with top 63, bottom 0 and right
     * 126, the top band is (0,0,1080,63), the bottom band is empty, and the right band is
     * (954,63,1080,1920).
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets, and returning true without calling super consumes
        // them, so no padding is applied.
        this.insets = new Rect(insets);
        this.setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // This ties the drawable's redraw requests to this view while it is attached;
            // detaching undoes the link.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface OnInsetsCallback {
    }
}
