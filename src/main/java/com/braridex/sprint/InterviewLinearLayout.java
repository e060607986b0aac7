/*
 * A LinearLayout that tells a listener the height offered by its parent on each measure pass,
 * before measuring its children.
 */
package com.braridex.sprint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class InterviewLinearLayout extends LinearLayout {
    private ViewHeightListener listener;

    public InterviewLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewHeightListener(ViewHeightListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 計測時の高さをリスナーに通知する
        if (listener != null) {
            // This is the size carried in the parent's spec, not the measured result, and it can
            // be reported repeatedly with the same value.
            int specSize = View.MeasureSpec.getSize(heightMeasureSpec);
            listener.onViewHeightChanged(specSize);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface ViewHeightListener {
        void onViewHeightChanged(int height);
    }
}
