/*
 * Only adds a context constructor, so the layout is LinearLayoutManager's default: vertical and
 * not reversed.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager for the chat list.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
