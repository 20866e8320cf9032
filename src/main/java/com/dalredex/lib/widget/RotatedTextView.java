package com.dalredex.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is drawn rotated by an angle about a pivot given as fractions of the view's
 * width and height (0.5, 0.5 is the centre). Only the drawing turns; the layout size does not.
 */
public class RotatedTextView extends TextView {
    private float angleInDegrees;
    private float pivotPercentX;
    private float pivotPercentY;

    public RotatedTextView(Context context) {
        super(context);
    }

    public RotatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAngleInDegrees(float angleInDegrees) {
        this.angleInDegrees = angleInDegrees;
        invalidate();
    }

    public void setPivotPercentX(float pivotPercentX) {
        this.pivotPercentX = pivotPercentX;
        invalidate();
    }

    public void setPivotPercentY(float pivotPercentY) {
        this.pivotPercentY = pivotPercentY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(angleInDegrees, getWidth() * pivotPercentX, getHeight() * pivotPercentY);
        super.onDraw(canvas);
        canvas.restore();
    }
}
