package com.drarerex.android.idchecker.util;

import android.graphics.BitmapFactory;

/**
 * Utility class for images.
 */
public class ImageUtils {
	/**
	 * Calculate the sample size for decoding an image whose bounds were read into options with
	 * inJustDecodeBounds.
	 * 
	 * @param options The options holding outWidth and outHeight.
	 * @param reqWidth The width the image is shown at.
	 * @param reqHeight The height the image is shown at.
	 * @return The sample size, a power of two.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		return calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
	}
	
	/**
	 * Calculate the largest power-of-two sample size that keeps the decoded image at least as
	 * large as the requested size in both directions. Example: 4000x3000 for 1000x700 gives 4.
	 * A requested size of 0 or less gives 1.
	 * 
	 * @param width The width of the image.
	 * @param height The height of the image.
	 * @param reqWidth The width the image is shown at.
	 * @param reqHeight The height the image is shown at.
	 * @return The sample size, a power of two.
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
			int halfWidth = width / 2;
			int halfHeight = height / 2;
			while ((halfWidth / inSampleSize) >= reqWidth && (halfHeight / inSampleSize) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
