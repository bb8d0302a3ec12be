/*
 * The loading spinner of the splash and play screens: a circular rim with a bar arc on it that
 * moves round by the spin speed each frame while it spins.
 */
package com.miredex.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.miredex.R;

public class ProgressWheelView extends View {

    // Length of the bar arc in degrees
    private static final int BAR_LENGTH = 60;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int spinSpeed = 2;
    private int progress = 0;
    private boolean spinning = false;

    public ProgressWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(getResources().getColor(R.color.progress_back_color));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(getResources().getColor(R.color.progress_front_color));
    }

    /**
     * Sets how many degrees the bar moves each frame.
     */
    public void setSpinSpeed(int spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
    }

    public boolean isSpinning() {
        return spinning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, progress - 90, BAR_LENGTH, false, barPaint);
        if (spinning) {
            progress = (progress + spinSpeed) % 360;
            invalidate();
        }
    }
}
