package com.quanetia.android.graphics;

/**
 * NV21 frame helpers for the camera paths.
 */
public final class ImageConverter {

    private ImageConverter() {
    }

    /**
     * Rotates an NV21 frame clockwise by 0, 90, 180 or 270 degrees into dst (which must hold the
     * same width*height*3/2 bytes), then flips it horizontally when mirror is set. For 90 and 270
     * the result is height wide and width tall. The Y plane moves per pixel and the interleaved
     * VU plane per 2x2 block, keeping the V-then-U order.
     */
    public static void rotateNV21(byte[] src, byte[] dst, int width, int height, int rotation, boolean mirror) {
        int rot = ((rotation % 360) + 360) % 360;
        if (rot % 90 != 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90: " + rotation);
        }
        boolean swap = rot == 90 || rot == 270;
        int outWidth = swap ? height : width;
        int[] point = new int[2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                map(x, y, width, height, rot, point);
                int ox = mirror ? outWidth - 1 - point[0] : point[0];
                dst[point[1] * outWidth + ox] = src[y * width + x];
            }
        }
        int frameSize = width * height;
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int outChromaWidth = outWidth / 2;
        for (int cy = 0; cy < chromaHeight; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                map(cx, cy, chromaWidth, chromaHeight, rot, point);
                int ox = mirror ? outChromaWidth - 1 - point[0] : point[0];
                int from = frameSize + (cy * chromaWidth + cx) * 2;
                int to = frameSize + (point[1] * outChromaWidth + ox) * 2;
                dst[to] = src[from];
                dst[to + 1] = src[from + 1];
            }
        }
    }

    /** Where pixel (x, y) of a width x height plane lands after a clockwise rotation. */
    private static void map(int x, int y, int width, int height, int rot, int[] out) {
        switch (rot) {
            case 90:
                out[0] = height - 1 - y;
                out[1] = x;
                break;
            case 180:
                out[0] = width - 1 - x;
                out[1] = height - 1 - y;
                break;
            case 270:
                out[0] = y;
                out[1] = width - 1 - x;
                break;
            default:
                out[0] = x;
                out[1] = y;
                break;
        }
    }
}
