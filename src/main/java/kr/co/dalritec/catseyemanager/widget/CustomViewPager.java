/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false,
 * onInterceptTouchEvent and onTouchEvent both return false, so the pager neither takes gestures
 * from its children nor turns pages. It starts enabled.
 */
package kr.co.dalritec.catseyemanager.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 스와이프 처리를 끌 수 있는 뷰페이저
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled;
    
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }


    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
