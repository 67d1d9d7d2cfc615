/*
 * Stand-in for com.google.zxing.client.android.DecodeFormatManager from zxing's Android app, which
 * no package registry serves. Holds only the format sets that task/DetectBarcodeTask reads.
 */
package com.google.zxing.client.android;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Barcode format families handed to the reader as POSSIBLE_FORMATS.
 */
public final class DecodeFormatManager {

    public static final Collection<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);

    public static final Collection<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14,
            BarcodeFormat.RSS_EXPANDED,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128,
            BarcodeFormat.ITF,
            BarcodeFormat.CODABAR);

    private DecodeFormatManager() {
    }
}
