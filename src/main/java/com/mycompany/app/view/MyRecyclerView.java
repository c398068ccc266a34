/*
 * Extends RecyclerView to optionally clip its drawing to a rounded rectangle and to paint a shadow
 * drawable over the top edge of its children. The roundList attribute read in the constructor
 * decides whether a clip Path exists. draw clips with that path, and onSizeChanged rebuilds it for
 * each new size. showShadow and hideShadow toggle the shadow. release stops all drawing and
 * invalidation.
 */
package com.mycompany.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.MainApp;

public class MyRecyclerView extends RecyclerView {

    /**
     * RoundList 0: no rounded clipping (default)
     * RoundList 1: background color and rounded clipping
     * RoundList 2: rounded clipping only
     */

    private Drawable mDrawable;
    /**
     * Marks the shadow bounds as stale so dispatchDraw recomputes them from the current width.
     */
    private boolean mDiff;
    /**
     * Suppresses the shadow without discarding the loaded drawable.
     */
    private boolean mNoDraw;
    /**
     * False until the constructor ends and again after release, so invalidate and dispatchDraw do
     * nothing, including when the superclass constructor calls them.
     */
    private boolean mIsInit;

    private Path mPath;
    private boolean mPathDiff;


    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without attributes this stays 0, so no path exists and draw never clips.
        int roundList = 0;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyRoundList);
            roundList = typedArray.getInteger(R.styleable.MyRoundList_roundList, 0);
            typedArray.recycle();
        }
        if (roundList == 1) {
            setBackgroundColor(MainApp.darkMode ? Color.BLACK : MainApp.iconGray);
            mPathDiff = true;
            mPath = new Path();
        } else if (roundList == 2) {
            mPathDiff = true;
            mPath = new Path();
        }
        mIsInit = true;
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!mIsInit) return;
        // Children are drawn first so the shadow lands on top of them.
        super.dispatchDraw(canvas);
        if (!mNoDraw && mDrawable != null) {
            if (mDiff) {
                mDiff = false;
                // For example, a 1080-pixel-wide view with shadowHeight 12 gets bounds
                // 0,0,1080,12.
                mDrawable.setBounds(0, 0, getWidth(), MainApp.shadowHeight);
            }
            mDrawable.draw(canvas);
        }
    }

    // RoundList
    @Override
    public void draw(Canvas canvas) {
        // Null for roundList 0 and after release, so both cases skip clipping.
        if (mPath != null) {
            if (mPathDiff) {
                mPathDiff = false;
                mPath.reset();
                mPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                        MainApp.listRound, MainApp.listRound, Path.Direction.CW);
                mPath.close();
            }
            // Clipping before super.draw keeps the background and the children inside corners of
            // radius MainApp.listRound.
            canvas.clipPath(mPath);
        }
        super.draw(canvas);
    }

    @Override
    public void invalidate() {
        if (!mIsInit) return;
        super.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDiff = mDrawable != null;
        if (mPath != null) {
            // The path is rebuilt here, so the pending rebuild in draw is cancelled.
            mPathDiff = false;
            mPath.reset();
            mPath.addRoundRect(new RectF(0, 0, w, h), MainApp.listRound, MainApp.listRound, Path.Direction.CW);
            mPath.close();
        }
    }

    public void hideShadow() {
        if (mNoDraw) return;
        mNoDraw = true;
        invalidate();
    }

    public void release() {
        mIsInit = false;
        mDrawable = null;
        mPath = null;
    }

    public void showShadow() {
        if (mDrawable == null) {
            // The drawable is loaded on the first show and reused afterwards, including after
            // hideShadow.
            mDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shadow_list_up);
        }
        mDiff = true;
        mNoDraw = false;
        invalidate();
    }
}
