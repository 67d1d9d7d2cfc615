package com.drarerex.android.idchecker.util;

import android.content.Context;
import android.os.Environment;

import com.drarerex.android.idchecker.config.Config;
import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.preference.UserPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for local files.
 */
public class LocalFileUtils {
	
	/**
	 * Create all the necessary directories.
	 * 
	 * @param context The current {@link Context}.
	 * @return true if all required directories exists and can be read from and written to otherwise false.
	 */
	public static boolean createDirectories(Context context) {
		File systemDirectory = getSystemDir(context);
		
		// First create the root directory if necessary.
		File rootDir = new File(systemDirectory.getAbsolutePath() + File.separator + "com.drarerex.android.idchecker");
		// mkdir creates one level only; the root is made first so that any Config directory nested
		// inside it can be created.
		if (!rootDir.exists() || !rootDir.isDirectory()) {
			// It doesn't exists yet so create the directory.
			rootDir.mkdir();
		}
		
		// Create the images directory if it doesn't exists.
		File imagesDir = new File(systemDirectory.getAbsolutePath() + File.separator + Config.IMAGES_DIR);
		if (!imagesDir.exists() || !imagesDir.isDirectory()) {
			imagesDir.mkdir();
		}
		
		// Create the upload directory if it doesn't exists.
		File uploadDir = new File(systemDirectory.getAbsolutePath() + File.separator + Config.UPLOAD_DIR);
		if (!uploadDir.exists() || !uploadDir.isDirectory()) {
			uploadDir.mkdir();
		}
				
		// mkdir results are ignored; success is judged only by the checks below, which also
		// require write access.
		boolean readable = true;
		
		File dir = rootDir;
		if (!dir.exists() || !dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
			readable = false;
		}
		
		dir = imagesDir;
		if (!dir.exists() || !dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
			readable = false;
		}
		
		dir = uploadDir;
		if (!dir.exists() || !dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
			readable = false;
		}
		
		return readable;
	}
	
	/**
	 * Return the application's own SDCARD directory or the cache directory if no SDCARD is found.
	 * 
	 * @param context The current {@link Context}.
	 * @return The application's own SDCARD directory or the cache directory if no SDCARD is found.
	 */
	public static File getSystemDir(Context context) {
		// Use the external storage if it's mounted.
		File systemDirectory = null;
		
		// External storage is used only while mounted, so files written there are not found in the
		// cache directory when it is not.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			systemDirectory = context.getExternalFilesDir(null); 
        }
        // getExternalFilesDir can return null even when storage is mounted.
        if (systemDirectory == null) {
        	systemDirectory = context.getCacheDir();
        }
		
		return systemDirectory;
	}
	
	/**
	 * Return the root directory.
	 * 
	 * @param context The current {@link Context}.
	 * @return The root directory.
	 */
	public static File getRootDir(Context context) {
		File systemDirectory = getSystemDir(context);
		return new File(systemDirectory.getAbsolutePath() + File.separator + "com.drarerex.android.idchecker");
	}
	
	/**
	 * Return the directory where all the images are stored.
	 * 
	 * @param context The current {@link Context}.
	 * @return The directory where all the images are stored.
	 */
	public static File getImagesDir(Context context) {
		File systemDirectory = getSystemDir(context);
		return new File(systemDirectory.getAbsolutePath() + File.separator + Config.IMAGES_DIR);
	}
	
	/**
	 * Return the directory where all the to be scanned documents are stored.
	 * 
	 * @param context The current {@link Context}.
	 * @return The directory where all the to be scanned documents are stored.
	 */
	public static File getUploadDir(Context context) {
		File systemDirectory = getSystemDir(context);
		return new File(systemDirectory.getAbsolutePath() + File.separator + Config.UPLOAD_DIR);
	}
	
	/**
	 * Clean up all directories. Stored images that are not used anymore will be deleted.
	 * 
	 * @param context The current {@link Context}.
	 */
	public static void cleanUp(Context context) {
		// Taken once so every file is aged against the same instant.
		long currentTime = System.currentTimeMillis();
		
		// Get the list or all the Document's from the user preferences.
		UserPreferences userPreferences = new UserPreferences(context);
		List<Document> documents = userPreferences.getDocumentsAsList();
		
		// Add all document paths to a Set. Documents that are not in this Set anymore must be removed.
		Set<String> set = new HashSet<String>();
		// A null document list leaves the set empty, so every file in the upload directory is
		// deleted.
		if (documents != null) {
			for (Document document : documents) {
				if (document != null) {
					if (document.path != null) {
						set.add(document.path);
					}
				}
			}
		}
		
		// Make sure to delete images that are not needed anymore from the upload directory.
		File uploadDir = getUploadDir(context);
		// listFiles returns null if the directory is missing or cannot be read; the loop condition
		// handles that.
		File[] uploadDirFiles = uploadDir.listFiles();
		
		for (int i = 0; uploadDirFiles != null && i < uploadDirFiles.length; i++) {
			File file = uploadDirFiles[i];
			// Matched by absolute path string, so a document path stored in any other form leads
			// to its file being deleted.
			if (!set.contains(file.getAbsolutePath())) {
				file.delete();
			}
		}
		
		// Make sure to delete images that are not needed anymore from the images directory.
		File imagesDir = getImagesDir(context);
		File[] imagesDirFiles = imagesDir.listFiles();
		
		for (int i = 0; imagesDirFiles != null && i < imagesDirFiles.length; i++) {
			File file = imagesDirFiles[i];
			
			long diff = currentTime - file.lastModified();
			
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int. Files are
			// removed by age alone, whether or not a document uses them.
			if (diff >= Config.CACHE_LIFETIME) {
				file.delete();
			}
		}
	}
	
	/**
	 * Clear the images directory.
	 * 
	 * @param context The current {@link Context}.
	 * @return true if the images directory is empty;
	 */
	public static boolean clearImagesDir(Context context) {
		// Stays false if the directory does not exist.
		boolean result = false;
		
		File imagesDir = getImagesDir(context);
		if (imagesDir.exists() && imagesDir.isDirectory()) {
			File[] imagesDirFiles = imagesDir.listFiles();

			if (imagesDirFiles != null) {
				for (File file : imagesDirFiles) {
					// delete fails on a non-empty subdirectory, so such an entry leaves the result
					// false.
					file.delete();
				}
			}
			
			if (imagesDir.listFiles().length == 0) {
				result = true;
			}
			else {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Clear the upload directory.
	 * 
	 * @param context The current {@link Context}.
	 * @return true if the upload directory is empty;
	 */
	public static boolean clearUploadDir(Context context) {
		boolean result = false;
		
		File uploadDir = getUploadDir(context);
		if (uploadDir.exists() && uploadDir.isDirectory()) {
			File[] uploadDirFiles = uploadDir.listFiles();

			if (uploadDirFiles != null) {
				for (File file : uploadDirFiles) {
					// delete fails on a non-empty subdirectory, so such an entry leaves the result
					// false.
					file.delete();
				}
			}

			if (uploadDir.listFiles().length == 0) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}
}
