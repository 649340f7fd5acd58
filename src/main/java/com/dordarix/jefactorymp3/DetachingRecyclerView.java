/*
 * A RecyclerView that releases its adapter each time it is detached from a window, so a view
 * leaving the screen stops holding the adapter.
 */
package com.dordarix.jefactorymp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The parent detaches first; swapping in null with true then removes and recycles the
        // current item views.
        super.onDetachedFromWindow();

        // set adapter to null
        swapAdapter(null, true);
    }
}
