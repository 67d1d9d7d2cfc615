package com.drarerex.android.idchecker.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import com.drarerex.android.idchecker.util.ImageUtils;

/**
 * Dialog that shows an image file as large as the screen allows, in a TouchImageView so it can be
 * zoomed and dragged. Back closes it. Callers make the window background
 * transparent.
 */
public class PhotoZoomDialog extends Dialog {

    private TouchImageView mImageZoom;
    private Bitmap mBitmap;

    public PhotoZoomDialog(Context context) {
        super(context);
        init();
    }

    // ********************************************************************************
    // Public methods

    /**
     * Decodes the file at about screen size. A file that cannot be decoded leaves the image empty.
     */
    public void setBitmapPath(String bitmapPath) {
        releaseBitmap();

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapPath, bfOptions);
        bfOptions.inSampleSize = ImageUtils.calculateInSampleSize(bfOptions, metrics.widthPixels, metrics.heightPixels);
        bfOptions.inJustDecodeBounds = false;
        mBitmap = BitmapFactory.decodeFile(bitmapPath, bfOptions);

        mImageZoom.setImageBitmap(mBitmap);
    }

    /**
     * Frees the image; the callers dismiss the dialog afterwards.
     */
    public void destroy() {
        releaseBitmap();
    }

    // ********************************************************************************
    // Private methods

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mImageZoom = new TouchImageView(getContext());
        setContentView(mImageZoom, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void releaseBitmap() {
        // The view lets go of the bitmap before it is recycled, so a recycled bitmap is never drawn.
        mImageZoom.setImageDrawable(null);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
