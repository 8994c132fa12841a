package com.quanetia.android.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import magic.hu.imageutil.YUVUtils;

/**
 * The camera frame rotation every face screen uses and the mean luminance the
 * "horus" torch control reads.
 */
public class ImageConverterTest {

    /** 4x2 NV21 frame: Y = 0..7 row by row, one VU row of two pairs. */
    static byte[] small() {
        return new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21};
    }

    @Test
    public void rotate270AndMirrorGivesPortrait() {
        byte[] out = new byte[12];
        ImageConverter.rotateNV21(small(), out, 4, 2, 270, true);
        // 270 clockwise: portrait 2x4 with rows (3,7) (2,6) (1,5) (0,4); mirror swaps columns.
        byte[] expected = {7, 3, 6, 2, 5, 1, 4, 0, 20, 21, 10, 11};
        for (int i = 0; i < expected.length; i++) assertEquals("byte " + i, expected[i], out[i]);
    }

    @Test
    public void rotate90IsUndoneBy270() {
        byte[] turned = new byte[12];
        byte[] back = new byte[12];
        ImageConverter.rotateNV21(small(), turned, 4, 2, 90, false);
        // 90 clockwise: rows (4,0) (5,1) (6,2) (7,3).
        assertEquals(4, turned[0]);
        assertEquals(0, turned[1]);
        assertEquals(3, turned[7]);
        ImageConverter.rotateNV21(turned, back, 2, 4, 270, false);
        for (int i = 0; i < 12; i++) assertEquals(small()[i], back[i]);
    }

    @Test
    public void luminanceIsTheMeanOfTheYPlane() {
        byte[] dark = new byte[1280 * 720 * 3 / 2];
        java.util.Arrays.fill(dark, 0, 1280 * 720, (byte) 50);
        java.util.Arrays.fill(dark, 1280 * 720, dark.length, (byte) 200);
        assertEquals(50, YUVUtils.getYUV420SPLuminance(dark, 1280, 720));
        byte[] bright = new byte[1280 * 720 * 3 / 2];
        java.util.Arrays.fill(bright, (byte) 200);
        assertEquals(200, YUVUtils.getYUV420SPLuminance(bright, 1280, 720));
    }
}
