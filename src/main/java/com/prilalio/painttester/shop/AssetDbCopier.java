/*
 * Replaces the target file with a byte-for-byte copy of a database bundled in the app's assets. It
 * then reports through the inherited listener: onCopied on success, or onError with the
 * IOException on failure.
 */
package com.prilalio.painttester.shop;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AssetDbCopier extends DbCopier {

	AssetDbCopier(Context context) {
		super(context);
	}

	@Override
	void copyTo(File dbFile) {
		InputStream assetStream = null;
		OutputStream dbStream = null;
		try {

			// Any existing file is removed first. Its parent directories are then created so that
			// opening the output stream can succeed.
			if (dbFile.exists()) {
				dbFile.delete();
			}

			//noinspection ResultOfMethodCallIgnored
			dbFile.getParentFile().mkdirs();

			assetStream = context.getAssets().open("walmart.db");

			dbStream = new FileOutputStream(dbFile);

			byte[] buffer = new byte[65536];
			int length;
			// read returns -1 at end of stream, which ends the loop; a zero-length read also ends
			// it.
			while ((length = assetStream.read(buffer)) > 0) {
				dbStream.write(buffer, 0, length);
			}

			dbStream.close();
			assetStream.close();

			// The listener is notified only after both streams are closed, so the file is complete
			// when onCopied runs.
			if(listener != null) {
				listener.onCopied();
			}
		} catch (IOException e) {
			if(listener != null) {
				listener.onError(e);
			}
		} finally {
			try {
				if (dbStream != null) {
					dbStream.close();
				}
				if (assetStream != null) {
					assetStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
