/*
 * Drives the app's launcher activity through one scripted session and ends with a screenshot. The
 * package manager's launch intent picks the activity class by name, and the whole session uses
 * that one activity and its shadow. The permission reply, the optional photo pick and the drawing
 * of the decor view run in that order. settle() follows every user step so that posted and delayed
 * work lands before the next step looks at the screen. The PNG is drawn only after the last
 * settle, so it shows the window as it stands once all that work has run.
 */
package com.prilalio.painttester;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity under Robolectric, the host of the app on
 * these machines, as a first-time user who grants the permissions asked for, then writes a PNG of
 * the window to target/start.png. With -Dphoto=FILE the photo is opened through the app's own
 * open path (menu New, then the chooser's result) and shown loaded.
 * Run: mvn test -Pstart [-Dphoto=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // This is null when the manifest declares no launcher activity, and then the next
        // statement fails with a NullPointerException.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity is loaded by the class name in the intent, so the test names no particular
        // activity class; asSubclass throws ClassCastException if that class is not an Activity.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        // setup() runs create, start, postCreate, resume and visible; visible attaches the window,
        // which gives the decor view a real size for the picture at the end.
        Activity activity = controller.setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Settling before reading the permission request lets a request made from posted or
        // delayed work be seen as well.
        settle();

        // the user grants what the app asks for
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // getLastRequestedPermission gives only the most recent request, so just that one is
        // answered; null means the app asked for nothing.
        if (request != null) {
            // Granting in the shadow application as well makes later permission checks report
            // granted; the result callback alone would not change them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // One PERMISSION_GRANTED (0) per requested name, so a request for two permissions gets
            // {0, 0}.
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Robolectric shows no permission dialog, so the answer is delivered by calling the
            // callback directly with the request's own code.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            settle();
        }

        // The empty default means no photo was given, and the photo steps are skipped.
        String photo = System.getProperty("photo", "");
        if (!photo.isEmpty()) {
            // the user closes the tutorial, then menu New opens the chooser and the photo is picked there
            View close = activity.findViewById(android.R.id.closeButton);
            // The lookup gives null when no view with that id is in the window, for example when
            // no tutorial is showing; the click is then skipped.
            if (close != null)
                close.performClick();
            shadow.clickMenuItem(R.id.action_new);
            settle();
            // This fails with a NullPointerException if menu New started no activity for result.
            Intent chooser = shadow.getNextStartedActivityForResult().intent;
            // receiveResult hands the result to the activity under the request code of that
            // recorded start; getAbsoluteFile resolves a relative FILE against the working
            // directory.
            shadow.receiveResult(chooser, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(photo).getAbsoluteFile())));
            settle();
        }

        View window = activity.getWindow().getDecorView();
        // With the w360dp-h640dp-hdpi qualifiers (density 1.5) a full-screen decor view is 540 by
        // 960 pixels; a zero size here would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target/start.png").getAbsoluteFile();
        // The result of mkdirs is not checked; if target cannot be made, the stream below throws.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Start: window written to " + out);
    }

    /**
     * Lets ten seconds of the app's time pass, so the main looper's delayed work (the ad waits up
     * to 7 s for the remote config) and the app's background threads finish what they started.
     */
    private static void settle() throws InterruptedException {
        // 20 rounds of 500 ms advance the main looper's clock by 10 s, while the 100 ms real
        // sleeps give background threads about 2 s of wall time to run and post back.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }
}
