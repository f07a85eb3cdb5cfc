package com.prilalio.painttester;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Scanner;

/**
 * Abstracts where photos come from and go to
 *
 * all decoded images are reduced to maxDimension and saved as JPEG internally for editing
 */
public class PhotoManager {

    public static Uri currentUri; //file URI of the photo being edited
    public static int maxDimension = 1024; //working area size, bigger means slower but better quality

    static String workingDir ; //actual working directory
    private static String picturesDir ; //public pictures directory

    private static String exportDir; //set during init
    private static String importDir; //set during init
    private static Context appContext = null;

    /**
     * Must run before any other method here, because every directory path and the context for the
     * media broadcast are set here.
     */
    public static void init(Context ctx) {
        appContext = ctx;
        picturesDir  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator;
        workingDir = (new File(ctx.getFilesDir(), "working")).getAbsolutePath() + File.separator;

        File theWorkingDir = new File(workingDir);

        exportDir = (new File(ctx.getCacheDir(), "export")).getAbsolutePath() + File.separator;
        importDir = (new File(ctx.getCacheDir(), "import")).getAbsolutePath() + File.separator;

        // Has to come before clearExportDir and the listing below, since listFiles returns null
        // for a directory that does not exist.
        createDirectories();

        //clean up export dir
        try {
            clearExportDir();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //pick up a working file left from a previous session
        for (File child: theWorkingDir.listFiles()) {
            try {
                // action.log and persisted_config sit beside the image in the working dir. Any
                // other file counts as the image, and "first" follows whatever order listFiles
                // gives.
                if (!child.getName().endsWith(".log") && !child.getName().equals("persisted_config")) {
                    currentUri = Uri.fromFile(child);
                    break; //select first file
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Deletes every plain file in the working dir, so a leftover action.log or
        // persisted_config without an image is dropped too.
        if (currentUri == null) {
            //meaning no image is found, clean up whatever there is
            try {
                clearWorkingDir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * EXIF orientation to clockwise degrees. Mirrored, transposed, missing or unknown values all
     * give 0.
     */
    private static int rotationForOrientation(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
        }
        return 0;
    }

    static private byte[] copyBuffer = null;

    /**
     * The 16 KiB buffer is allocated once and reused. Copies until read returns 0 or less and
     * returns the byte count, so an empty stream gives 0.
     */
    private static long copyStream(InputStream ins, OutputStream outs) throws IOException {
        if (copyBuffer == null)
            copyBuffer = new byte[16 * 1024];
        long total = 0;
        for(int n; (n = ins.read(copyBuffer)) > 0; ) {
            outs.write(copyBuffer, 0, n);
            total += n;
        }
        return total;
    }

    //halves the size until both sides are below maxDimension, recycles the original if scaled
    private static Bitmap scaleDownToLimit(Bitmap img) {
        if (img == null) {
            return null;
        }
        int width = img.getWidth();
        int height = img.getHeight();
        int factor = 1;
        while (((width / factor) >= maxDimension) || ((height / factor) >= maxDimension)) {
            factor *= 2;
        }
        int newWidth = width / factor;
        int newHeight = height / factor;
        if (newWidth != width) {
            Bitmap scaled = Bitmap.createScaledBitmap(img, newWidth, newHeight, true);
            img.recycle();
            img = scaled;
        }
        return img;
    }

    /**
     * Decodes safely a photo into scaled into maxDimension
     *
     * @param file input file to read bitmap from
     * @param minSize smallest sample size to start with
     * @return decoded and downscaled bitmap
     * @throws java.io.IOException if the file cannot be decoded
     */
    private static Bitmap decodeFileSampled(File file, int minSize) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        // Power-of-two sample size, the same rule as scaleDownToLimit. With maxDimension 1024,
        // 4000x3000 gets 4 and decodes near 1000x750. If the file is unreadable, outWidth stays
        // negative, the loop exits at minSize, and the decode below returns null.
        bounds.inSampleSize = minSize;
        while (((bounds.outWidth/bounds.inSampleSize) >= maxDimension) ||
                ((bounds.outHeight/bounds.inSampleSize) >= maxDimension)) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;

        // May throw OutOfMemoryError. Callers catch it and retry.
        Bitmap result = BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        if (result == null) {
            throw new IOException("bitmapFromStream failed");
        }
        return result;
    }

    /**
     *
     * Decodes safely a photo from stream and downsample to not exceed maxSize
     *
     * @param ins InputStream to read bitmap from
     * @param minSize smallest sample size to start with
     * @return decoded and downscaled bitmap
     */
    private static Bitmap decodeStreamSampled(InputStream ins, int minSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;

        Bitmap result = null;

        // Mark support allows two passes: bounds first, then the real decode from the same start.
        if (ins.markSupported()) {
            ins.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(ins, null, bounds);
            try {
                ins.reset(); //back to beginning
            } catch (Exception e) {
                e.printStackTrace();
                // Returns null when the stream cannot be rewound.
                return result;
            }

            // Starts from minSize, so a caller retrying after OutOfMemoryError always gets at
            // least that much downsampling.
            bounds.inSampleSize = minSize;
            while (((bounds.outWidth / bounds.inSampleSize) >= maxDimension) ||
                    ((bounds.outHeight / bounds.inSampleSize) >= maxDimension)) {
                bounds.inSampleSize *= 2;
            }

            bounds.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(ins, null, bounds);
        } else {
            //not possible to reset back to start!
            //workaround: decode with minSize, then scale the result down
            bounds.inSampleSize = minSize;
            bounds.inJustDecodeBounds = false;
            // Single pass only: the full image at minSize has to fit in memory before
            // scaleDownToLimit shrinks it.
            result = BitmapFactory.decodeStream(ins, null, bounds);
            if (result != null) {
                result = scaleDownToLimit(result);
            }
            //result recycling handled by caller
            return result;
        }
    }

    //save jpeg to the export dir, on file clash overwrite
    public static synchronized File saveJpeg(Bitmap img, String fileName) throws IOException {
        // The export dir holds only the newest file, so earlier exports are deleted first.
        clearExportDir();
        String fileBasename = fileName + ".jpg";

        File fOut = new File(exportDir + fileBasename); //hard overwrite
        FileOutputStream fosOut = null;

        try {
            fosOut = new FileOutputStream(fOut);
            // JPEG quality 80. The working copy uses 100.
            if (!img.compress(Bitmap.CompressFormat.JPEG, 80, fosOut)) {
                throw new IOException("Export Failed");
            }
        } finally {
            if (fosOut != null)
                fosOut.close();
        }

        return fOut;
    }

    /* Logs */
    public static String readActionLog() throws FileNotFoundException {
        File actionLog = new File(workingDir + File.separator + "action.log");
        if (actionLog.exists()) {
            // Each line is re-joined with "\n", so the text always ends with a newline. Returns
            // null when no log exists.
            StringBuilder text = new StringBuilder(128);

            Scanner scanner = null;
            try {
                scanner = new Scanner(actionLog);
                while (scanner.hasNextLine()) {
                    text.append(scanner.nextLine());
                    text.append("\n");
                }
                return text.toString();
            } finally {
                if (scanner != null)
                    scanner.close();
            }
        }
        return null;
    }

    public static void writeActionLog(String log) throws FileNotFoundException {
        File actionLog = new File(workingDir + File.separator + "action.log");
        if (actionLog.exists()) {
            actionLog.delete();
        }

        PrintStream out = null;
        try {
            // PrintStream reports write failures through checkError rather than exceptions, so
            // only a failed open throws here.
            out = new PrintStream(actionLog);
            out.print(log);
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * When recursion is true, any failure triggers one recreation of all directories and one more
     * check. A second failure is rethrown, either as FileNotFoundException or unchecked.
     */
    private static void checkDirectory(String dir, boolean recursion) throws FileNotFoundException {
        try {
            if (dir == null) {
                throw new RuntimeException("dir is null");
            }

            File dirPrivate = new File(dir);
            if (!dirPrivate.exists()) {
                throw new FileNotFoundException("dir does not exist: " + dir);
            }
            if (!dirPrivate.isDirectory()) {
                throw new RuntimeException("dir not directory: " + dir);
            }
            if (dirPrivate.listFiles() == null) {
                throw new RuntimeException("dir.listFiles is wrong");
            }
        } catch (Exception e) {
            if (recursion) {
                PhotoManager.createDirectories();
                checkDirectory(dir, false);
            } else {
                throw e;
            }
        }
    }

    /**
     * Recycles the input only when it rotates. For degree 0 or null the same reference comes back.
     */
    private static Bitmap rotateBitmap(Bitmap bm, int degree) {
        if (bm != null && degree != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degree);
            Bitmap bmRotated = Bitmap.createBitmap(bm, 0, 0,
                    bm.getWidth(), bm.getHeight(), matrix, true);
            bm.recycle();
            return bmRotated;
        }
        return bm;
    }

    /**
     * Deletes plain files only, including action.log and persisted_config. Subdirectories stay.
     */
    static void clearWorkingDir() throws FileNotFoundException {
        prepareDirectory(workingDir);
        for (File data: new File(workingDir).listFiles()) {
            if (!data.isDirectory()) {
                if (data != null)
                    data.delete();
            }
        }
    }

    /**
     * A plain file sitting on the working, import or export path is removed so mkdirs can create
     * the directory. mkdirs results are not checked here, and checkDirectory reports failures
     * later.
     */
    private static void createDirectories() {
        File dir = new File(picturesDir);
        if (!dir.exists()) dir.mkdirs();

        dir = new File(workingDir);
        if (dir.exists() && !dir.isDirectory()) dir.delete(); //remove file
        if (!dir.exists()) dir.mkdirs(); //then recreate

        dir = new File(importDir);
        if (dir.exists() && !dir.isDirectory()) dir.delete(); //remove file
        if (!dir.exists()) dir.mkdirs(); //then recreate

        dir = new File(exportDir);
        if (dir.exists() && !dir.isDirectory()) dir.delete(); //remove file
        if (!dir.exists()) dir.mkdirs(); //then recreate

    }

    /**
     * PNG is lossless, so the quality value has no effect. A file of the same name in the public
     * pictures dir is replaced.
     */
    public static synchronized void saveToPictures(Bitmap img, String fileName) throws IOException {
        String fileBasename = fileName + ".png";

        File fOut = new File(picturesDir + fileBasename); //hard overwrite
        FileOutputStream fosOut = null;
        try {
            fosOut = new FileOutputStream(fOut);
            if (!img.compress(Bitmap.CompressFormat.PNG, 100, fosOut)) {
                throw new IOException("Save Failed");
            }
        } finally {
            if (fosOut != null)
                fosOut.close();
        }

        // Tells the media scanner about the new file so gallery apps can list it. Needs appContext
        // from init.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(fOut);
        mediaScanIntent.setData(contentUri);
        appContext.sendBroadcast(mediaScanIntent);
    }


    public static synchronized void importStream(InputStream ins, String sourceData, int degrees) throws IOException {
        //abandon current working, cleanup working dir
        //copy source photo tmpfile
        //resample tmpfile to bounds, store to working dir
        //clean up
        //fix current URI to working file

        Bitmap originBitmap = null;
        if (!ins.markSupported()) {
            //worst slowest case: copy stream into file, then use codepath for files
            File workingUnscaledPhoto =
                    new File(workingDir + sourceData.replaceAll("[^a-zA-Z0-9_\\.]+","_"));

            OutputStream outs = new FileOutputStream(workingUnscaledPhoto);

            try {
                try {
                    long size = copyStream(ins, outs);
                    if (size == 0) {
                        throw new IOException("Photo imported of size " + size);
                    }
                } finally {
                    outs.close();
                }
                originBitmap = decodeFileSampled(workingUnscaledPhoto, 1);
            } finally {
                // the raw copy must not stay, or init takes it as the image next time
                workingUnscaledPhoto.delete();
            }

        } else {
            //try decode stream directly, if OOM for tooBig, downsample and very werry slow
            //worse case: too big, downsampling and try many many times
            int inSampleSize = 1; //sample size of the current attempt

            // Five attempts at sample sizes 1, 2, 4, 8 and 16. Both a null result and
            // OutOfMemoryError move on to the next size.
            while (inSampleSize <= 0x10) {
                try {
                    originBitmap = decodeStreamSampled(ins, inSampleSize);
                    if (originBitmap != null) {
                        break;
                    }
                } catch (OutOfMemoryError e) {
                    Log.i("PhotoManager", "InputStream too large, downsampling to " + inSampleSize);
                }

                ins.reset(); //back to the start marked by decodeStreamSampled
                inSampleSize *= 2;
            }
        }

        try {
            if (originBitmap != null) {
                saveScaledCopy(originBitmap, degrees);
            } else {
                throw new IOException("Bitmap decode from inputStream failed");
            }

        } finally {
            // Runs on success and on failure, so the decoded bitmap never outlives this call.
            if (originBitmap != null) {
                originBitmap.recycle();
            }
        }

    }

    public static synchronized void saveScaledCopy(Bitmap originBitmap, int degree) throws IOException {
        // Clears the working dir first, which removes the previous image, the log and
        // persisted_config.
        clearWorkingDir();
        // Scaling before rotating means the rotation works on the smaller bitmap.
        Bitmap tmpBitmap = scaleDownToLimit(originBitmap);
        tmpBitmap = rotateBitmap(tmpBitmap, degree);

        String imageLocationUri = workingDir + "scaled.jpg";
        OutputStream os = new FileOutputStream(new File(imageLocationUri));
        try {
            tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } finally {
            os.close();
        }
        // A plain path with no scheme. getPath still returns it, which is what applyExifRotation
        // relies on.
        currentUri = Uri.parse(imageLocationUri);


        // Rewrites the file only if the saved JPEG carries a 90, 180 or 270 orientation tag.
        // Otherwise scaled.jpg stays current.
        applyExifRotation();
    }

    public static synchronized void importFromFile(String sourceFile) throws IOException {
        //abandon current working, cleanup working dir
        //sample source photo tmpfile
        //resample tmpfile to bounds, store to working dir
        //clean up
        //fix current URI to working file

        Bitmap originBitmap = null;

        //try decode photo at file directly, if OOM for tooBig, retry
        //worse case: too big, try many many times
        int inSampleSize = 1; //smallest sample size of the current attempt

        // Up to five attempts. A failure on all of them ends in the IOException below.
        while (inSampleSize <= 0x10) {
            try {
                originBitmap = decodeFileSampled(new File(sourceFile), inSampleSize);
                if (originBitmap != null) {
                    break;
                }
            } catch (OutOfMemoryError e) {
                Log.i("PhotoManager", "File too large, downsampling to " + inSampleSize);
            }

            inSampleSize *= 2;
        }

        try {
            if (originBitmap != null) {

                ExifInterface exif = new ExifInterface(sourceFile);

                //decoded image ignores EXIF orientation
                //thus rotate to upright according to the source EXIF
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                // Passed on so saveScaledCopy stores the image upright.
                int degrees = rotationForOrientation(orientation);
                saveScaledCopy(originBitmap, degrees);


            } else {
                throw new IOException("Bitmap decode from file failed");
            }

        } finally {
            if (originBitmap != null) {
                originBitmap.recycle();
            }
        }


    }

    /**
     * deletes all files in the export dir
     * @throws java.io.FileNotFoundException if cant prepare export dir
     */
    public static void clearExportDir() throws FileNotFoundException {
        prepareDirectory(exportDir);

        // A subdirectory whose delete fails stays in place.
        for (File data: new File(exportDir).listFiles()) {
            if (data != null)
                data.delete();
        }

    }

    private static void prepareDirectory(String dir) throws FileNotFoundException {
        checkDirectory(dir, true);
    }

    /**
     * return a File for use to import photo
     * previous files in the import dir are dropped
     * @return file in the emptied import dir
     * @throws java.io.FileNotFoundException if cant prepare import dir
     */
    public static File getImportTarget() throws FileNotFoundException {
        // The previous editing session is discarded before any import starts.
        clearWorkingDir(); //dont need the working file anymore
        prepareDirectory(importDir);

        for (File data: (new File(importDir)).listFiles()) {
            data.delete();
        }

        // Always the same name, whatever format the caller writes into it.
        return new File(importDir, "image.jpg");
    }


    //rotate the current working file according to its EXIF orientation
    //returns true if the file was replaced by a rotated copy
    private static boolean applyExifRotation() throws IOException {

        // Orientation of the current working file, not of the import source.
        ExifInterface exif = new ExifInterface(currentUri.getPath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        Matrix oppositeToOrigin = new Matrix();

        // Only the three plain rotations are handled. Normal, mirrored and unknown values return
        // false and leave the file untouched.
        switch (orientation) {
            default:
                return false;
            case ExifInterface.ORIENTATION_ROTATE_90:
                oppositeToOrigin.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                oppositeToOrigin.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                oppositeToOrigin.setRotate(270);
                break;
        }


        int tries = 10;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        int sampleSize = 1;
        opts.inSampleSize = sampleSize;

        boolean success = false;

        // Up to 10 decodes, doubling the sample size after each OutOfMemoryError: 1, 2, 4 and so
        // on up to 512. If all of them fail, false is returned and the file is unchanged.
        while (tries-->0) {
            try {
                Bitmap rawBitmap = BitmapFactory.decodeFile(currentUri.getPath(), opts); //decode full

                if (rawBitmap != null) {
                    //exif adjust
                    Bitmap rotatedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(),
                            rawBitmap.getHeight(), oppositeToOrigin, true);
                    rawBitmap.recycle();

                    // Save the rotated image back to file
                    File rotatedOut = new File(workingDir + File.separator + "rotated.jpg");
                    FileOutputStream fos = null;
                    try{
                        fos = new FileOutputStream(rotatedOut);
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); //save in jpg
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                    rotatedBitmap.recycle();
                    System.gc();

                    File srcWorkingFile = new File(currentUri.getPath());
                    srcWorkingFile.delete();
                    currentUri = Uri.fromFile(rotatedOut);
                    success = true;
                    break;
                } else {
                    // The catch below turns this into a RuntimeException, so callers see it
                    // unchecked.
                    throw new IOException("Bitmap decode failed: " + currentUri.getPath());
                }
            } catch (OutOfMemoryError e) {
                //doubling sampling size and retry
                sampleSize *= 2;
                opts.inSampleSize = sampleSize;
            } catch (Throwable err) {
                err.printStackTrace();
                throw new RuntimeException(err);
            }
        }


        return success;
    }

}
