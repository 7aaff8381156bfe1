/*
 * Converts a zxing BitMatrix into an ARGB_8888 Bitmap of the same size, with set cells in opaque
 * 0xFF5A7392 and clear cells fully transparent.
 */
package galtazo.com.egged;

import android.graphics.Bitmap;

import com.google.zxing.common.BitMatrix;

public class BarCodeHelper {

    public static Bitmap createBitmap(BitMatrix bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Rows are stored one after another, so cell (2, 1) in a width-5 matrix lands at index
            // 7.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bm.get(x, y) ?
                        0xFF5A7392 : 0x00000000;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
