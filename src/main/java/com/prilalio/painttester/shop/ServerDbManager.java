/*
 * Keeps a local copy of a product database fresh by downloading it from a fixed server. copyTo
 * either reuses a recent file or starts a background download that streams into a temporary file,
 * moves the current file aside as a backup, moves the download into place and restores the backup
 * if that move fails. Results go through the inherited listener: onCopied whenever a usable file
 * exists, even a stale one, and onError when none does.
 */
package com.prilalio.painttester.shop;

import android.content.Context;
import android.util.Log;

import com.prilalio.painttester.PaintTesterApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

class ServerDbManager extends DbCopier {
    /**
     * Cleared after the first copyTo, so a forced refresh applies to one call only.
     */
    private boolean forceRefresh = false;

    ServerDbManager(Context context, boolean forceRefresh) {
        super(context);
        this.forceRefresh = forceRefresh;
    }

    @Override
    void copyTo(final File dbFile) {
        // One week is 24 × 60 × 60 × 1000 × 7 = 604,800,000 ms, which fits in an int. A file
        // modified six days ago is reused; one modified eight days ago is downloaded again.
        boolean downloadRequired = true;
        // A local copy younger than one week is reused unless a refresh was forced.
        if (!forceRefresh && dbFile.exists() &&
                (new Date().getTime() - dbFile.lastModified()) <= (24 * 60 * 60 * 1000 * 7)) {
            downloadRequired = false;
        }
        forceRefresh = false;
        if (downloadRequired) {
            // The download runs off the caller's thread, so its listener callbacks arrive on this
            // worker thread, while the reuse path calls onCopied synchronously.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    File tmpFile;

                    try {
                        tmpFile = File.createTempFile("tmp", "db");
                        tmpFile.deleteOnExit();

                        inputStream = new URL("https://downloads.example/data/painttester/walmart.db").openStream();
                        fileOutputStream = new FileOutputStream(tmpFile);
                        byte[] buffer = new byte[65536];
                        int sz;
                        // Copies in 64 KiB chunks until read reports no more bytes.
                        while ((sz = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, sz);
                        }
                        fileOutputStream.close();
                        inputStream.close();
                        // Already closed; keep the finally block from closing them again.
                        fileOutputStream = null;
                        inputStream = null;

                        File oldFile = null;
                        if (dbFile.exists()) {
                            // createTempFile creates the file on disk, so it is deleted below
                            // before the current database is renamed onto its path.
                            oldFile = File.createTempFile("backup", "db");
                        }

                        if (oldFile != null) {
                            if (oldFile.exists() && !oldFile.delete()) {
                                throw new IOException("delete old backup failed");
                            }

                            if (!FileUtils.renameFile(dbFile, oldFile)) {
                                throw new IOException("backup current db failed");
                            }
                        }

                        // If the move fails, any file left at the target is deleted or marked for
                        // deletion at exit and the backup is renamed back. If that also fails, the
                        // backup is discarded and the catch block reports onError, because no
                        // database file remains.
                        if (!FileUtils.renameFile(tmpFile, dbFile)) {
                            if (dbFile.exists() && !dbFile.delete()) {
                                dbFile.deleteOnExit();
                            }
                            if (oldFile != null) {
                                if (!FileUtils.renameFile(oldFile, dbFile)) {
                                    if (!oldFile.delete()) {
                                        oldFile.deleteOnExit();
                                    }
                                }
                            }
                            throw new IOException("failed to move downloaded db to cache");
                        }
                        // The new database is in place, so the backup is no longer needed.
                        if (oldFile != null) {
                            oldFile.delete();
                        }
                        if (listener != null) {
                            listener.onCopied();
                        }
                    } catch (Exception e) {
                        PaintTesterApplication.reportError("DB Sync Failed", e);
                        if (dbFile.exists()) {
                            Log.e("ServerDBManager", "Online sync failed, using stale local db", e);
                            if (listener != null) {
                                listener.onCopied();
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(e);
                            }
                        }
                    } finally {
                        // Only streams left open by an early exception are still non-null here.
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else if (listener != null) {
            listener.onCopied();
        }
    }
}
