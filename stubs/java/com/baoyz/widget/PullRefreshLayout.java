/*
 * Refresh callbacks reach SwipeRefreshLayout's listener, so the gesture and spinner follow the
 * support library, not PullRefreshLayout's own drawing.
 */
package com.baoyz.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Stand-in for com.baoyz.widget.PullRefreshLayout, which no registry serves: the members the app
 * calls, handed on to the support library's SwipeRefreshLayout.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The library's drawing styles; SwipeRefreshLayout has one spinner, so any style shows it. */
    public void setRefreshStyle(int type) {
    }

    public void setColor(int color) {
        setColorSchemeColors(color);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }
}
