/*
 * Static helpers that move images between Android Bitmaps and raw forms: JPEG bytes and streams,
 * NV21 camera frames, packed three-byte pixels and cropped regions. Nothing is kept between calls;
 * rgbToBitmap builds its pixels through packRgbPixels, which reads each byte as unsigned via
 * swapNibbles, and toRgbBytes goes the other way.
 */
package com.quanetia.android.biometric.syvazo56;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ImageUtils {

    public static int swapNibbles(byte value) {
        // high nibble * 16 + low nibble, i.e. the byte read as unsigned
        return (value >> 4 & 0xF) * 16 + (value & 0xF);
    }

    public static Bitmap scaleToWidth(Bitmap src, int width){
        // Original dimensions
        int ow = src.getWidth();
        int oh = src.getHeight();

        // Calculate height that preserves aspect ratio based on requested width.
        int height = width * oh / ow;

        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    public static Bitmap decodeRegion(InputStream stream, Rect rect){

        Bitmap out = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded regions come back as RGB_565; on IOException the error is printed and null is
        // returned.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);

            BitmapFactory.Options cropOptions = new BitmapFactory.Options();
            cropOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(stream, null, cropOptions);

            try {
                out = decoder.decodeRegion(rect, options);
            } finally {
                // Freed in finally even when decodeRegion throws.
                decoder.recycle();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return out;
    }

    public static Bitmap decodeBytes(byte[] data){
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap rgbToBitmap(byte[] rgb, int width, int height){

        int[] pixels = packRgbPixels(rgb);

        // Empty input makes packRgbPixels return null, so no bitmap is built.
        if(pixels == null)
            return null;

        // Stride equals width, so the packed array must hold at least width*height ints or
        // createBitmap throws.
        return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
    }

    public static byte[] toJpegBytes(final Bitmap img){

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        img.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        final byte[] jpg = baos.toByteArray();

        return jpg;
    }

    public static Bitmap yuvToBitmap(byte[] data, int width, int height){

        Bitmap img = null;

        // Null data or a non-positive width or height skips conversion and returns null.
        if(data != null && width > 0 && height > 0) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            YuvImage yuvImg = new YuvImage(data, ImageFormat.NV21, width, height, null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // YuvImage only offers JPEG output, so the whole frame goes through a quality-100 JPEG
            // before BitmapFactory decodes it.
            yuvImg.compressToJpeg(new Rect(0, 0, width, height),
                    100, baos);

            final byte[] jpg = baos.toByteArray();

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            img = BitmapFactory.decodeByteArray(jpg, 0, jpg.length, decodeOptions);
        }
        return img;
    }

    public static InputStream toJpegStream(Bitmap img){

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        img.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        return new ByteArrayInputStream(baos.toByteArray());
    }

    public static int[] packRgbPixels(byte[] rgb){

        int len = rgb.length;

        if(len == 0)
            return null;

        boolean oddSize = (len % 3 != 0);

        // A length not divisible by three gets one extra slot: 7 bytes give 3 ints, two full
        // pixels plus a trailing one.
        int[] out = new int[oddSize ? (len / 3) + 1 : (len / 3)];

        if(oddSize){
            // The loop stops one short, so the leftover one or two bytes are never read; that last
            // slot becomes opaque black below.
            for(int i = 0; i<out.length - 1; i++){
                int off = i * 3;

                // The byte at off+2 lands in bits 16-23 and off+0 in bits 0-7, so each triple is
                // read in blue, green, red order within an ARGB int made opaque by 0xFF000000.
                int pixel = swapNibbles(rgb[off + 2]) << 16 | swapNibbles(rgb[off + 1]) << 8 | swapNibbles(rgb[off + 0]);

                out[i] = 0xFF000000 | pixel;
            }

            //Add last pixel
            out[out.length - 1] = 0xff000000;

        }
        else {
            for(int i = 0; i<out.length; i++) {

                int off = i * 3;

                int pixel = swapNibbles(rgb[off + 2]) << 16 | swapNibbles(rgb[off + 1]) << 8 | swapNibbles(rgb[off + 0]);

                out[i] = 0xFF000000 | pixel;

            }
        }

        return out;
    }

    public static byte[] toRgbBytes(Bitmap bitmap) {

        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);

        byte[] rgba = buffer.array();
        byte[] rgb = new byte[rgba.length / 4 * 3];

        // Every four bytes count as one pixel and the first three are kept: a 2x1 ARGB_8888 bitmap
        // gives 8 bytes in and 6 out.
        for(int i=0; i<rgba.length / 4; i++){
            rgb[i * 3 + 0] = rgba[i * 4 + 0];
            rgb[i * 3 + 1] = rgba[i * 4 + 1];
            rgb[i * 3 + 2] = rgba[i * 4 + 2];
        }

        return rgb;
    }
}
