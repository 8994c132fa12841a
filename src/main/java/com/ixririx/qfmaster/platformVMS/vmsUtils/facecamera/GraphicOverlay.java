/*
 * Draws a guide rectangle over the camera preview, white with no faces and green once setFaceCount
 * reports one or more.
 */
package com.ixririx.qfmaster.platformVMS.vmsUtils.facecamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the face camera preview: a frame that turns green while a face is tracked.
 */
public class GraphicOverlay extends View {
    private final Paint paint = new Paint();
    private int faceCount;

    public GraphicOverlay(Context context) {
        this(context, null);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    public void setFaceCount(int faces) {
        faceCount = faces;
        // postInvalidate lets tracker code off the UI thread request the redraw.
        postInvalidate();
    }

    public int getFaceCount() {
        return faceCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(faceCount > 0 ? Color.GREEN : Color.WHITE);
        // A 1000x2000 view gets the rectangle from (150, 400) to (850, 1400).
        float inset = getWidth() * 0.15f;
        canvas.drawRect(inset, getHeight() * 0.2f, getWidth() - inset, getHeight() * 0.7f, paint);
    }
}
