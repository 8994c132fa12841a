package d.g.a.f.d.g.tracking;

import android.graphics.Bitmap;
import android.media.FaceDetector;

/**
 * Counts the faces in one camera frame (NV21). The luminance plane is turned into a grey bitmap
 * and handed to the platform face finder, which needs an even width.
 */
public class FaceTrackingProcessor {
    public static final int MAX_FACES = 3;

    public int process(byte[] nv21, int width, int height) {
        int w = width & ~1;
        if (nv21 == null || w <= 0 || height <= 0 || nv21.length < width * height) {
            return 0;
        }
        int[] pixels = new int[w * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < w; x++) {
                int l = nv21[y * width + x] & 0xFF;
                pixels[y * w + x] = 0xFF000000 | (l << 16) | (l << 8) | l;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, height, Bitmap.Config.RGB_565);
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int found = new FaceDetector(w, height, MAX_FACES).findFaces(bitmap, faces);
        bitmap.recycle();
        return found;
    }
}
