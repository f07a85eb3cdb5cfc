/*
 * Tests PaintActivity's menu and color button, its start-up work and its background services under
 * Robolectric, each launch going through the package's launcher intent. setUp gives every test a
 * returning user with storage permissions already granted and fresh photo and FileProvider
 * statics. tearDown closes the screen, clears recorded purchases and restores the default uncaught
 * exception handler. Helpers open a generated room photo, tap the photo or the palette by
 * fraction, and settle the main looper in 500 ms steps with short real sleeps so background
 * threads can finish.
 */
package com.prilalio.painttester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.prilalio.painttester.palette.ColorPickerTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/** PaintActivity's menu, color button, start-up and background work, launched as the start does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintMenuTest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<PaintActivity> controller;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() {
        // Kept so tearDown can put it back; the uncaught exception test replaces it, and its crash
        // reaches that replacement after launch.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.prilalio.painttester", Context.MODE_PRIVATE);
        PhotoManager.currentUri = null; // a fresh process: no photo, and the provider's roots
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // in this test's dirs
        prefs.edit().putInt("launchCount", 1).commit(); // past the first launch's tutorial
        // Granted ahead, so launch never waits on a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
        // Purchases recorded by recordPurchase would otherwise reach the next test's billing flow.
        BillingClient.clearPurchases();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /** Closes the running activity, if any, and launches the app from its launcher intent. */
    private PaintActivity launch(long settleMs) throws InterruptedException {
        // Closing first means only one PaintActivity runs at a time; what it stored on pause stays
        // for the next launch.
        if (controller != null)
            controller.pause().stop().destroy();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(PaintActivity.class, launcher).setup();
        settle(settleMs);
        return controller.get();
    }

    private static void settle(long ms) throws InterruptedException {
        // Rounds up to 500 ms steps: settle(0) does nothing, settle(1000) takes two steps,
        // settle(6500) thirteen; each step also sleeps 100 ms of real time.
        for (long t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    /** The last activity started for a result, emptying the queue. */
    private static Intent lastStarted(Activity a) {
        // Returns null when nothing was started; callers also use it just to empty the queue
        // before a click.
        Intent last = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
            last = r.intent;
        return last;
    }

    /** Opens a room photo (beige wall, dark corner line, blue wall) through menu New and the chooser. */
    private void openPhoto(PaintActivity a) throws Exception {
        // 240 x 160: beige for x below 116, an 8-pixel dark line from 116 to 123, blue from 124
        // on.
        int w = 240, h = 160;
        Bitmap room = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                room.setPixel(x, y, x < 116 ? Color.rgb(200, 180, 150) : x < 124 ? Color.rgb(40, 40, 40)
                        : Color.rgb(110, 140, 190));
        File file = new File(app.getCacheDir(), "room.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            room.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Empties stale intents so the chooser from menu New is the last one taken.
        lastStarted(a);
        shadowOf(a).clickMenuItem(R.id.action_new);
        shadowOf(a).receiveResult(lastStarted(a), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Two seconds let the decode finish; the check then requires that a paint session exists.
        settle(2000);
        assertNotNull(a.paintSession);
    }

    /** A touch down and up at x, y of the view. */
    private static void touch(View v, float x, float y) throws InterruptedException {
        // Each event is recycled after dispatch; the second of settle afterwards lets posted work
        // run.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        settle(1000);
    }

    /** Taps the photo at fractions fx, fy of the image. */
    private static void tapPhoto(PaintActivity a, float fx, float fy) throws InterruptedException {
        ImageView photo = a.findViewById(R.id.photo_view);
        // Fractions of imageWidth and imageHeight, less the view's scroll, are mapped through the
        // image matrix; with an imageWidth of 240, fx 0.25 gives x 60 on the beige wall and 0.8
        // gives x 192 on the blue.
        float[] p = {a.imageWidth * fx - photo.getScrollX(), a.imageHeight * fy - photo.getScrollY()};
        photo.getImageMatrix().mapPoints(p);
        touch(photo, p[0], p[1]);
    }

    private static AlertDialog openPicker(PaintActivity a) throws InterruptedException {
        a.findViewById(R.id.button_paintcolor).performClick();
        settle(1000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ColorPickerTabHost pickerOf(AlertDialog d) {
        View v = d.findViewById(R.id.palette);
        // Climbs from the palette grid to the enclosing ColorPickerTabHost, which reports the
        // chosen color.
        while (!(v instanceof ColorPickerTabHost))
            v = (View) v.getParent();
        return (ColorPickerTabHost) v;
    }

    /** Taps the top right cell of the palette grid. */
    private static void tapPalette(AlertDialog d) throws InterruptedException {
        View palette = d.findViewById(R.id.palette);
        // 95% across and 5% down reaches the top right cell.
        touch(palette, palette.getWidth() * 0.95f, palette.getHeight() * 0.05f);
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // The button's effects are posted, so the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int buttonColor(PaintActivity a) {
        return ((ColorDrawable) a.findViewById(R.id.button_paintcolor).getBackground()).getColor();
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    @Test
    public void colorButtonPicksFromPaintPaletteOrCustomColor() throws Exception {
        PaintActivity a = launch(3000);
        AlertDialog d = openPicker(a);
        ColorPickerTabHost picker = pickerOf(d);
        TabWidget tabs = d.findViewById(android.R.id.tabs);
        // Two tabs: the paint palette and a custom color.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Paint Palette", ((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText());
        assertEquals("Custom Color", ((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText());

        // each group's grid comes from the product database, its cells named after paints
        TextView name = d.findViewById(R.id.color_panel_new_text);
        Set<Integer> colors = new HashSet<>();
        // For each of the 8 color groups, the top right cell is tapped, the picker's color
        // collected and the name panel must show a paint name, not Custom; eight distinct colors
        // show that each group has its own grid.
        for (int group : new int[]{R.id.palette_group_red, R.id.palette_group_orange, R.id.palette_group_yellow,
                R.id.palette_group_green, R.id.palette_group_blue, R.id.palette_group_purple,
                R.id.palette_group_brown, R.id.palette_group_gray}) {
            d.findViewById(group).performClick();
            tapPalette(d);
            colors.add(picker.getColor());
            assertFalse(name.getText().toString().isEmpty());
            assertNotEquals("Custom", name.getText().toString());
        }
        assertEquals(8, colors.size());

        View custom = d.findViewById(R.id.color_picker_view);
        // The custom picker stays hidden until its tab is clicked.
        assertFalse(custom.isShown());
        tabs.getChildTabViewAt(1).performClick();
        settle(500);
        assertTrue(custom.isShown());
        // A touch at 30% across and 40% down picks a color none of the palette cells gave, named
        // Custom.
        touch(custom, custom.getWidth() * 0.3f, custom.getHeight() * 0.4f);
        int chosen = picker.getColor();
        assertFalse(colors.contains(chosen));
        assertEquals("Custom", name.getText().toString());
        // OK applies the color to the button; pausing stores it under paintColor.
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(chosen, buttonColor(a));
        controller.pause();
        assertEquals(chosen, prefs.getInt("paintColor", 0));
    }

    @Test
    public void longPressOnColorButtonOffersThePaintingsColors() throws Exception {
        PaintActivity a = launch(3000);
        openPhoto(a);
        // The starting paint color is used on the beige wall at x 0.25.
        int first = buttonColor(a);
        tapPhoto(a, 0.25f, 0.5f);
        AlertDialog picker = openPicker(a);
        // A red group color then paints the blue wall at x 0.8, giving the painting two colors.
        picker.findViewById(R.id.palette_group_red).performClick();
        tapPalette(picker);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        int second = buttonColor(a);
        assertNotEquals(first, second);
        tapPhoto(a, 0.8f, 0.5f);

        // A long press must be consumed and open a dialog of buttons, one per color in the
        // painting, each tagged with its color int.
        assertTrue(a.findViewById(R.id.button_paintcolor).performLongClick());
        settle(500);
        AlertDialog recent = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup buttons = (ViewGroup) recent.findViewById(R.id.color_buttons_button).getParent();
        Set<Object> offered = new HashSet<>();
        View firstButton = null;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            offered.add(buttons.getChildAt(i).getTag());
            if (Integer.valueOf(first).equals(buttons.getChildAt(i).getTag()))
                firstButton = buttons.getChildAt(i);
        }
        // Exactly the two colors used are offered; clicking the first one's button sets it back on
        // the color button.
        assertEquals(Set.of(first, second), offered);
        firstButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, buttonColor(a));
    }

    @Test
    public void inviteStartsAppInviteAndCountsTheInvitations() throws Exception {
        PaintActivity a = launch(1000);
        // Empties earlier intents so the invite is the one taken.
        lastStarted(a);
        shadowOf(a).clickMenuItem(R.id.action_invite);
        Intent invite = lastStarted(a);
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.getAction());
        assertEquals(a.getString(R.string.action_invite), invite.getStringExtra(AppInviteInvitation.EXTRA_TITLE));
        assertEquals(a.getString(R.string.invitation_message), invite.getStringExtra(AppInviteInvitation.EXTRA_MESSAGE));
        // Two invitation ids in the result must be counted and logged as quantity=2.
        shadowOf(a).receiveResult(invite, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[]{"i1", "i2"}));
        assertTrue(logged("FirebaseAnalytics", "name=invite_success, params=Bundle[{quantity=2}]"));
    }

    /** Menu Upgrade, then the product dialog's Upgrade button. */
    private static void upgrade(PaintActivity a) throws InterruptedException {
        shadowOf(a).clickMenuItem(R.id.action_upgrade);
        settle(500);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        // The product dialog shows the upgrade's title and price; its positive button starts the
        // purchase.
        assertEquals("Upgrade (Paint Tester)", shadowOf(details).getTitle().toString());
        assertTrue(shadowOf(details).getMessage().toString().contains("$2.99"));
        press(details, AlertDialog.BUTTON_POSITIVE);
        settle(500);
    }

    @Test
    public void upgradeUnpaidKeepsAdsPurchasedRemovesThemAndMeasuresQuality() throws Exception {
        PaintActivity a = launch(3000);
        upgrade(a);
        // the stand-in answers unpaid: nothing changes
        assertFalse(prefs.getBoolean("p.upgrade", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView_parent).getVisibility());
        // maxDimension stays at 1024 and no device is recorded, so no quality measurement was
        // kept.
        assertEquals(1024, PhotoManager.maxDimension);
        assertNull(prefs.getString("hiResMaxDimensionDevice", null));

        // With a purchase recorded, the next flow in the same session reports it.
        BillingClient.recordPurchase("upgrade");
        upgrade(a); // the same session: the flow answers with the purchase
        assertTrue(prefs.getBoolean("p.upgrade", false));
        assertEquals(View.GONE, a.findViewById(R.id.adView_parent).getVisibility());
        // A fresh menu built after the purchase leaves out Upgrade but keeps Invite.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_upgrade));
        assertNotNull(menu.findItem(R.id.action_invite));
        // the speed test's quality, kept for this device
        assertEquals(prefs.getInt("hiResMaxDimension", -1), PhotoManager.maxDimension);
        assertEquals(Build.FINGERPRINT, prefs.getString("hiResMaxDimensionDevice", null));
        // The measured dimension is kept under hiResMaxDimension with Build.FINGERPRINT beside it,
        // and lies between 1024 and 2048.
        assertTrue(PhotoManager.maxDimension >= 1024 && PhotoManager.maxDimension <= 2048);
    }

    @Test
    public void ratePromptOnThirdLaunchWithPhotoNoThanksRemembered() throws Exception {
        // setUp stored launchCount 1, so this launch is the second; the photo opened here is
        // restored on the next.
        openPhoto(launch(1000));
        launch(1000); // the third launch: the photo comes back
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals("Like Paint Tester?", shadowOf(rate).getTitle().toString());
        assertEquals("Rate", rate.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Remind Me Later", rate.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("No Thanks", rate.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // No Thanks is stored as ratePromptNoThanks.
        press(rate, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("ratePromptNoThanks", false));

        launch(1000);
        // No new dialog appears on the fourth launch: the latest is still the dismissed prompt.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(rate.isShowing());
    }

    @Test
    public void adHostShowsAdAfterConfigWaitFollowsLifecycleInterstitialAfterSave() throws Exception {
        PaintActivity a = launch(0);
        AdHostView host = a.findViewById(R.id.ad_host);
        // 6.5 s is short of the 7 s the host waits for remote config, so no ad yet; 1.5 s more
        // passes it.
        settle(6500);
        assertNull(host.adLayout); // still waiting for the remote config
        settle(1500);
        assertNotNull(host.adLayout);
        // android_ads_native_pct 0.5 by default: either kind, shown in the host
        if (logged("AdMob", "Native Ad")) {
            assertNotNull(host.findViewById(R.id.native_ad));
        } else {
            assertTrue(logged("AdMob", "Banner Ad"));
            assertTrue(ShadowLog.getLogsForTag("AdMob").stream().anyMatch(i -> i.msg.equals("onAdLoaded")));
            assertNotNull(host.findViewById(R.id.adView));
        }
        // state follows the activity: 0 while paused, 1 once resumed.
        controller.pause();
        assertEquals(0, host.state);
        controller.resume();
        assertEquals(1, host.state);

        openPhoto(a);
        // An interstitial loads once a photo is open but opens only on Save.
        assertTrue(logged("AdMob", "interstitial.onAdLoaded"));
        assertFalse(logged("AdMob", "interstitial.onAdOpened"));
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(logged("AdMob", "interstitial.onAdOpened"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nativeAdLoadsOnMainThreadItsBodyLinesRotateUntilClosed() throws Exception {
        PaintActivity a = launch(0);
        AdHostView host = a.findViewById(R.id.ad_host);
        // an ad layout just inflated, its body lines not yet set: nothing to rotate to
        View blank = LayoutInflater.from(a).inflate(R.layout.ad_native_content, host, false);
        host.addView(blank);
        // Half a second of rotation must leave the unset body line invisible.
        settle(500);
        assertEquals(View.INVISIBLE, blank.findViewById(R.id.native_body1).getVisibility());
        host.removeView(blank);

        // remote config picks the native ad every time
        ((Map<String, String>) ReflectionHelpers.getField(a.remoteConfig, "values")).put("android_ads_native_pct", "1");
        // 8 s passes the config wait and loads the native ad, whose first body line is shown.
        settle(8000);
        View body = host.findViewById(R.id.native_body1);
        assertEquals(View.VISIBLE, body.getVisibility());
        NativeRotatingText rotating = (NativeRotatingText) body.getParent();
        // Destroying the screen must cancel the rotation timer; a cancelled java.util.Timer throws
        // IllegalStateException on any schedule.
        controller.pause().stop().destroy();
        controller = null;
        assertThrows(IllegalStateException.class, () -> rotating.rotationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0)); // the rotation's timer was cancelled with the screen
    }

    @Test
    public void remoteConfigDefaultsFetchAndAnalyticsEvents() throws Exception {
        PaintActivity a = launch(1000);
        // the values of res/xml/remote_config_defaults.xml
        assertEquals(0.5, a.remoteConfig.getDouble("android_ads_native_pct"), 0);
        assertEquals(30, a.remoteConfig.getLong("android_ads_native_refresh"));
        assertTrue(a.remoteConfig.getBoolean("not_churn"));
        assertFalse(a.remoteConfig.getBoolean("isLoaded"));
        // The fetch completes within the second of settling and is logged; About then logs its own
        // analytics event.
        assertTrue(a.configFetched);
        assertTrue(logged("FirebaseAnalytics", "RemoteConfig Fetch Succeeded"));
        shadowOf(a).clickMenuItem(R.id.action_about);
        assertTrue(logged("FirebaseAnalytics", "Logging event: name=about"));
    }

    @Test
    public void uncaughtExceptionWritesStacktraceAndReachesPreviousHandler() throws Exception {
        AtomicReference<Throwable> handed = new AtomicReference<>();
        // Installed before launch; the crash below must still arrive here once the app's start-up
        // has run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.set(e));
        launch(1000);
        RuntimeException crash = new IllegalStateException("paint spilled");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        // join waits for the thread to die, by which time the handlers have run.
        thread.start();
        thread.join();
        assertSame(crash, handed.get());
        // Exactly one .stacktrace file in the files folder: it opens with Package: and the package
        // name and holds the exception's message.
        File[] traces = app.getFilesDir().listFiles((dir, n) -> n.endsWith(".stacktrace"));
        assertEquals(1, traces.length);
        String trace = new String(Files.readAllBytes(traces[0].toPath()));
        assertTrue(trace.startsWith("Package: " + app.getPackageName()));
        assertTrue(trace.contains("IllegalStateException: paint spilled"));
    }
}
