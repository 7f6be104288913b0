/*
 * Seek bar whose track runs bottom to top. The inherited horizontal drawing happens on a canvas
 * rotated by −90°, and this class handles touches itself, mapping the vertical touch position to
 * progress. Down, move and up all go through setProgressFromTouch, which sets progress,
 * repositions the thumb and notifies the listener; down, up and cancel also send start and stop
 * tracking callbacks. D-pad keys are remapped so that up and down act as the inherited right and
 * left. onMeasure captures the height that onDraw uses.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

public class VerticalSeekBar extends AbsSeekBar {
    private int height;
    private int width;
    private Drawable thumb;
    /**
     * Receives progress and tracking callbacks from this class instead of through AbsSeekBar's own
     * listener.
     */
    private VerticalSeekBarListener listener;

    public interface VerticalSeekBarListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean touch);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stops parents such as scroll containers from taking over the gesture while the thumb is
     * dragged.
     */
    private void requestDisallowIntercept() {
        if (this.getParent() != null) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Sets the thumb's bounds so its centre sits at pos (0 to 1) along the track, in the canvas's
     * unrotated axes. Passing Integer.MIN_VALUE for y keeps the current cross-axis bounds;
     * otherwise the thumb spans from y to y plus its intrinsic height.
     */
    private void positionThumb(final int top, final Drawable d, final float pos, int y) {
        final int bottom = ((top + this.getPaddingTop())
                - this.getPaddingBottom());

        // The intrinsic width is the length along the track and the intrinsic height the thickness
        // across it.
        final int thumbLength = d.getIntrinsicWidth();
        final int thumbThickness = d.getIntrinsicHeight();
        // E.g. pos 0.5, bottom 200, thumbLength 20, thumb offset 5: 0.5 × (200 − 20 + 10) = 95.
        final int thumbCenter = (int) (pos * (bottom - thumbLength + this.getThumbOffset() * 2));
        int yBottom;
        if (y == Integer.MIN_VALUE) {
            final Rect r = d.getBounds();
            y = r.top;
            yBottom = r.bottom;
        } else {
            yBottom = y + thumbThickness;
        }

        // Centred on thumbCenter, so 95 with length 20 gives left 85 and right 105.
        d.setBounds(thumbCenter - (thumbLength / 2), y, thumbCenter + (thumbLength / 2), yBottom);
    }

    private void setProgressFromTouch(final MotionEvent event) {
        final int top = this.getHeight();
        // If the view is no taller than its padding, trackHeight is zero or negative and the division below
        // gives an infinite or inverted ratio.
        int trackHeight = (top - this.getPaddingBottom() - this.getPaddingTop());
        int y = (int) event.getY();

        float progress = 0;
        // A touch below the bottom padding maps to 0 and one above the top padding to 1. In
        // between, the mapping is linear and inverted, so the top of the track is full progress.
        if (y <= top - this.getPaddingBottom()) {
            if (y >= this.getPaddingTop()) {
                // E.g. height 200 with 10 px padding at top and bottom gives track 180; y = 100
                // gives (200 − 10 − 100) / 180 = 0.5.
                progress = (float) (top - this.getPaddingBottom() - y) / trackHeight;
            } else {
                progress = 1;
            }
        } else {
            progress = 0;
        }

        // y is reused for the integer progress: ratio 0.5 with max 100 gives 50, and the cast
        // truncates toward zero.
        y = (int) (progress * this.getMax());
        this.setProgress(y);
        // Runs after setProgress, so the listener's getProgress() already returns the new value.
        setThumbPosition(progress, true);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean valid = false;

        // Only key-down events are handled, and each one is rebuilt as a new down event dispatched
        // to this view so the inherited key handling runs. Other actions return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            KeyEvent newEvent = null;

            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up becomes right, which the horizontal base class treats as an increase.
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
                    break;
                default:
                    // Other keys are re-created from the action and key code only.
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, event.getKeyCode());
                    break;
            }
            valid = newEvent.dispatch(this);
        }

        return valid;
    }

    @Override
    protected void onDraw(final Canvas c) {
        // Rotating by −90° and then shifting by −height makes the base class's left-to-right track
        // draw bottom to top inside the view.
        c.rotate(-90);
        c.translate(-this.height, 0);

        super.onDraw(c);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Takes the spec sizes directly, whatever the mode; height is kept for the translation in
        // onDraw.
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        this.setMeasuredDimension(width, height);
    }

    void setThumbPosition(final float pos, final boolean touch) {
        if (thumb != null) {
            // Integer.MIN_VALUE keeps the thumb's current cross-axis bounds, so only its position
            // along the track changes.
            positionThumb(getHeight(), thumb, pos, Integer.MIN_VALUE);
            invalidate();
        }
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), touch);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Passes h and w to the base class in swapped order, so it lays the track out along the
        // view's height to match the rotated drawing.
        super.onSizeChanged(h, w, oldw, oldh);
    }

    void notifyStartTrackingTouch() {
        if (listener != null) {
            listener.onStartTrackingTouch(this);
        }

    }

    void notifyStopTrackingTouch() {
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A disabled bar consumes no touches, so they pass to the views behind or around it.
        if (!this.isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.setPressed(true);
                notifyStartTrackingTouch();
                this.setProgressFromTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                this.setProgressFromTouch(event);
                this.requestDisallowIntercept();
                break;

            case MotionEvent.ACTION_UP:
                // The final position is applied before stop-tracking, so the listener sees the
                // release point.
                this.setProgressFromTouch(event);
                notifyStopTrackingTouch();
                this.setPressed(false);
                break;

            // Cancel leaves progress where the last move put it.
            case MotionEvent.ACTION_CANCEL:
                notifyStopTrackingTouch();
                this.setPressed(false);
                break;
        }

        // Every event is consumed while the bar is enabled, so the view keeps receiving the rest
        // of the gesture.
        return true;
    }

    public void setOnSeekBarChangeListener(VerticalSeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Keeps its own reference because setThumbPosition repositions the thumb here.
        this.thumb = thumb;
        super.setThumb(thumb);
    }
}
