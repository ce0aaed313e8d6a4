/*
 * Custom view that draws finger strokes: touch events extend the current Path, and each mode or
 * color change files that Path with its Paint in an insertion-ordered map. onDraw replays the
 * stored pairs in order and then draws the live path, so later strokes paint over earlier ones.
 * Callers switch paint through colorChange, which saves the current path before replacing it.
 */
package com.sollarel.kidsslateprime.slate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;

public class SlateView extends View {

    private Path mPath;
    private Paint mPaint;
    private Context mContext;
    private final float strokeWidth = 20f;
    private final float eraserStrokeWidth = 40f;
    /**
     * Keyed by the Path object, and setPaint makes a new Path each time, so every colorChange adds
     * a new entry, even for an empty path.
     */
    private LinkedHashMap<Path, Paint> storedPaths = new LinkedHashMap<>();

    public SlateView(Context c, AttributeSet attrs) {
        super(c, attrs);
        mContext = c;
        setPaint(false);
    }

    private void setPaint(boolean eraser) {
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        if (eraser) {
            mPaint.setStrokeWidth(eraserStrokeWidth);
            // The eraser does not clear pixels; it draws a wider stroke in a fixed color.
            mPaint.setColor(Color.parseColor("#1B1B1B"));
        } else {
            mPaint.setStrokeWidth(strokeWidth);
            mPaint.setColor(Color.parseColor(Utility.getPreference(mContext, Utility.SELECTED_COLOR)));
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for(Path p : storedPaths.keySet()){
            canvas.drawPath(p, storedPaths.get(p));
        }
        canvas.drawPath(mPath, mPaint);
    }

    public void clearDraw() {
        // mPaint is kept, so strokes after a clear use the same color or eraser paint as before.
        mPath = new Path();
        storedPaths.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN starts a new contour in the same Path without redrawing, and returning true
                // is needed to receive the MOVE events that follow.
                mPath.moveTo(eventX, eventY);
                return true;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(eventX, eventY);
                break;
            // UP and other actions return false, and the stroke stays in mPath until the next
            // colorChange or clear.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public void colorChange(boolean eraser) {
        savePathAndPaint();
        setPaint(eraser);
    }

    private void savePathAndPaint(){
        storedPaths.put(mPath, mPaint);
    }
}
