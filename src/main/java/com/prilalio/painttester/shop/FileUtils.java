/*
 * Static helpers that copy or move a file, creating the destination's parent directories and
 * logging problems instead of throwing. renameFile falls back on copyFile when a plain rename
 * fails.
 */
package com.prilalio.painttester.shop;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtils {
	/**
	 * Returns true only when the whole source was streamed into dest and both streams closed
	 * without error. A failed delete of an existing dest is only logged, because FileOutputStream
	 * truncates the file when it opens it.
	 */
	static boolean copyFile(File src, File dest) {

		boolean success = false;
		InputStream srcStream = null;
		OutputStream destStream = null;

		try {

			if (dest.exists()) {
				if (!dest.delete()) {
					Log.w("FileUtil", "Copy: delete of dest file failed");
				}
			}

			if (!dest.getParentFile().exists()) {
				if (!dest.getParentFile().mkdirs()) {
					Log.w("FileUtil", "Copy: dest mkdirs failed");
				}
			}

			srcStream = new FileInputStream(src);
			destStream = new FileOutputStream(dest);

			byte[] buffer = new byte[65536];
			int length;
			while ((length = srcStream.read(buffer)) > 0) {
				destStream.write(buffer, 0, length);
			}

			destStream.close();
			srcStream.close();

			success = true;
		} catch (IOException e) {
			Log.e("FileUtil", "Copy: failed with exception", e);
		} finally {
			try {
				if (srcStream != null) {
					srcStream.close();
				}
				if (destStream != null) {
					destStream.close();
				}
			} catch (IOException e) {
				Log.e("FileUtil", "Copy: close failed after exception", e);
			}
		}

		return success;
	}

	static boolean renameFile(File src, File dest) {

		boolean success = true;

		if (!dest.getParentFile().exists()) {
			if (!dest.getParentFile().mkdirs()) {
				Log.w("FileUtil", "Rename: dest mkdirs failed");
			}
		}

		// renameTo can fail, for example across file systems. In that case the data is copied, and
		// the source is deleted, or marked for deletion at JVM exit if the delete fails.
		if (!src.renameTo(dest)) {

			if (copyFile(src, dest)) {

				if (!src.delete()) {
					Log.w("FileUtil", "Rename: failed to delete src file");
					src.deleteOnExit();
				}

			} else {
				success = false;
			}

		}

		return success;
	}
}
