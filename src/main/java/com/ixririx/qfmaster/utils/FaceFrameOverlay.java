/*
 * Draws corner-bracket frames around faces reported by the legacy Camera face detector, on a
 * transparent view. Callers pass faces through setFace or setFacesWithLabel and remove them with
 * clearFaces. Each of these calls postInvalidate, so onDraw runs on the UI thread. initPaints must
 * be called before any faces are drawn, because onDraw strokes with strokePaint. Orientation
 * setters only change the mapping used on the next draw.
 */
package com.ixririx.qfmaster.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

public class FaceFrameOverlay extends View {

    public Paint strokePaint;
    public int orientation;
    /**
     * Face rectangles are in camera-driver coordinates, from -1000 to 1000 on each axis.
     */
    public Camera.Face[] faces;
    public Paint textPaint;
    public int displayOrientation;

    public FaceFrameOverlay(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (faces == null || faces.length == 0) {
            // Colour 0 is fully transparent, so the view shows nothing when there are no faces.
            canvas.drawColor(0);
            return;
        }

        Matrix mMatrix = new Matrix();

        // Camera driver coordinates range from (-1000, -1000) to
        // (1000, 1000). UI coordinates range from (0, 0) to (width,
        // height).
        int displayOrientation = this.displayOrientation;
        int width = this.getWidth();
        int height = this.getHeight();
        // The transform mirrors x, rotates by the display orientation, scales the 2000-unit range
        // to the view and moves the origin to the centre. With width 1000 and rotation 0, x =
        // -1000 becomes 1000, then 500, then 1000, which is the right edge.
        mMatrix.setScale(-1, 1);
        mMatrix.postRotate(displayOrientation);
        mMatrix.postScale(width / 2000f, height / 2000f);
        mMatrix.postTranslate(width / 2f, height / 2f);
        canvas.save();
        // The matrix rotation and the opposite canvas rotation both pivot at (0,0); save and
        // restore keep the canvas rotation inside this loop.
        mMatrix.postRotate(orientation);
        canvas.rotate(-orientation);
        RectF rect = new RectF();
        for (Camera.Face face : faces) {
            // A single RectF is reused for each face and mapped into view pixels in place.
            rect.set(face.rect);
            mMatrix.mapRect(rect);

            // Eight segments of two x,y points each (32 floats). Ticks are one fifth of a side.
            float[] pts = new float[]{
                    rect.left, rect.top,
                    rect.left, rect.top + (rect.bottom - rect.top) / 5,

                    rect.left, rect.top,
                    rect.left + (rect.right - rect.left) / 5, rect.top,

                    rect.right - (rect.right - rect.left) / 5, rect.top,
                    rect.right, rect.top,

                    rect.right, rect.top,
                    rect.right, rect.top + (rect.bottom - rect.top) / 5,

                    rect.left, rect.bottom,
                    rect.left, rect.bottom - (rect.bottom - rect.top) / 5,

                    rect.left, rect.bottom,
                    rect.left + (rect.right - rect.left) / 5, rect.bottom,

                    rect.right - (rect.right - rect.left) / 5, rect.bottom,
                    rect.right, rect.bottom,

                    rect.right, rect.bottom - (rect.bottom - rect.top) / 5,
                    rect.right, rect.bottom,

            };
            canvas.drawLines(pts, strokePaint);
        }
        canvas.restore();
    }

    public void setRect(Rect r) {
        // Only requests a redraw; the argument is not stored.
        this.postInvalidate();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public FaceFrameOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearFaces() {
        faces = null;
        postInvalidate();
    }

    public void setFacesWithLabel(Camera.Face[] faces, String faceView) {
        this.faces = faces;
        postInvalidate();
    }

    /**
     * The stroke is 5 px, white and outline-only, so drawLines produces the bracket segments.
     */
    public void initPaints() {
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(5.0f);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(false);
        textPaint.setTextSize(35);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setShadowLayer(5f, 5f, 5f, Color.BLACK);
    }

    /**
     * The new value takes effect in the redraw that postInvalidate schedules.
     */
    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        this.postInvalidate();
    }

    public void setFace(Camera.Face[] faces) {
        this.faces = faces;
        this.postInvalidate();
    }
}
