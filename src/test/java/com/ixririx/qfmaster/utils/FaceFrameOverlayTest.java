/*
 * Checks that the face overlay turns one camera face rectangle into a single white drawLines call
 * on an 800x800 view, and draws nothing once the faces are cleared. A Canvas subclass records each
 * drawLines call instead of rasterising it. This lets the test read the exact points and paint
 * colour that onDraw produced. The same overlay object is used for both draws, so the second draw
 * shows the effect of clearFaces on the state left by the first.
 */
package com.ixririx.qfmaster.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * White corner brackets around the faces the camera reports, mapped from the
 * driver's -1000..1000 space (mirrored, front camera) onto the view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceFrameOverlayTest {

    /**
     * One entry per drawLines call, in call order: the points go in lines and the paint colour at
     * the same index in colors, so the two lists always have equal length.
     */
    static class RecordingCanvas extends Canvas {
        final List<float[]> lines = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        RecordingCanvas() {
            // The bitmap only gives the canvas a size matching the 800x800 layout; nothing is
            // drawn into it because drawLines is overridden.
            super(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawLines(float[] pts, Paint paint) {
            // The array is cloned so a later change to the caller's array cannot alter the points
            // already recorded.
            lines.add(pts.clone());
            colors.add(paint.getColor());
        }
    }

    @Test
    public void bracketsAroundCameraFace() {
        FaceFrameOverlay overlay = new FaceFrameOverlay(RuntimeEnvironment.getApplication());
        overlay.initPaints();
        // The 800x800 size is what the driver's 2000-unit range is scaled onto, 0.4 px per unit: x
        // -500..250 mirrored to -250..500, shifted by 1000 to 750..1500, times 0.4 gives 300..600.
        overlay.layout(0, 0, 800, 800);
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(-500, -250, 250, 500);
        overlay.setFacesWithLabel(new Camera.Face[]{face}, "face");

        RecordingCanvas canvas = new RecordingCanvas();
        overlay.onDraw(canvas);
        assertEquals(1, canvas.lines.size());
        assertEquals(Color.WHITE, (int) canvas.colors.get(0));
        float[] p = canvas.lines.get(0);
        // 32 floats are 16 points, that is 8 line segments of two points each, two segments per
        // corner.
        assertEquals(32, p.length);
        // x mirrored: -500..250 -> -250..500 -> view 300..600; y -250..500 -> view 300..600.
        assertEquals(300f, p[0], 0.5f);
        assertEquals(300f, p[1], 0.5f);
        assertEquals(600f, p[28], 0.5f);
        // p[28..31] is the last segment, ending at the bottom-right corner (600, 600).
        assertEquals(600f, p[31], 0.5f);
        // the top-left vertical tick is a fifth of the side
        assertEquals(360f, p[3], 0.5f);

        overlay.clearFaces();
        RecordingCanvas empty = new RecordingCanvas();
        overlay.onDraw(empty);
        assertEquals(0, empty.lines.size());
        // clearFaces sets the faces field to null rather than to an empty array.
        assertNull(overlay.faces);
    }
}
