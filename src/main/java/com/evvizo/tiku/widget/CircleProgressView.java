/*
 * Draws a translucent full ring, then a white arc from the top sized by the parsed percentage,
 * then the percentage text centred inside.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise to the given percentage, with the percentage written in its middle.
 */
public class CircleProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private String text = "0%";

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the percentage as text, e.g. "24.67"; text that is no number leaves the ring empty.
     */
    public void setProgress(String percent) {
        // The text keeps exactly what was passed, so input that is not a number still appears with
        // a % after it.
        text = percent + "%";
        try {
            progress = Float.parseFloat(percent);
        } catch (NumberFormatException e) {
            progress = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke scales with the view. A 120×120 view gets stroke 10 and an oval from (10,10)
        // to (110,110), inset so the stroke stays inside.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x66FFFFFF);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        // The arc starts at the top (-90°) and sweeps clockwise, so "24.67" sweeps 360*24.67/100 ≈
        // 88.8°.
        canvas.drawArc(oval, -90, 360 * progress / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getHeight() / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so this baseline centres the text's height on the view's middle.
        canvas.drawText(text, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
