/*
 * A RecyclerView that, after normal detach handling, swaps its adapter for null and removes and
 * recycles its existing item views; the three constructors just forward to RecyclerView's matching
 * constructors.
 */
package com.quavalin.blckpnklyric;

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
        super.onDetachedFromWindow();
        // drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
