/*
 * Paints a gray strip the size of this view with a coloured band marking which horizontal span of
 * a wider control is visible. setVisibleArea maps that span into this view's pixels and stores the
 * sizes that onDraw paints.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import kr.co.dalritec.catseyemanager.R;

public class CameraVisibleAreaView extends View {
    Paint backgroundPaint;
    Paint areaPaint;
    int areaLeft;
    int areaRight;
    int viewWidth;
    int viewHeight;

    public CameraVisibleAreaView(Context context) {
        super(context);
        initPaints();
    }

    public CameraVisibleAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CameraVisibleAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.GRAY);
        areaPaint = new Paint();
        areaPaint.setColor(getResources().getColor(R.color.bg_grid_tab));
    }

    public boolean setVisibleArea(int leftPos, int width, int controlWidth)    {
        viewWidth = getWidth();
        viewHeight = getHeight();
        // A zero controlWidth returns false and keeps the previous band.
        if ( controlWidth == 0)
            return false;
        // Scale the area from control coordinates to this view's width
        float scale = (float)viewWidth / controlWidth;
        // Example: a view 300 wide, control 1200, leftPos 300 and width 400 give scale 0.25 and a
        // band from 75 to 175.
        areaLeft = (int)(leftPos * scale);
        areaRight = (int)((leftPos + width) * scale);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The sizes come from the last setVisibleArea call, so nothing visible is drawn before the
        // first call.
        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);
        canvas.drawRect(areaLeft, 0, areaRight, viewHeight, areaPaint);
        super.onDraw(canvas);
    }
}
