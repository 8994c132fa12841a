package app.ui.overlay;

/**
 * Frame size and rotation, fixed once constructed.
 */
public class FrameSpec {
    public final int width, height, rotation;

    public FrameSpec(int w, int h, int r, int reserved) {
        this.width = w;
        this.height = h;
        this.rotation = r;
    }
}
