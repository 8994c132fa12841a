// Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImage (firebase-ml-vision): a
// frame given as a Bitmap or as an NV21 buffer with its metadata. The detectors of this stand-in
// read its luminance (getLuminance) or its upright bitmap (getBitmap).
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class FirebaseVisionImage {
    private final Bitmap bitmap;
    private final byte[] nv21;
    private final FirebaseVisionImageMetadata metadata;

    private FirebaseVisionImage(Bitmap bitmap, byte[] nv21, FirebaseVisionImageMetadata metadata) {
        this.bitmap = bitmap;
        this.nv21 = nv21;
        this.metadata = metadata;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap, null, null);
    }

    public static FirebaseVisionImage fromByteBuffer(ByteBuffer buffer, FirebaseVisionImageMetadata metadata) {
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] data = new byte[copy.remaining()];
        copy.get(data);
        return new FirebaseVisionImage(null, data, metadata);
    }

    /** Width, height and one luminance byte per pixel, row by row (before rotation). */
    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : metadata.getWidth();
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : metadata.getHeight();
    }

    public byte[] getLuminance() {
        int w = getWidth();
        int h = getHeight();
        byte[] y = new byte[w * h];
        if (nv21 != null) {
            System.arraycopy(nv21, 0, y, 0, Math.min(y.length, nv21.length));
            return y;
        }
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            y[i] = (byte) ((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
        }
        return y;
    }

    /** The frame as an upright bitmap (NV21 frames decoded and turned by their rotation). */
    public Bitmap getBitmap() {
        if (bitmap != null) {
            return bitmap;
        }
        int w = metadata.getWidth();
        int h = metadata.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 90, out);
        byte[] jpeg = out.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (decoded == null || metadata.getRotation() == 0) {
            return decoded;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90 * metadata.getRotation());
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }
}
