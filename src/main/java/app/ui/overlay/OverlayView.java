/*
 * Draws a set of Layer objects over a view. The layer set and frame size are guarded by one shared
 * lock object, so other threads can change them while onDraw runs on the UI thread. clearLayers
 * and setFrameSize update state under the lock and then call postInvalidate, which schedules a
 * redraw and may be called from any thread.
 */
package app.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class OverlayView extends View {

    public Object lock = new Object();
    public int frameHeight = 0, frameWidth = 0;
    public Set<Layer> layers = new HashSet<>();

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class Layer {
        public abstract void draw(Canvas canvas);
    }

    public void clearLayers() {
        synchronized (lock) {
            layers.clear();
        }
        postInvalidate();
    }

    public void setFrameSize(final int frameWidth, final int frameHeight, final int radius) {
        synchronized (lock) {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
        }
        postInvalidate();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (frameWidth != 0 && frameHeight != 0) {
                final int Xpos = canvas.getWidth();
                final int Ypos = canvas.getHeight();
            }

            // Layers are drawn while the lock is held, and a HashSet keeps no insertion order, so
            // drawing order does not follow the order in which layers were added.
            for (final Layer layer : layers)
                layer.draw(canvas);
        }
    }
}
