/*
 * Draggable vertical scroll thumb for a list that it reaches only through ScrollListener. The list
 * side calls updateCount when its items or scroll position change; updateCount sizes the thumb
 * from extent over range and places it from the offset. A drag moves the thumb and turns its top
 * into an item index for scrollToPosition. handleTouchEnd ends the drag and reports onScrollEnd,
 * and after release nothing is drawn or touchable.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.mycompany.app.main.MainApp;

public class MyScrollBar extends View {

    public interface ScrollListener {
        int getScrollOffset();
        int getScrollExtent();
        int getScrollRange();
        void scrollToPosition(int position);
        void onScrollEnd();
    }

    private ScrollListener mListener;
    private Paint mPaint;
    private RectF mRect;
    private int mTotalCount;
    /**
     * True only when updateCount found more content than fits. While false, nothing is drawn and
     * touches are ignored.
     */
    private boolean mShowThumb;
    private boolean mDragging;
    private float mThumbTop;
    private float mThumbHeight;
    /**
     * The finger's distance below the thumb top at press time, kept so the thumb does not jump to
     * put its top under the finger.
     */
    private float mTouchOffset;

    public MyScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowThumb || mPaint == null) return;
        int w = getWidth();
        // Thin thumb on the right edge of a possibly wider touch area.
        float tw = MainApp.dp16Size > 0 ? Math.min(w, MainApp.dp16Size / 2f) : w;
        mRect.set(w - tw, mThumbTop, w, mThumbTop + mThumbHeight);
        mPaint.setColor(MainApp.darkMode ? MainApp.darkText : MainApp.textGray);
        // A corner radius of half the width gives the thumb round ends.
        canvas.drawRoundRect(mRect, tw / 2f, tw / 2f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mShowThumb || mListener == null) return false;
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Some slack around the thumb so it is easy to grab.
                float slack = MainApp.dp16Size;
                // A press more than dp16Size above or below the thumb is refused, so the touch
                // goes to other views.
                if (y < mThumbTop - slack || y > mThumbTop + mThumbHeight + slack) {
                    return false;
                }
                mDragging = true;
                // The offset is clamped into the thumb, so a press in the slack area acts as if it
                // landed on the thumb's nearest edge.
                mTouchOffset = Math.max(0f, Math.min(y - mThumbTop, mThumbHeight));
                ViewParent parent = getParent();
                // This keeps a scrolling parent from taking over the drag.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) return false;
                float space = getHeight() - mThumbHeight;
                // The thumb top is clamped to the range 0 to space, so the thumb never leaves the
                // track.
                mThumbTop = Math.max(0f, Math.min(y - mTouchOffset, space));
                // The top is mapped linearly onto the item indices. For example, with height 1000,
                // thumb 100 and 101 items, space is 900 and a top of 450 gives round(0.5 * 100) =
                // 50.
                int position = space > 0 ? Math.round(mThumbTop / space * (mTotalCount - 1)) : 0;
                mListener.scrollToPosition(position);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) return false;
                handleTouchEnd();
                return true;
            default:
                // Other actions, such as a second finger, are consumed only while a drag is in
                // progress.
                return mDragging;
        }
    }

    // Called on any UP/CANCEL in the window; always reports onScrollEnd.
    public void handleTouchEnd() {
        mDragging = false;
        if (mListener != null) {
            mListener.onScrollEnd();
        }
        invalidate();
    }

    public void release() {
        mListener = null;
        mPaint = null;
        mRect = null;
        mShowThumb = false;
        mDragging = false;
    }

    public void setListener(ScrollListener listener) {
        mListener = listener;
    }

    public void updateCount(int visibleCount, int totalCount) {
        mTotalCount = totalCount;
        // With no listener, range and extent are both 0, so the thumb stays hidden.
        int range = mListener != null ? mListener.getScrollRange() : 0;
        int extent = mListener != null ? mListener.getScrollExtent() : 0;
        int height = getHeight();
        // A height of 0 before layout also hides the thumb, so updateCount has to run again once
        // the view is measured.
        if (totalCount <= visibleCount || range <= extent || height <= 0) {
            mShowThumb = false;
            mDragging = false;
            invalidate();
            return;
        }
        mShowThumb = true;
        // The minimum thumb height is twice dp16Size, capped at the view height so the thumb never
        // exceeds the track.
        float minHeight = Math.min(height, MainApp.dp16Size * 2f);
        // The thumb is proportional to the visible share; for example, height 1000, extent 2000
        // and range 10000 give 200.
        mThumbHeight = Math.max(minHeight, (float) height * extent / range);
        // While dragging the thumb follows the finger, not the list.
        if (!mDragging) {
            int offset = mListener.getScrollOffset();
            // The earlier check guarantees range > extent, so the division is never by zero. For
            // example, offset 4000 of 8000 gives ratio 0.5, which puts a 200-high thumb's top at
            // 400.
            float ratio = Math.max(0f, Math.min(1f, (float) offset / (range - extent)));
            mThumbTop = (height - mThumbHeight) * ratio;
        }
        invalidate();
    }
}
