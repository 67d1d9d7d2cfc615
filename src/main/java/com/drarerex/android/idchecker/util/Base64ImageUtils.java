package com.drarerex.android.idchecker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class for Base64 image manipulation.
 */
public class Base64ImageUtils {

	/**
	 * Encode the given {@link Bitmap} to a Base64 string and return it.
	 * 
	 * @param bitmap The {@link Bitmap} to encode.
	 * @return The encoded bitmap.
	 */
	public static String encode(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so transparency is lost; DEFAULT inserts line breaks, which
		// decode below accepts.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		
		return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
	}
	
	/**
	 * Decode the given Base64 encoded string to a {@link Bitmap}.
	 * 
	 * @param base64String The Bas64 encoded string.
	 * @return A {@link Bitmap} from the Base64 encoded String.
	 */
	public static Bitmap decode(String base64String) {
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false;
		bfOptions.inInputShareable = true;
		// RGB_565 uses two bytes per pixel and drops alpha.
		bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bfOptions.inPurgeable = true;
		
		byte[] byteArray = Base64.decode(base64String, Base64.DEFAULT);
		// Returns null if the bytes are not a decodable image; malformed Base64 makes
		// Base64.decode throw IllegalArgumentException.
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bfOptions);
	}
	
	/**
	 * Decode the given Base64 encoded string to a file.
	 * 
	 * @param base64String The Base64 encoded string.
	 * @param imageFile The image file.
	 * @throws IOException If the file can't be created or written.
	 * @throws FileNotFoundException If the file can't be opened for writing.
	 */
	public static void decodeAndSave(String base64String, File imageFile) throws FileNotFoundException, IOException {
		// If the file doesn't exists just create it.
		if (!imageFile.exists()) {
			imageFile.createNewFile();
		}
		
		byte[] byteArray = Base64.decode(base64String, Base64.DEFAULT);
		// Truncates and overwrites any existing content; the parent directory must already exist.
		FileOutputStream outputStream = new FileOutputStream(imageFile);
		try {
			outputStream.write(byteArray);
		} finally {
			outputStream.close();
		}
	}
}
