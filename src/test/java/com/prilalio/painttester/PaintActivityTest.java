/*
 * Drives PaintActivity under Robolectric with native graphics, the way a user would. Each test
 * launches it through launch or launchWithPhoto, acts through menu clicks, taps and returned
 * activity results, then checks the displayed bitmap, started intents, dialogs, toasts and files.
 * Touches are given in pixels of the shown bitmap and mapped through the photo view's image
 * matrix, so they stay correct after a zoom. settle advances the main looper while real time
 * passes, letting background work and delayed posts finish. Shared preferences survive across
 * launches within one test, which is how restarts are checked.
 */
package com.prilalio.painttester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.prilalio.painttester.shop.ShopActivity;
import com.prilalio.util.ThrottledSeekbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

/**
 * PaintActivity launched and driven as a user does: start, open, save, share, about, tutorial,
 * shop, session persistence and low memory. The photo: a beige wall on the left, a blue one on the right.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class PaintActivityTest {
    /**
     * Colors of the two walls in the generated photo; near compares pixels against them with a
     * per-channel tolerance.
     */
    private static final int WALL = Color.rgb(200, 190, 170), BLUE = Color.rgb(60, 90, 160);
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch; a test that closes the screen itself and does not relaunch sets it to null so
     * tearDown does not close it twice.
     */
    private ActivityController<PaintActivity> controller;
    private PaintActivity activity;

    @Before
    public void setUp() {
        // statics would carry one test's photo and app folders into the next test of the sandbox
        PhotoManager.currentUri = null;
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void tearDown() {
        // lowMemoryShowsToast never launches, so controller can be null here.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstLaunchShowsTutorialLaterLaunchOpensChooser() throws Exception {
        // No launchCount is stored yet, so this is the first launch: the tutorial's ShowcaseView
        // appears and no photo chooser is started.
        launch();
        assertNotNull(showcase());
        assertNull(lastStarted(Intent.ACTION_CHOOSER));
        controller.pause().stop().destroy();

        // State kept from the first launch makes this second one skip the tutorial and ask for a
        // photo through a chooser wrapping ACTION_GET_CONTENT.
        launch();
        assertNull(showcase());
        Intent chooser = lastStarted(Intent.ACTION_CHOOSER);
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    }

    @Test
    public void openPhotoShowsItDownscaledAndRejectsUnreadable() throws Exception {
        launchWithPhoto();
        Bitmap shown = ((BitmapDrawable) photoView().getDrawable()).getBitmap();
        // The 1100 x 500 photo is shown halved, at 550 x 250, so x 275 splits the walls: x 100
        // falls on the beige side and x 450 on the blue.
        assertEquals(550, shown.getWidth());
        assertEquals(250, shown.getHeight());
        assertTrue(near(WALL, shown(100, 100)));
        assertTrue(near(BLUE, shown(450, 100)));

        // A text file with a .jpg name cannot be decoded, and opening it must bring up the
        // error_photo dialog.
        File text = tmp.newFile("notes.jpg");
        Files.write(text.toPath(), "not a photo".getBytes());
        open(text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_photo), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void openPhotoFromABufferedStreamAndFailWithoutAMessage() throws Exception {
        returningUser();
        launch();
        // A 300 x 200 photo keeps its full width, unlike the 1100-wide one; the stream is wrapped
        // in a BufferedInputStream so decoding from that kind of stream is covered.
        Bitmap blue = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri buffered = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(buffered,
                new BufferedInputStream(new ByteArrayInputStream(png.toByteArray())));
        open(buffered);
        assertEquals(300, ((BitmapDrawable) photoView().getDrawable()).getBitmap().getWidth());
        assertTrue(near(BLUE, shown(150, 100)));

        Uri failing = Uri.parse("content://media/external/images/media/8");
        // Every read throws an IOException with no message; opening it must still show the same
        // error_photo dialog.
        shadowOf(app.getContentResolver()).registerInputStream(failing, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException();
            }
        });
        open(failing);
        assertEquals(activity.getString(R.string.error_photo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void saveWritesPaintedPngWithoutTape() throws Exception {
        launchWithPhoto();
        // Tape tool first: the drag lays a vertical strip at x 420 from y 20 to 230, inside the
        // blue wall.
        activity.findViewById(R.id.button_tape).performClick();
        touch(MotionEvent.ACTION_DOWN, 420, 20);
        touch(MotionEvent.ACTION_MOVE, 420, 230);
        touch(MotionEvent.ACTION_UP, 420, 230);
        // Then the paint tool fills the beige wall from (100, 100); the strip's pixel at (420,
        // 125) is no longer blue on screen.
        activity.findViewById(R.id.button_paint).performClick();
        tap(100, 100);
        int tape = shown(420, 125);
        assertFalse(near(BLUE, tape));

        // Save finishes in the background, hence settle; exactly one paint_tester_*.png must then
        // be in the public Pictures folder.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        settle();
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles((dir, name) -> name.startsWith("paint_tester_") && name.endsWith(".png"));
        assertEquals(1, saved.length);
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        int paint = png.getPixel(100, 100); // the paint color (56, 172, 192) over the beige wall
        assertTrue(Color.blue(paint) > Color.red(paint) + 40);
        // In the file the strip is absent, so the wall's blue shows there, while the paint on the
        // beige wall stays.
        assertTrue(near(BLUE, png.getPixel(420, 125)));
        assertEquals(tape, shown(420, 125)); // the tape is back on screen
        assertEquals(activity.getString(R.string.save_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinchZoomsThenAFillLandsWhereTapped() throws Exception {
        launchWithPhoto();
        // mapRadius(1) gives the matrix's current scale factor, the baseline for the zoom check.
        float scale = photoView().getImageMatrix().mapRadius(1);
        // Fingers start 80 px apart, 40 either side of the centre, and end 240 px apart, so the
        // spread is 3 times and the scale must triple; the second finger's down and up carry
        // pointer index 1 in the action bits.
        pinch(MotionEvent.ACTION_DOWN, 1, 40);
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 40);
        pinch(MotionEvent.ACTION_MOVE, 2, 120);
        pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 120);
        pinch(MotionEvent.ACTION_UP, 1, 120);
        assertEquals(3 * scale, photoView().getImageMatrix().mapRadius(1), 0.01);
        // The pinch must not count as a paint tap: the session still holds no colors.
        assertEquals(0, activity.paintSession.getColors().length);

        tap(330, 125); // on the blue wall, in the zoomed view
        assertFalse(near(BLUE, shown(330, 125)));
        // The fill stays on the blue wall, leaving the beige one untouched.
        assertTrue(near(WALL, shown(100, 100)));
    }

    /** Two fingers spread apart (or together) about the middle of the photo view. */
    private void pinch(int action, int fingers, float half) {
        // Pointer 0 sits half to the left of the view's centre and pointer 1 half to the right,
        // both on the middle row; ids equal indices so every event of the gesture refers to the
        // same fingers.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = photoView().getWidth() / 2f + (i == 0 ? -half : half);
            at[i].y = photoView().getHeight() / 2f;
        }
        photoView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void shareSendsJpegThroughProviderAndClearsExport() throws Exception {
        launchWithPhoto();
        // Share writes a JPEG under cache/export in the background and offers it in a chooser
        // around a send intent whose EXTRA_STREAM is a FileProvider content URI.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        settle();
        Intent chooser = lastStarted(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.prilalio.painttester.fileprovider", uri.getAuthority());
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        // Only the bounds are decoded, which is enough to read the type and the 550 width.
        jpeg.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, jpeg);
        }
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertEquals(550, jpeg.outWidth);
        File export = new File(activity.getCacheDir(), "export");
        assertEquals(1, export.list().length);

        // A result from the chooser means sharing is over, and the export folder must be emptied.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(0, export.list().length);
    }

    @Test
    public void aboutShowsNameVersionAndOpensStore() throws Exception {
        returningUser();
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", about);
        // The title must read app_name, then " v.", then the package's versionName.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(activity.getString(R.string.app_name) + " v." + version, shadowOf(about).getTitle());
        // Drains every started intent so the next check sees only what the negative button starts.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's work is posted, so the looper is idled before reading the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // no store app: the web page opens
        String web = "https://play.google.com/store/apps/details?id=com.prilalio.painttester";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves; the market link has no handler, so the app must fall back to the web
        // address, which the registered browser resolves.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void paintColorAndPaintingComeBackAfterRestart() throws Exception {
        int red = Color.rgb(200, 30, 30);
        // The color is stored before launch so the new activity takes it as its paint color.
        prefs().edit().putInt("paintColor", red).commit();
        launchWithPhoto();
        tap(100, 100);
        // The session's log text and the painted pixel are what must survive the restart.
        String log = activity.paintSession.toLogString(false);
        int painted = shown(100, 100);
        assertFalse(near(WALL, painted));
        prefs().edit().remove("paintColor").commit(); // onPause has to store it again
        controller.pause().stop().destroy();

        // A new activity must come back with the same button color, the same session log and the
        // same pixel, read from what the previous one stored.
        launch();
        assertEquals(red, ((ColorDrawable) activity.findViewById(R.id.button_paintcolor).getBackground()).getColor());
        assertEquals(log, activity.paintSession.toLogString(false));
        assertEquals(painted, shown(100, 100));
    }

    @Test
    public void brightnessDraggedThenScreenClosedDoesNotCrash() throws Exception {
        launchWithPhoto();
        tap(100, 100);
        ThrottledSeekbar brightness = activity.findViewById(R.id.seekbar_brightness);
        brightness.setMinFireInterval(1000); // the screen closes (some 300 ms here) before delivery
        brightness.setProgress(60);
        brightness.setProgress(70); // inside the throttle interval: delivered later
        controller.pause().stop().destroy();
        // Nulled so tearDown does not close the destroyed screen again.
        controller = null;
        // settle lets the delayed progress reach the destroyed activity; an uncaught exception
        // there would leave a .stacktrace file in the files folder, so none may exist.
        settle();
        assertEquals(0, app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace")).length);
    }

    @Test
    public void lowMemoryShowsToast() {
        // No activity is launched; the application itself reacts to low memory with the toast.
        app.onLowMemory();
        assertEquals("Android is Low on RAM", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpTutorialStepsToDoneOnPaintToolAndCloses() throws Exception {
        returningUser();
        launch();
        // The brush tool is chosen first, so the final check proves the tutorial leaves the paint
        // tool selected.
        activity.findViewById(R.id.button_brush).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Button next = showcase().findViewById(R.id.showcase_button);
        int steps = 0;
        // Next is clicked, with a second of looper time after each, until its label changes,
        // capped at 20 clicks so a label that never changes cannot loop forever; more than 5 steps
        // must have passed.
        while (next.getText().toString().equals("Next") && steps++ < 20) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("Done", next.getText().toString());
        assertTrue(steps > 5);
        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(showcase());
        assertTrue(((RadioButton) activity.findViewById(R.id.button_paint)).isChecked());

        // The tutorial can also be closed early through its close button.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        showcase().findViewById(android.R.id.closeButton).performClick();
        assertNull(showcase());
    }

    @Test
    public void shopListsThePaintingsColorMatchedToAPaint() throws Exception {
        prefs().edit().putInt("paintColor", Color.rgb(89, 80, 80)).commit(); // Red 101's color
        launchWithPhoto();
        tap(100, 100);
        shadowOf(activity).clickMenuItem(R.id.action_shop);
        // The shop is started for a result; its intent is replayed into a separately built
        // ShopActivity.
        Intent shop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());

        ShopActivity shopActivity = Robolectric.buildActivity(ShopActivity.class, shop).setup().get();
        ListFragment cart = (ListFragment) shopActivity.getFragmentManager().findFragmentById(android.R.id.content);
        // Row 1 of the cart list must name the matched paint, Red 101, and the count must read one
        // item.
        View paint = cart.getListAdapter().getView(1, null, null);
        assertTrue(((TextView) paint.findViewById(R.id.shop_item_row_title_short)).getText().toString().contains("Red 101,"));
        assertEquals("1 item", ((TextView) shopActivity.findViewById(R.id.shop_items_count)).getText().toString());
        shadowOf(shopActivity).clickMenuItem(R.id.action_cancel);
        // Cancel ends the shop with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(shopActivity).getResultCode());
    }

    // ---------------------------------------------------------------- helpers

    /** Launches PaintActivity; the user grants the storage permission when asked. */
    private void launch() throws Exception {
        // setup runs create, start, resume and visible in order; settle then lets start-up work
        // finish.
        controller = Robolectric.buildActivity(PaintActivity.class).setup();
        activity = controller.get();
        settle();
        // Only a launch that asked for permissions takes this branch; the grant is applied to the
        // shadow application and then delivered through the activity's result callback, as the
        // system would.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
            settle();
        }
    }

    private void returningUser() {
        // A stored launchCount of 1 marks a returning user, which skips the first-launch tutorial.
        prefs().edit().putInt("launchCount", 1).commit();
    }

    /** A returning user's launch, then a 1100 x 500 photo opened through menu New. */
    private void launchWithPhoto() throws Exception {
        returningUser();
        launch();
        // The left half is beige; from x 550 on it is blue.
        Bitmap room = Bitmap.createBitmap(1100, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(room);
        canvas.drawColor(WALL);
        Paint blue = new Paint();
        blue.setColor(BLUE);
        canvas.drawRect(550, 0, 1100, 500, blue);
        File photo = tmp.newFile("room.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            room.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(photo);
    }

    private void open(File photo) throws Exception {
        open(Uri.fromFile(photo));
    }

    private void open(Uri photo) throws Exception {
        // Menu New starts a chooser; its result is delivered with the photo URI as data, as a
        // gallery would return it.
        shadowOf(activity).clickMenuItem(R.id.action_new);
        settle();
        shadowOf(activity).receiveResult(lastStarted(Intent.ACTION_CHOOSER), Activity.RESULT_OK,
                new Intent().setData(photo));
        settle();
    }

    /** The last activity started for a result with this action, or null. */
    private Intent lastStarted(String action) {
        // Drains the whole started-for-result queue, so earlier intents are consumed too; the last
        // matching one wins.
        Intent last = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) {
                last = next.intent;
            }
        }
        return last;
    }

    private ImageView photoView() {
        return activity.findViewById(R.id.photo_view);
    }

    /** A touch on the photo view at a pixel of the photo. */
    private void touch(int action, int x, int y) {
        // Photo pixels are mapped through the image matrix to view coordinates, so a touch hits
        // the same pixel at any zoom or offset.
        float[] point = {x, y};
        photoView().getImageMatrix().mapPoints(point);
        photoView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
    }

    private void tap(int x, int y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // settle lets the fill finish before pixels are read.
        settle();
    }

    private int shown(int x, int y) {
        // Reads the displayed bitmap, in its own downscaled pixels.
        return ((BitmapDrawable) photoView().getDrawable()).getBitmap().getPixel(x, y);
    }

    private static boolean near(int a, int b) {
        // Each channel may differ by at most 7.
        return Math.abs(Color.red(a) - Color.red(b)) < 8 && Math.abs(Color.green(a) - Color.green(b)) < 8
                && Math.abs(Color.blue(a) - Color.blue(b)) < 8;
    }

    private ShowcaseView showcase() {
        // Only the decor view's direct children are searched; null means no tutorial is showing.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseView) {
                return (ShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private SharedPreferences prefs() {
        // The preferences file where the tests set launchCount and paintColor before a launch.
        return app.getSharedPreferences("com.prilalio.painttester", Context.MODE_PRIVATE);
    }

    /** Ten seconds of the app's time (the ad waits up to 7 s), with the background threads let run. */
    private static void settle() throws InterruptedException {
        // 20 steps of 500 ms of looper time make 10 s, and the 50 ms real sleep after each, 1 s in
        // all, gives background threads time to post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }
}
