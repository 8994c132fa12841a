package app.ui.overlay;

/**
 * Frame size and corner radius, fixed once constructed.
 */
public class FrameSpec {
    public final int width, height, radius;

    public FrameSpec(int w, int h, int r, int reserved) {
        this.width = w;
        this.height = h;
        this.radius = r;
    }
}
