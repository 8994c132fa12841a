/*
 * Holds a face's id, -1 until set, and its bounding rectangle.
 */
package app.syvazo;

import android.graphics.Rect;

public class FaceDetection {
    public long id = -1;
    public Rect bounds;

}
