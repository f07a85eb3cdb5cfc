package com.prilalio.painttester;

import android.support.v4.content.FileProvider;

/**
 * The app's file provider, registered in the manifest under
 * "com.prilalio.painttester.fileprovider". It hands out content URIs for the camera's import
 * target and the shared export.
 */
public class PaintTesterProvider extends FileProvider {
}
