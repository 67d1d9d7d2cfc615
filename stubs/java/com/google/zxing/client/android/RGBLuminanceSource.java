/*
 * Stand-in for com.google.zxing.client.android.RGBLuminanceSource from zxing's Android app, which
 * no package registry serves. Written from this app's callers (task/DetectBarcodeTask,
 * task/DetectBarcodeFromPreviewTask); the work is handed on to zxing core.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance of an Android Bitmap. The pixels are copied at construction, so the bitmap may be
 * recycled right after. Rows and the matrix come from core's RGBLuminanceSource, which is final
 * and is therefore wrapped rather than extended.
 */
public class RGBLuminanceSource extends LuminanceSource {

    private final com.google.zxing.RGBLuminanceSource mSource;

    public RGBLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        mSource = new com.google.zxing.RGBLuminanceSource(width, height, pixels);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return mSource.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return mSource.getMatrix();
    }
}
