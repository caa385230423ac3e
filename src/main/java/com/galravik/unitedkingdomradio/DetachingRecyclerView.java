/*
 * A RecyclerView that lets go of its adapter whenever it is detached from its window. On detach it
 * swaps in a null adapter with removal and recycling of the current item views, so it no longer
 * holds the adapter or those views.
 */
package com.galravik.unitedkingdomradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    // **********************************************************************************************
    // Constructors
    // **********************************************************************************************

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // **********************************************************************************************
    // RecyclerView overrides
    // **********************************************************************************************

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // This runs after the superclass detach work, so a view that is attached again shows no
        // items until an adapter is set again.
        swapAdapter(null, true);
    }
}
