package com.dalredex.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that shows the touch events passing to its children (e.g. a list) to a
 * GestureDetector, and takes the gesture away from them when the detector consumes an event, such
 * as a horizontal fling.
 */
public class InterceptingFrameLayout extends FrameLayout {
    private GestureDetector gestureDetector;

    public InterceptingFrameLayout(Context context) {
        super(context);
    }

    public InterceptingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }
}
