/*
 * Lets the user pick a photo from the camera, the gallery, a file, a web address or a content
 * provider, then paint over it with brush, eraser, fill and tape tools and save or share the
 * result. A photo chosen in onActivityResult is imported through PhotoManager, and loadPhotoBitmap
 * decodes it into a new paintSession; onTouch maps each finger position to bitmap pixels and sends
 * it to that session for the selected tool. onPause writes the session's action log, and onCreate
 * replays it, so edits survive a restart. Billing callbacks set the upgraded flag, which hides ads
 * and raises the largest photo dimension used for later loads.
 */
package com.prilalio.painttester;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.prilalio.painttester.palette.ColorPickerTabHost;
import com.prilalio.painttester.palette.PaletteCache;
import com.prilalio.painttester.palette.RenderScriptPaletteCache;
import com.prilalio.painttester.shop.ProductDatabase;
import com.prilalio.painttester.shop.ShopActivity;
import com.prilalio.util.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own touch listener for the photo view and its own billing callback, so taps
 * on the photo and purchase results both land in this class.
 */
public class PaintActivity extends RemoteConfigActivity
		implements View.OnTouchListener, BillingManager.BillingCallback {

	//---------------------------------------------------------------------
	// Members
	//---------------------------------------------------------------------
	private ZoomPanImageView photoView;
	/**
	 * The three tool seek bars are shown one at a time by updateToolVisibility, and onTouch reads
	 * their progress when it sizes a stroke.
	 */
	private SeekBar brushSizeSeekBar;
	private SeekBar fillAreaSeekBar;
	private SeekBar eraserSizeSeekBar;
	/**
	 * Assigned only late in onCreate, after the saved photo has been loaded, so loadPhotoBitmap
	 * touches it only while activityVisible is true.
	 */
	private SeekBar brightnessSeekBar;
	/**
	 * Created by setupAds only for users who have not upgraded; null otherwise. Every use checks
	 * for null first.
	 */
	private AdHostView adHostView;
	/**
	 * Built once in setupAds and reused for every interstitial load, including the retries.
	 */
	private AdRequest adRequest;
	private InterstitialAd interstitialAd;
	
	/**
	 * Null until a photo has been decoded. Every tool handler, dialog and save path checks it
	 * before use, except undo.
	 */
	RenderScriptPainter paintSession;
	/**
	 * The camera's output file for a pick that is still pending. It is set by launchPhotoPicker,
	 * kept across recreation by onSaveInstanceState, and cleared once the camera result is
	 * handled. While it is non-null, onStart does not start another pick.
	 */
	File photoFile;
	/**
	 * Size of the loaded bitmap in pixels, set by loadPhotoBitmap; onTouch treats points outside
	 * 0..width-1 and 0..height-1 as off the image.
	 */
	int imageWidth;
	int imageHeight;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final int REQUEST_CHOOSE_PHOTO = 1;
	final int REQUEST_SHARE = 2;
	final int REQUEST_INVITE = 3;
	final int REQUEST_SHOP = 4;

	/**
	 * Dialog ids for showDialog. The error dialogs use 257 to 261 and the others start at 4097;
	 * onCreateDialog switches on them.
	 */
	private final int DIALOG_PHOTO_ERROR = 257;
	private final int DIALOG_SAVE_ERROR = 258;
	private final int DIALOG_SHARE_ERROR = 259;
	private final int DIALOG_INIT_ERROR = 260;
	private final int DIALOG_UPGRADE_ERROR = 261;
	private final int DIALOG_ABOUT = 4097;
	private final int DIALOG_SAVE_PROMPT = 4098;
	private final int DIALOG_COLOR_PICKER = 4099;
	private final int DIALOG_RECENT_COLORS = 4100;
	private final int DIALOG_RATE = 4101;
	private final int DIALOG_UPGRADE = 4102;

	private String testDeviceIds[] = {
			"00:00:5e:00:53:01",
			"00:00:5e:00:53:02"
	};

	/**
	 * Fill tolerance after the square-root mapping in the fill seek bar listener, so it stays
	 * within 0..100 for slider input.
	 */
	private int fillTolerance = 50;
	private final int DEFAULT_BRUSH_SIZE = 20;
	private final int DEFAULT_ERASER_SIZE = 20;
	private PaletteCache paletteCache;

	/**
	 * Current paint color, stored in preferences on each onPause and read back in onCreate; the
	 * color button's background always shows it.
	 */
	private int paintColor = Color.rgb(56, 172, 192);
	private int brightness = 50;

	/**
	 * True from the end of onStart until onStop. loadPhotoBitmap and setupAds use it to tell
	 * whether the views are ready for direct updates.
	 */
	private boolean activityVisible = false;
	/**
	 * Set true only from the ProductDatabase open callback when iapAvailable is true, and reset
	 * when openShop fails; onCreateOptionsMenu removes the shop item while it is false.
	 */
	private boolean shopEnabled = false;
	private boolean iapAvailable = false;
	private ProductDatabase shopManager;
	boolean firstLaunch = false;
	private BillingManager purchaseManager;
	/**
	 * Mirrors whether the upgrade product is purchased; it is refreshed in onCreate, onStart and
	 * onPurchasesChanged.
	 */
	private boolean upgraded = false;
	private final String UPGRADE_PRODUCT = "upgrade";
	/**
	 * Largest photo dimension, in pixels, used for users who have not upgraded. MAX_QUALITY_HIGH
	 * is overwritten from getHiResQuality and used once the upgrade is bought.
	 */
	private final int MAX_QUALITY_LOW = 1024;
	private int MAX_QUALITY_HIGH = 2048;
	/**
	 * While true, showInterstitial does nothing. It is set by startTutorial and cleared by the
	 * tutorial's dismiss listener.
	 */
	boolean tutorialRunning = false;
	String savedLogString = null; // null when photo has been modified
	Intent pendingIntent = null; // for passing intent to resume after permission granted

	/**
	 * The PERMISSION_ codes tell onRequestPermissionsResult which action to resume once storage
	 * access is answered.
	 */
	final PermissionHelper permissionHelper = new PermissionHelper(this);
	final int PERMISSION_SAVE = 2;
	final int PERMISSION_OPEN = 3;
	final int PERMISSION_START = 1;

	/**
	 * Only read in onSaveInstanceState.
	 */
	Location lastLocation = null;
	/**
	 * Gates the banner's pause and resume so they run only after setupAds has loaded it and before
	 * onDestroy destroys it.
	 */
	boolean bannerActive = false;
	
	//---------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------
	private void toBitmapCoords(float coords[], int result[]) {
		// Inverts the view's image matrix so it maps view points back to bitmap points, then adds
		// the scroll offset. If photoView is null, result keeps whatever the caller put in it.
		Matrix m = new Matrix();

		if (photoView != null) {
			Matrix imgMatrix = photoView.getImageMatrix();
			imgMatrix.invert(m);
			m.postTranslate(photoView.getScrollX(), photoView.getScrollY());
			m.mapPoints(coords);
		
			// Adding 0.5 before the int cast rounds non-negative values to the nearest pixel, for
			// example 12.6 becomes 13 and 12.4 becomes 12.
			result[0] = (int)( coords[0] + 0.5 );
			result[1] = (int)( coords[1] + 0.5 );
		}
	}

	/**
	 * Loads the banner with the keyword list, builds the shared interstitial request and schedules
	 * the first interstitial load. Marks the banner active so onPause and onResume start driving
	 * it.
	 */
	@SuppressLint({"JavascriptInterface", "NewApi", "SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void setupAds(Bundle savedInstanceState) {

		final String[] keywords = {
				"paint", "color", "decorating", "style", "home improvement", "house",
				"DIY", "do it yourself", "remodel", "redecorate", "sherwin williams",
				"behr", "valspar"};

		adHostView = findViewById(R.id.ad_host);
		adHostView.loadAd(keywords, remoteConfig, activityVisible);

		// interstitial ad
		adRequest = AdHostView.buildAdRequest(keywords);

		// The first interstitial load is delayed by 5000 ms on the main looper; later loads are
		// started from the ad listener itself.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				loadInterstitial();
			}
		}, 5000);

		// The banner is resumed at once only if the activity is already visible; otherwise the
		// next onResume does it.
		bannerActive = true;
		if (activityVisible)
			adHostView.resume();

	}
	
	/**
	 * When promptToSave is true and the session has changes that differ from the last saved log,
	 * the user is asked to save first. The prompt's buttons call back with promptToSave false.
	 */
	private void launchPhotoPicker(boolean promptToSave) {
		
		// A session that reports no modification skips the prompt entirely, and so does having no
		// session at all.
		if (promptToSave && paintSession != null && paintSession.isModified()) {
			// savedLogString holds the session's log string from the last save. An equal log
			// means nothing changed since that save.
			if (savedLogString == null || !savedLogString.equals(paintSession.toLogString(false)))
				showDialog(DIALOG_SAVE_PROMPT);
			else
				launchPhotoPicker(false);
			// Both outcomes above end this call: the prompt's buttons or the recursive call go on
			// with the pick.
			return;
		}
		
		// photoFile must be set before the chooser starts, because the camera branch of
		// onActivityResult reads it to find the captured image.
		try {
			// create temp file from which to import photo
			//
			photoFile = PhotoManager.getImportTarget();
		} catch (FileNotFoundException ex) {
			showDialog(DIALOG_INIT_ERROR);
			return;
		}

		// camera intent
		//
		Uri outputFileUri = PaintTesterProvider.getUriForFile(this, "com.prilalio.painttester.fileprovider", photoFile);
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		cameraIntent.putExtra("return-data", true);
		cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// grant the output uri to every camera app
		List<ResolveInfo> resInfoList = getPackageManager()
				.queryIntentActivities(cameraIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			// Both write and read access are granted to each package that can handle the capture
			// intent, because the chooser may start any of them.
			grantUriPermission(packageName, outputFileUri,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);

			Log.i("Photo", "Granting camera permssion to: " + packageName);
		}

		// gallery intent
		//
		final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");

		// chooser with camera intent as an extra
		//
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra("return-data", true);
		chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
		chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_photo));

		Intent[] initialIntents = {cameraIntent};

		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
		}

		// do it.
		//
		startActivityForResult(chooser, REQUEST_CHOOSE_PHOTO);
	}

	/**
	 * Converts a length in view pixels into bitmap pixels by dividing by the image matrix's X
	 * scale, rounding to nearest. For example, with the photo shown at scale 0.5, 40 view pixels
	 * become 80 bitmap pixels. Only the X scale is read.
	 */
	private int toImageScale(int viewPixels) {

		float[] matrixValues = new float[9];
		Matrix m = photoView.getImageMatrix();
		m.getValues(matrixValues);

		float imageScaleX = matrixValues[Matrix.MSCALE_X];

		return (int)(viewPixels / imageScaleX + 0.5);
	}

	/**
	 * Works out the largest photo dimension for upgraded users. When the device check fails, it
	 * returns 1024 below Android M and 2048 otherwise. When invalidate is true and no value is
	 * cached, or the cache was made under a different build fingerprint, it runs the paint speed
	 * test, clamps the result to 1024..2048 and stores it with the fingerprint. In every other
	 * case it returns the cached value, falling back to the current MAX_QUALITY_HIGH.
	 */
	private int getHiResQuality(boolean invalidate) {

		Log.i("PaintActivity","getSavedHiResQuality: shouldDetect = " + invalidate);
		SharedPreferences theSharedPreferences;
		theSharedPreferences = getSharedPreferences(
				"com.prilalio.painttester", MODE_PRIVATE);

		int hiRes = 2048;

		// option 1: not supported at all
		//
		if (!HuaweiCheck.isNotHuaweiOnMarshmallow()) {
			Log.i("PaintActivity", "getSavedHiResQuality: NOT SUPPORTED");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				hiRes = MAX_QUALITY_LOW;
		}

		else {

			// option 2: invalidate and look up
			//
			if (invalidate
				&& (theSharedPreferences
					.getInt("hiResMaxDimension", -1) == -1
				|| !theSharedPreferences.getString("hiResMaxDimensionDevice", "")
					.equals(Build.FINGERPRINT))) {

				Log.i("PaintActivity", "getSavedHiResQuality: detecting...");
				hiRes = PaintSpeedTest.measurePaintSpeed(this);
				// Clamping example: a measured 3000 becomes 2048, and a measured 600 becomes 1024.
				hiRes = Math.max(MAX_QUALITY_LOW, hiRes);
				hiRes = Math.min(hiRes, 2048);
				// The fingerprint is stored with the value, so a system update triggers a new
				// measurement the next time invalidate is true.
				theSharedPreferences.edit()
					.putInt("hiResMaxDimension", hiRes)
					.putString("hiResMaxDimensionDevice", Build.FINGERPRINT)
					.apply();

			}

			// option 3: look up only
			//
			else {
				Log.i("PaintActivity", "getSavedHiResQuality: using cached");
				hiRes = theSharedPreferences.getInt("hiResMaxDimension", MAX_QUALITY_HIGH);
			}

			Log.i("PaintActivity", "getSavedHiResQuality: result = " + hiRes);
		}

		return hiRes;

	}

	/**
	 * Maps seek bar progress to an on-screen diameter in pixels. Progress is clamped to 1..100,
	 * and the diameter in dp is 10 + 2 × progress. For example, progress 20 gives 50 dp, which is
	 * 100 px at density 2.0. Progress 0 is treated as 1, giving 12 dp.
	 */
	private int brushSizeToPixels(int size) {

		int maxLevel = 100;
		size = Math.min(Math.max(1, size), maxLevel);

		int dpPerLevel = 2;
		int baseDp = 10;
		int diameterDp = baseDp + size * dpPerLevel;

		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				diameterDp, getResources().getDisplayMetrics());
	}

	/**
	 * Resets every tool control to its hidden default, then reveals the one for the checked tool.
	 * With no tool checked, the title stays visible but all seek bars remain hidden.
	 */
	private void updateToolVisibility() {
		RadioGroup toolsGroup = findViewById(R.id.tools_group);
		TextView seekbarTitle = findViewById(R.id.seekbar_title);
		View layoutSeekbars = findViewById(R.id.layout_seekbars);
		View buttonClearTape = findViewById(R.id.button_clear_tape);

		layoutSeekbars.setVisibility(View.VISIBLE);
		seekbarTitle.setVisibility(View.VISIBLE);
		buttonClearTape.setVisibility(View.GONE);
		fillAreaSeekBar.setVisibility(View.GONE);
		brushSizeSeekBar.setVisibility(View.GONE);
		eraserSizeSeekBar.setVisibility(View.GONE);

		int checkedButtonId = toolsGroup.getCheckedRadioButtonId();

		switch (checkedButtonId) {
			case R.id.button_brush:
				brushSizeSeekBar.setVisibility(View.VISIBLE);
				seekbarTitle.setText(R.string.brush_size);
				break;
			case R.id.button_eraser:
				eraserSizeSeekBar.setVisibility(View.VISIBLE);
				seekbarTitle.setText(R.string.eraser_size);
				break;
			case R.id.button_paint:
				fillAreaSeekBar.setVisibility(View.VISIBLE);
				seekbarTitle.setText(R.string.fill_area);
				break;
			// The tape tool has no seek bar; it shows the clear-tape button and hides the title
			// instead.
			case R.id.button_tape:
				seekbarTitle.setVisibility(View.GONE);
				buttonClearTape.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * Pushes the session's current output bitmap into the view and shows the undo button only when
	 * the session reports changes. It is also the painter's work-done listener, so it runs after
	 * each batch of queued work.
	 */
	private void refreshPaintImage() {
		
		if (paintSession != null) {
			Bitmap bitmap = paintSession.getOutputBitmap();

			photoView.setImageBitmap(bitmap);

			boolean modified = paintSession.isModified();
			findViewById(R.id.button_undo).setVisibility(modified ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Saves the painted photo to Pictures without its tape overlay. When storage permission is
	 * missing, it asks for it and returns; PERMISSION_SAVE in onRequestPermissionsResult calls
	 * this method again once access is granted.
	 */
	private void savePhoto() {
		if (paintSession != null) {

			if (permissionHelper.needsStoragePermission()) {
				permissionHelper.requestStoragePermission(PERMISSION_SAVE);
				return;
			}

			// The timestamp gives each save its own file name, for example
			// paint_tester_2024-05-01-14-30-05.
			String timestamp = DateFormat.format("yyyy-MM-dd-kk-mm-ss", new java.util.Date()).toString();

			try {

				// save log and path to detect future modifications
				//
				String savedLog = paintSession.toLogString(false);

				// clearTape is paired with the undo after writing, so the saved bitmap is rendered
				// without tape and the session is restored afterwards, also when writing fails.
				// The same pairing is used in sharePhoto.
				paintSession.clearTape();
				paintSession.toLogString(false); // waits for the queued clearTape
				Bitmap b = paintSession.getOutputBitmap();
				try {
					PhotoManager.saveToPictures(b, "paint_tester_" + timestamp);
				} finally {
					paintSession.undo();
					refreshPaintImage();
				}
				// Reached only when the write succeeded, because an IOException skips it; a failed
				// save therefore still counts as unsaved.
				savedLogString = savedLog;

				Toast.makeText(this, R.string.save_done, Toast.LENGTH_LONG).show();

				// Upgraded users never see the interstitial after saving.
				if (!upgraded) {
					showInterstitial();
				}
			} catch (IOException e) {
				Bundle bundle = new Bundle();
				bundle.putString("error_class", e.getClass().toString());
				bundle.putString("error_message", e.getMessage());
				analytics.logEvent("error_save", bundle);
				e.printStackTrace();
				showDialog(DIALOG_SAVE_ERROR);
			}
		}
	}


	/**
	 * Renders the session with a watermark and without tape, writes it as a JPEG and offers it to
	 * other apps through the file provider with read access granted. Unlike savePhoto, it does not
	 * ask for storage permission first. When the chooser returns, the REQUEST_SHARE branch clears
	 * PhotoManager's export directory.
	 */
	private void sharePhoto() {

		if (paintSession != null) {

			String timestamp = DateFormat.format("yyyy-MM-dd-kk-mm-ss", new java.util.Date()).toString();

			try {

				paintSession.clearTape();
				Bitmap b = paintSession.renderWithWatermark();

				File photo;
				try {
					photo = PhotoManager.saveJpeg(b, "paint_tester_" + timestamp);
				} finally {
					paintSession.undo();
					refreshPaintImage();
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				Uri finalUri = FileProvider.getUriForFile(this, "com.prilalio.painttester.fileprovider", photo);
				shareIntent.putExtra(Intent.EXTRA_STREAM, finalUri);
				shareIntent.setType("image/*");
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				startActivityForResult(
						Intent.createChooser(
								shareIntent,
								getString(R.string.action_share)
						),
						REQUEST_SHARE
				);

			} catch (IOException e) {
				Bundle bundle = new Bundle();
				bundle.putString("error_class", e.getClass().toString());
				bundle.putString("error_message", e.getMessage());
				analytics.logEvent("error_share", bundle);
				e.printStackTrace();
				showDialog(DIALOG_SHARE_ERROR);
			}
		}
	}
	
	private void showAboutDialog() {
		showDialog(DIALOG_ABOUT);
	}

	/**
	 * The result comes back in onActivityResult under REQUEST_INVITE, where the number of sent
	 * invitations is logged.
	 */
	private void inviteFriends() {
		Intent intent =
				new AppInviteInvitation.IntentBuilder(getString(R.string.action_invite))
						.setMessage(getString(R.string.invitation_message))
						.build();
		startActivityForResult(intent, REQUEST_INVITE);
	}

	/**
	 * Picks the ad unit id by API level: one id below Android M and another from M on.
	 */
	private InterstitialAd initInterstitial() {

		InterstitialAd ad = new InterstitialAd(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			ad.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID_PRE_M");
		else
			ad.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

		return ad;
	}

	/**
	 * Shows the interstitial only if one has finished loading and no tutorial is running;
	 * otherwise it does nothing and nothing is queued for later.
	 */
	private void showInterstitial() {

		if (!tutorialRunning) {
			if (interstitialAd != null && interstitialAd.isLoaded())
				interstitialAd.show();
		}

	}

	/**
	 * Replaces interstitialAd with a new ad and starts loading it. The listener reloads after the
	 * ad is closed and retries 10 s after a failure, so a fresh ad is usually ready for the next
	 * showInterstitial.
	 */
	private void loadInterstitial() {

		interstitialAd = initInterstitial();

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.i("AdMob", "interstitial.onAdFailedToLoad");
				// retry after 10 seconds, once; not after the activity is gone
				final Timer retryTimer = new Timer();
				retryTimer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								// Cancelling inside the task ends the timer's background thread
								// after this single run.
								retryTimer.cancel();
								// must call on UI thread
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isDestroyed())
											loadInterstitial();
									}
								});
							}
						},
						10000
				);

				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLeftApplication() {
				Log.i("AdMob", "interstitial.onAdLeftApplication");
				super.onAdLeftApplication();
			}

			@Override
			public void onAdLoaded() {
				Log.i("AdMob", "interstitial.onAdLoaded");
				Log.d("AdMob", "interstitial = " + interstitialAd);
				super.onAdLoaded();
			}

			@Override
			public void onAdOpened() {
				Log.i("AdMob", "interstitial.onAdOpened");
				super.onAdOpened();
			}

			@Override
			public void onAdClosed() {
				Log.i("AdMob", "interstitial.onAdClosed");
				// A shown interstitial cannot be shown again, so a new one is loaded as soon as it
				// closes.
				loadInterstitial();
				super.onAdClosed();
			}
		});

		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Opens the app's store page. The market: URI is tried first, and any exception, such as no
	 * app handling that scheme, retries once with the web URL. A failure of the web URL is
	 * ignored, because market is then false.
	 */
	public void openStore(boolean market) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (market)
				intent.setData(Uri.parse("market://details?id=com.prilalio.painttester"));
			else
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.prilalio.painttester"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception ex) {
			if (market)
				openStore(false);
		}
	}

	/**
	 * A non-zero result means the request failed at once and is handled like a details error. On
	 * success, the details arrive later through onSkuDetailsLoaded.
	 */
	public void startUpgradeFlow() {
		int result = purchaseManager.querySkuDetails(UPGRADE_PRODUCT);
		if (result != 0)
			onSkuDetailsError(result);
	}

//	------------------------------------------------------------------------
//	BillingCallback
//	------------------------------------------------------------------------
	@Override
	public void onPurchasesChanged() {
		// Runs whenever the purchase state changes. Ads are created lazily for users who have not
		// upgraded and released for those who have, and the ad area is shown or hidden to match.
		upgraded = purchaseManager.isPurchased(UPGRADE_PRODUCT);

		if (!upgraded) {
			if (adHostView == null)
				setupAds(null);
		}

		if (upgraded) {
			if (adHostView != null)
				adHostView.release();
		}

		if (adHostView != null)
			findViewById(R.id.adView_parent).setVisibility(upgraded ? View.GONE : View.VISIBLE);

		// Passing true allows the speed test to run here when no cached value exists for this
		// build; the result feeds maxDimension for photos loaded later.
		MAX_QUALITY_HIGH = getHiResQuality(true);
		PhotoManager.maxDimension = upgraded ? MAX_QUALITY_HIGH : MAX_QUALITY_LOW;

		// required for updating menu items
		invalidateOptionsMenu();
	}

	@Override
	public void onPurchaseError(int result) {

		// Any result except 1 is reported as an error.
		if (result != 1)
			PaintTesterApplication.reportError(
					"onInAppPurchaseError",
					new Exception(result + "")
			);

	}

	@Override
	public void onSkuDetailsError(int result) {
		// Neither the dialog nor the report happens for result 1 or while the activity is
		// finishing.
		if (result != 1 && !isFinishing()) {
			showDialog(DIALOG_UPGRADE_ERROR);
			PaintTesterApplication.reportError(
					"onInAppPurchaseProductResponseError",
					new Exception(result + "")
			);
		}
	}

	@Override
	public void onSkuDetailsLoaded(Bundle skuDetails) {
		// The details bundle becomes the dialog arguments; DIALOG_UPGRADE reads its title, message
		// and price keys.
		if (!isFinishing())
			showDialog(DIALOG_UPGRADE, skuDetails);
	}

//	------------------------------------------------------------------------
//	Click handlers
//	------------------------------------------------------------------------
	void onToolTapped(View v) {
		// no-op
	}
	
	/**
	 * Marks the tutorial as running, which holds back interstitials until the dismiss listener
	 * clears the flag, and logs whether it ended or was cancelled. shopEnabled is passed along as
	 * its value at this moment.
	 */
	public void startTutorial() {

		analytics.logEvent("tutorial_begin", null);

		tutorialRunning = true;

		TutorialController tutorial = new TutorialController(
				this,
				true,
				shopEnabled,
				new TutorialController.DismissListener() {
					@Override
					public void onTutorialFinished(boolean isCancelled) {
						if (!isCancelled)
							analytics.logEvent("tutorial_complete", null);
						else
							analytics.logEvent("tutorial_cancelled", null);
						tutorialRunning = false;
					}
				}
		);
		tutorial.start();
	}

	/**
	 * Click handler for the clear-tape button; it does nothing when no photo is loaded.
	 */
	public void clearTape(View v) {
		if (paintSession != null)
			paintSession.clearTape();
	}

	public void colorLongPress(View v) {
		showDialog(DIALOG_RECENT_COLORS);
	}

	/**
	 * When a session exists, commitFill is called on it before the picker opens. The picker
	 * changes paintColor only when OK is pressed.
	 */
	public void colorOnClick(View v) {

		if (paintSession != null)
			paintSession.commitFill();
		onToolTapped(v);
		showDialog(DIALOG_COLOR_PICKER);
	}

	/**
	 * Opens the shop with one paint product per session color, falling back to the current paint
	 * color when the session has none. Each paint entry is a bundle holding the matched product
	 * and quantity 1, keyed by its index ("0", "1", ...). Accessories follow with quantity 0. If
	 * the product database throws IOException, the shop is disabled and nothing is started.
	 */
	public void openShop() {

		Intent shopIntent;

		shopIntent = new Intent(this, ShopActivity.class);

		Integer[] colors = null;

		if (paintSession != null) {
			colors = paintSession.getColors();
		}

		if (colors == null || colors.length == 0) {
			colors =  new Integer[] {paintColor};
		}
		try {
			Bundle shopProducts = new Bundle();
			Bundle products = new Bundle();
			for (int i=0; i<colors.length; ++i) {

				// Locale.US keeps the keys as plain ASCII digits whatever the device language is.
				String key = String.format(Locale.US, "%d", i);
				ProductDatabase.ColorMatch colorMatch = shopManager.matchColor(colors[i]);

				Bundle pc = new Bundle();
				pc.putBundle("product", colorMatch.toBundle());
				pc.putInt("quantity", 1);

				products.putBundle(key, pc);
			}

			shopProducts.putBundle("paintProducts", products);

			ProductDatabase.Product[] accessories = shopManager.getAccessories();
			products = new Bundle();
			for (int i=0; i<accessories.length; ++i) {

				Bundle pc = accessories[i].toBundle();
				Bundle entry = new Bundle();
				entry.putBundle("product", pc);
				entry.putInt("quantity", 0);

				String key = String.format(Locale.US, "%d", i);
				products.putBundle(key, entry);
			}

			shopProducts.putBundle("accessories", products);
			shopIntent.putExtra("products", shopProducts);
			startActivityForResult(shopIntent, REQUEST_SHOP);

		} catch (IOException ex) {
			ex.printStackTrace();
			shopEnabled = false;
		}

	}

	/**
	 * Decodes PhotoManager's current photo into a mutable ARGB_8888 bitmap and replaces
	 * paintSession with a new painter built on it. Each bitmap dimension is kept within
	 * PhotoManager.maxDimension, and it is also shrunk toward the view size. Up to ten attempts
	 * are made, each one after an OutOfMemoryError doubles the sample size; if every attempt runs
	 * out of memory, the method returns without throwing. A null decode throws IOException.
	 */
	@SuppressLint("NewApi")
	void loadPhotoBitmap() throws IOException {

		// Asks for a garbage collection before the large decode, and again at the end once the old
		// bitmap is released.
		Runtime.getRuntime().gc();

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(PhotoManager.currentUri.getPath(), o);

		o.inJustDecodeBounds = false;

		int viewWidth = photoView.getWidth(),
				viewHeight = photoView.getHeight();
		Log.i("PaintActivity", "photo size: " + o.outWidth + " x " + o.outHeight);
		if (viewWidth == 0 || viewHeight == 0) {
			// OS not ready yet, use native screen dimensions
			viewWidth = getResources().getDisplayMetrics().widthPixels;
			viewHeight = getResources().getDisplayMetrics().heightPixels;
		}

		int quality = PhotoManager.maxDimension;

		// assure that maximum quality will be <= the maximum dimension
		int sampleSize = 1;
		// Doubles the sample size until both dimensions fit. For example, a 4000×3000 photo with a
		// limit of 1024 goes 1 → 2 → 4, giving 1000×750.
		while (o.outWidth / sampleSize > quality
				|| o.outHeight / sampleSize > quality)
			sampleSize *= 2;

		// use the sample size appropriate for view dimensions
		int photoViewSampleSize =
				Math.min(
						Math.max(sampleSize, o.outWidth / viewWidth),
						Math.max(sampleSize, o.outHeight / viewHeight)
				);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			o.inMutable = true;
		}
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;

		for (int i = 0; i < 10; ++i) {
			try {

				o.inSampleSize = photoViewSampleSize;

				Log.i("PaintActivity", "loaded size(" + photoViewSampleSize + "): " + (o.outWidth / photoViewSampleSize) + " x " + (o.outHeight / photoViewSampleSize));

				final Bitmap b = BitmapFactory.decodeFile(PhotoManager.currentUri.getPath(),
						o);
				if (b == null) {
					throw new IOException("Bitmap decode failed");
				}

				// make sure it's mutable
				//
				final Bitmap mutable;
				// The painter is always given a mutable bitmap; an immutable decode is copied, and
				// the original is recycled to free its memory.
				if (!b.isMutable()) {
					Bitmap copy = b.copy(Bitmap.Config.ARGB_8888, true);
					b.recycle();
					mutable = copy;
				} else {
					mutable = b;
				}

				// The old session is released only after the new bitmap is ready, so a failed
				// decode leaves the previous photo in place.
				if (paintSession != null) {
					paintSession.release();
					paintSession = null;
				}

				paintSession = new RSAsyncPainter(this, mutable, new WorkDoneListener() {
					@Override
					public void onWorkFinished() {
						refreshPaintImage();
					}
				});

				// When called from onCreate, activityVisible is still false and the seek bar has
				// not been looked up yet, so this reset is skipped; onCreate sets the view's
				// bitmap itself through refreshPaintImage.
				if (activityVisible)
					brightnessSeekBar.setProgress(50);

				// A newly loaded photo counts as unsaved, so the save prompt compares against
				// nothing.
				savedLogString = null;

				if (activityVisible)
					photoView.setImageBitmap(mutable);

				findViewById(R.id.button_undo).setVisibility(View.GONE);

				imageWidth = mutable.getWidth();
				imageHeight = mutable.getHeight();

				break; // success

			} catch (OutOfMemoryError m) {
				Log.i("PaintActivity", "OutOfMemoryError, downsampling");
				photoViewSampleSize *= 2;
			}
		}

		Runtime.getRuntime().gc();

	}
	
	/**
	 * Handles all four request codes. A photo pick is handled only when resultCode is RESULT_OK,
	 * so a cancelled pick keeps the current session. onRequestPermissionsResult also calls this
	 * method directly with the stored pendingIntent once file access is granted.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_SHOP) {

			// handle shop cancel
			if (resultCode == RESULT_CANCELED) {
				// A cancelled shop visit is logged; other shop results are not handled here.
				analytics.logEvent("shop_cancel", null);
			}
		}

		else if (requestCode == REQUEST_INVITE) {
			if (resultCode == RESULT_OK) {
				// Get the invitation IDs of all sent messages
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
				for (String id : ids) {
					Log.d("AppInvite", "onActivityResult: sent invitation " + id);
				}

				Bundle bundle = new Bundle();
				bundle.putInt("quantity", ids.length);
				analytics.logEvent("invite_success", bundle);

			} else {
				Log.d("AppInvite", "CANCELLED/FAILED");
			}
		}

		else if (requestCode == REQUEST_SHARE) {
			Log.i("Share", "Result Code = " + resultCode);

			// The export directory is cleared whatever the share result was. A failure shows the
			// init error dialog, whose OK button ends the process.
			try {
				PhotoManager.clearExportDir();
			} catch (FileNotFoundException ex) {
				showDialog(DIALOG_INIT_ERROR);
			}

			// As with saving, upgraded users never see the interstitial after sharing.
			if (!upgraded) {
				showInterstitial();
			}
		}
		
		else if (requestCode == REQUEST_CHOOSE_PHOTO
				&& resultCode == RESULT_OK) {
			
			// Importing and reloading hold the PhotoManager class lock, so other code that locks
			// the same monitor cannot run between the two steps.
			synchronized(PhotoManager.class) {
				// no data: the photo came from the camera
				//
				if (data == null || data.getData() == null) {
					
					try {

						if (photoFile != null) {
							// wait briefly for the camera to write the file
							for (int i=0; i<10; ++i) {

								if ( photoFile.exists()) {
									break;
								}

								Thread.sleep(100);
							}

							// If the camera never wrote the expected file, the newest image in the
							// media store, ordered by DATE_TAKEN, is imported in its place.
							if (!photoFile.exists()) {

								Log.e("Photo", "Camera file not written: " + photoFile);

								// import the most recent image in the media store instead
								String[] projection = new String[] {
										MediaStore.Images.ImageColumns._ID,
										MediaStore.Images.ImageColumns.DATA,
										MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
										MediaStore.Images.ImageColumns.DATE_TAKEN,
										MediaStore.Images.ImageColumns.MIME_TYPE
								};

								final Cursor cursor = getContentResolver()
										.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												projection,
												null,
												null,
												MediaStore.Images.ImageColumns.DATE_TAKEN
														+ " DESC");

								try {
									cursor.moveToFirst();

									// Index 1 is the DATA column, the second entry of the
									// projection. An empty result makes this call throw, which the
									// outer catch turns into the photo error dialog.
									String actualPath = cursor.getString(1);
									Log.e("Photo", "Import: " + actualPath);
									PhotoManager.importFromFile(actualPath);
								} finally {
									cursor.close();
								}

							} else {
								PhotoManager.importFromFile(photoFile.getAbsolutePath());
							}
						} else {
							Log.e("Photo", "No photo file from camera");
							showDialog(DIALOG_PHOTO_ERROR);
							return;
						}
					} catch ( Exception ex) {
						Bundle bundle = new Bundle();
						bundle.putString("error_class", ex.getClass().toString());
						bundle.putString("error_message", ex.getMessage());
						analytics.logEvent("error_camera", bundle);
						PaintTesterApplication.reportError("cameraPhoto", ex);
						ex.printStackTrace();
						showDialog(DIALOG_PHOTO_ERROR);
						return;
					} finally {
						photoFile = null;
					}
				} else {
					Uri tempUri = data.getData();

					if (tempUri != null) {

						try {
							final Uri uri = tempUri;
							String scheme = uri.getScheme();

							InputStream is = null;
							boolean open_file_completed = false;

							// open file on same process
							//
							if (scheme.equals(ContentResolver.SCHEME_FILE)) {

								if (permissionHelper.needsStoragePermission()) {
									permissionHelper.requestStoragePermission(PERMISSION_OPEN);
									pendingIntent = data;
									return;
								}

								try {
									PhotoManager.importFromFile(uri.getPath());
									open_file_completed = true;
								} catch (Throwable t) {
									Log.e("OpenPhoto", "Open file:// scheme failed, attempting content resolver", t);
									open_file_completed = false;
									scheme = ContentResolver.SCHEME_CONTENT;
								}
							}

							// open http/https
							//
							if (scheme.equals("http") || scheme.equals("https")) {
								// The thread policy is relaxed so the photo can be downloaded on
								// the current thread without a strict-mode violation.
								StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
								StrictMode.setThreadPolicy(policy);

								URL url;
								url = new URL(uri.toString());
								is = url.openStream();

								try {
									// Web images are imported under the fixed name photo.jpg with
									// orientation 0.
									PhotoManager.importStream(is, "photo.jpg", 0);
								} finally {
									is.close();
								}
							}

							// open content:// scheme
							//
							else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
								String name = "photo.jpg";
								int orientation = 0;
								// Holds the authorities of the installed content providers, used
								// below to tell whether the URI's host is a known provider.
								List<String> auths = new ArrayList<>(128);

								// collect the authorities of installed content providers
								if (auths.isEmpty()) {

									try {

										final PackageManager pm = getPackageManager();
										final List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);

										for (PackageInfo pack : packs) {
											final ProviderInfo[] providers = pack.providers;
											if (providers != null) {
												for (ProviderInfo p : providers)
													auths.add(p.authority);
											}
										}
									} catch (Exception ex) {
										//
									}

									if (auths.isEmpty()) {
										auths.add("");
									}
								}

								// map unknown gallery3d authorities to the gallery3d provider
								if (uri.getHost().contains("gallery3d")
									&& !auths.contains(uri.getHost())) {
									String str = uri.toString().replaceFirst(
												uri.getHost(),
												"com.google.android.gallery3d.provider"
										);
									// replace the uri
									tempUri = Uri.parse(str);
								}

								String[] projection = new String[] {
										MediaStore.Images.ImageColumns.DATA,
										MediaStore.MediaColumns.MIME_TYPE,
										MediaStore.MediaColumns.DISPLAY_NAME,
										MediaStore.MediaColumns.TITLE,
										MediaStore.Images.ImageColumns.ORIENTATION,
								};

								// The query only supplies the display name and orientation. A null
								// cursor or any failure here is swallowed, so the defaults
								// photo.jpg and 0 stay in place.
								Cursor cursor = getContentResolver().query(tempUri, projection, null, null, null);

								try {

									cursor.moveToFirst();

									name = "photo.jpg";
									// Columns are looked up by index first, because a provider may
									// leave any of them out of its result.
									if (cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) >= 0)
										name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));

									if (cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION) >= 0)
										orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));

								} catch (Exception ex) {
									//
								} finally {
									if (cursor != null)
										cursor.close();
								}

								is = getContentResolver().openInputStream(tempUri);

								try {
									PhotoManager.importStream(is, name, orientation);
								} finally {
									if (is != null)
										is.close();
								}
							}

							// unsupported scheme
							//
							else if (!open_file_completed) {
								throw new IOException("Unsupported scheme: " + scheme);
							}

						}
						catch (Exception e) {
							Bundle bundle = new Bundle();
							bundle.putString("error_class", e.getClass().toString());
							bundle.putString("error_message", e.getMessage());
							bundle.putString("uri", tempUri.toString());
							analytics.logEvent("error_open_photo", bundle);
							Bundle b = new Bundle();
							if (e.getMessage() != null && e.getMessage().contains("connection_failure")) {
								b.putString("msg", "Connection Failure");
							} else {
								PaintTesterApplication.reportError("choosePhoto: " + tempUri, e);
							}
							showDialog(DIALOG_PHOTO_ERROR, b);
							return;
						}

					}
				}
					
				// Every successful import ends here: the zoom is reset, the bitmap is reloaded
				// into a new session and the paint tool is selected.
				try {

					photoView.resetZoom();

					loadPhotoBitmap();

					// set tool
					((RadioButton)findViewById(R.id.button_paint)).setChecked(true);
					updateToolVisibility();

				} catch (Exception e) {
					Bundle bundle = new Bundle();
					bundle.putString("error_class", e.getClass().toString());
					bundle.putString("error_message", e.getMessage());
					analytics.logEvent("error_load_photo", bundle);
					e.printStackTrace();
					showDialog(DIALOG_PHOTO_ERROR);
					PaintTesterApplication.reportError("loadPhoto", e);
					return;
				}

			}
		}
	}

	/**
	 * Click handler for the ad's close button. It starts the same upgrade flow as the menu item,
	 * logged under the adClose campaign.
	 */
	public void onCloseAdClicked(View v) {
		Bundle analyticsparams = new Bundle();
		analyticsparams.putString("campaign", "adClose");
		analytics.logEvent("upgrade", analyticsparams);

		startUpgradeFlow();
	}

	/**
	 * The order here matters. maxDimension is set from the purchase state before any photo is
	 * decoded, and the cached quality is used without running the speed test. The saved photo and
	 * its action log are replayed before the seek bars are looked up, so the bars can start at the
	 * restored brightness and fill tolerance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.i("PaintActivity", "onCreate");

		super.onCreate(savedInstanceState);

		SharedPreferences theSharedPreferences;
		theSharedPreferences = getSharedPreferences("com.prilalio.painttester",
				MODE_PRIVATE);

		// get cached detection, if any
		MAX_QUALITY_HIGH = getHiResQuality(false);

		purchaseManager = new BillingManager(this, theSharedPreferences, this);

		upgraded = purchaseManager.isPurchased(UPGRADE_PRODUCT);
		PhotoManager.maxDimension = upgraded ? MAX_QUALITY_HIGH : MAX_QUALITY_LOW;

		Log.i("Upgrade", "hasPurchased = " + upgraded);

		iapAvailable = RegionUtils.isUnitedStates(this);
		shopManager = new ProductDatabase(getApplicationContext(),
				!iapAvailable, // no assets unless IAP available
				new ProductDatabase.OpenListener() {
					@Override
					public void onOpened(ProductDatabase db) {
						if (iapAvailable) {
							shopEnabled = true;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									invalidateOptionsMenu();
								}
							});
						}
					}
				});

		// handle activity re-creation
		if (savedInstanceState != null) {
			// Restores a pending camera target, so a capture that finishes after the activity was
			// recreated can still be imported.
			String photoPath = savedInstanceState.getString("photoFile");
			if (photoPath != null)
				photoFile = new File(photoPath);
		}

		// get version name
		//
		try {
			Version.CURRENT = new Version(getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName);
		} catch (Exception e) {
			// ignored
		}
		
		PaintTesterApplication.configureErrorReporter();
		
		setContentView(R.layout.activity_paint);

		if (!upgraded) {
			setupAds(savedInstanceState);
		} else {
			findViewById(R.id.adView_parent).setVisibility(View.GONE);
		}

		photoView = findViewById(R.id.photo_view);
		photoView.setOnTouchListener(this);

		// The launch count drives firstLaunch, which is true only on the very first launch, and
		// the rate prompt in onStart, which needs at least 3 launches.
		int launchCount = theSharedPreferences.getInt("launchCount", 0) + 1;
		theSharedPreferences.edit().putInt("launchCount", launchCount).apply();
		firstLaunch = launchCount == 1;

		paintColor = theSharedPreferences.getInt("paintColor", paintColor);

		Button b = findViewById(R.id.button_paintcolor);
		b.setBackgroundColor(paintColor);

		// read default file
		//
		PhotoManager.init(this);
		if (PhotoManager.currentUri != null) {
			// load default photo
			//
			try {
				loadPhotoBitmap();

				// Replays the edits written by onPause. If the log does not apply, the catch below
				// drops the photo and starts fresh.
				if (!paintSession.applyLogString(PhotoManager.readActionLog()))
					throw new Exception("applyLog failed");

				// Called only to wait: as in savePhoto, toLogString returns after queued work, so
				// the replayed edits are in the bitmap before refreshPaintImage.
				paintSession.toLogString(false);

				refreshPaintImage();
				int brightness_test = paintSession.getBrightness();
				paintSession.getLastPaintRadius();
				paintSession.getLastPaintSize();
				int fill_tolerance = paintSession.getLastFillParam();

				// Negative values from the session leave the field defaults in place.
				if (brightness_test >= 0)
					brightness = brightness_test;

				if (fill_tolerance >= 0)
					fillTolerance = fill_tolerance;

			} catch (Exception e) {
				e.printStackTrace();

				// start fresh
				PhotoManager.currentUri = null;
				paintSession = null;
			}
		}

		if (paintSession != null)
			findViewById(R.id.button_undo).setVisibility(paintSession.isModified() ? View.VISIBLE : View.GONE);

		// long click color button for additional features
		//
		findViewById(R.id.button_paintcolor).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				colorLongPress(v);
				return true;
			}
		});

		// seekbar event handlers
		//
		brightnessSeekBar = findViewById(R.id.seekbar_brightness);
		brightnessSeekBar.setProgress(brightness);

		fillAreaSeekBar = findViewById(R.id.seekbar_fill_area);
		fillAreaSeekBar.setProgress(fillTolerance);

		brushSizeSeekBar = findViewById(R.id.seekbar_brush_size);
		brushSizeSeekBar.setProgress(DEFAULT_BRUSH_SIZE);

		eraserSizeSeekBar = findViewById(R.id.seekbar_eraser_size);
		eraserSizeSeekBar.setProgress(DEFAULT_ERASER_SIZE);

		// seekbar listeners
		//
		fillAreaSeekBar.setOnSeekBarChangeListener(new NoOpSeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Example of the mapping: progress 25 gives 50, progress 50 gives 71 (70.7
				// rounded), and progress 100 gives 100.
				fillTolerance = progress;

				// to hopefully make slider results more linear
				fillTolerance = (int) (Math.sqrt(fillTolerance / 100.0) * 100 + 0.5);

				if (paintSession != null) {
					// Each slider move calls fill again with the new tolerance, passing -1, -1 in
					// place of a touched pixel.
					paintSession.fill(-1, -1, fillTolerance, paintColor);
				}

			}

		});

		// A preview circle sized to the on-screen brush diameter; it is visible only while a size
		// slider is being dragged.
		final View brushSizeView = findViewById(R.id.brush_size_view);
		brushSizeSeekBar.setOnSeekBarChangeListener(new NoOpSeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				int size = brushSizeToPixels(progress);
				ViewGroup.LayoutParams backgroundParams = brushSizeView.getLayoutParams();
				backgroundParams.width = size;
				backgroundParams.height = size;
				brushSizeView.setLayoutParams(backgroundParams);
				brushSizeView.bringToFront();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The preview is sized before it becomes visible, so it never shows at a stale
				// size.
				onProgressChanged(seekBar, seekBar.getProgress(), false);
				brushSizeView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				brushSizeView.setVisibility(View.GONE);
			}
		});

		// The eraser slider uses the same preview view and the same size formula as the brush.
		eraserSizeSeekBar.setOnSeekBarChangeListener(new NoOpSeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				int size = brushSizeToPixels(progress);
				ViewGroup.LayoutParams backgroundParams = brushSizeView.getLayoutParams();
				backgroundParams.width = size;
				backgroundParams.height = size;
				brushSizeView.setLayoutParams(backgroundParams);
				brushSizeView.bringToFront();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				onProgressChanged(seekBar, seekBar.getProgress(), false);
				brushSizeView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				brushSizeView.setVisibility(View.GONE);
			}
		});

		// This is applied immediately
		brightnessSeekBar
				.setOnSeekBarChangeListener(new NoOpSeekBarListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {

						if (paintSession != null)
							paintSession.setBrightness(progress);
					}
				});

		// remove title bar on action bar for aesthetics

		ActionBar actionBar = getActionBar();
		// The action bar title is hidden on phones and kept on tablets.
		if (!getResources().getBoolean(R.bool.isTablet) && actionBar != null)
			actionBar.setDisplayShowTitleEnabled(false);
	}

	/**
	 * Builds the managed dialogs. The activity caches each one by id after its first creation,
	 * which is why the color dialogs call removeDialog so that the next showDialog rebuilds them
	 * with current data. arguments may be null; its msg key adds a second paragraph to the photo
	 * error text.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle arguments) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String alternativeMessage = arguments != null ? arguments.getString("msg") : null;

		switch (id) {
		case DIALOG_PHOTO_ERROR:

			String message = getString(R.string.error_photo);

			if (alternativeMessage != null)
				message = String.format("%s\n\n%s", message, alternativeMessage);

			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int id) {
								}
							});

			dialog = builder.create();
			break;

		case DIALOG_ABOUT:

			String title = "";

			try {
				PackageInfo pi = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				title = getString(R.string.app_name) + " v." + pi.versionName;

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// getYear counts from 1900, so adding 1900 gives the calendar year.
			String copyright = "© 2012-"
					+ (new java.util.Date().getYear() + 1900)
					+ " Example Studio. All Rights Reserved";

			builder.setTitle(title);
			builder.setMessage(copyright)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int id) {
								}
							})
					.setNegativeButton(R.string.view_in_store, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id)
						{
							analytics.logEvent("about_app_store", null);
							openStore(true);
						}
					})
					.setNeutralButton("Privacy Policy", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id)
						{
							Intent webIntent = new Intent(Intent.ACTION_VIEW);
							webIntent.setData(Uri.parse("http://studio.example/privacy_policy.html"));
							webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(webIntent);
						}
					});
			dialog = builder.create();
			break;

		case DIALOG_SAVE_PROMPT:
			builder.setTitle(R.string.save_photo);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.save_check).setCancelable(true)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Yes saves first and then goes on to pick a new photo; No goes
							// straight to the pick, throwing the changes away.
							savePhoto();
							launchPhotoPicker(false);
						}
					})
					.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							launchPhotoPicker(false);
						}
					});
			dialog = builder.create();
			break;

		case DIALOG_COLOR_PICKER:
	        final ColorPickerTabHost picker = (ColorPickerTabHost)getLayoutInflater().inflate(R.layout.dialog_paint_picker, null);

			Log.i("PaintActivity", String.format(
					"BOARD = %s\nBRAND = %s\nDEVICE = %s\nHARDWARE = %s\nID = %s\nMANUFACT = %s\nMODEL = %s\nPRODUCT = %s\n",
					Build.BOARD,
					Build.BRAND,
					Build.DEVICE,
					Build.HARDWARE,
					Build.ID,
					Build.MANUFACTURER,
					Build.MODEL,
					Build.PRODUCT));

			// The palette cache is built once, only when the device check passes; if construction
			// throws, it stays null and the picker receives null.
			if (paletteCache == null && HuaweiCheck.isNotHuawei()) {

				try {
					paletteCache = new RenderScriptPaletteCache(
							this,
							shopManager.getPaintColors()
					);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			picker.setPaletteCache(paletteCache);

			picker.setColor(paintColor);
	        builder.setView(picker);
	        builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    paintColor = picker.getColor();

						Button b = findViewById(R.id.button_paintcolor);
						b.setBackgroundColor(paintColor);
	                    // Removing the dialog makes the next showDialog inflate a new picker
	                    // preset to the current paintColor.
	                    removeDialog(DIALOG_COLOR_PICKER);
	                }
	            });
	        builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    removeDialog(DIALOG_COLOR_PICKER);
	                }
	            });
	        builder.setCancelable(false);
	        dialog = builder.create();
	        
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			break;

			case DIALOG_RECENT_COLORS: {
				Integer[] colors = null;
				if (paintSession != null)
					colors = paintSession.getColors();

				if (colors == null) {
					colors = new Integer[] {paintColor};
				}

				// An empty color list leaves dialog null, so nothing is shown.
				if (colors.length == 0)
					break;

				ViewGroup rootView = (ViewGroup)getLayoutInflater().inflate(R.layout.color_buttons, null);

				if (rootView == null)
					break;

				final Button button = rootView.findViewById(R.id.color_buttons_button);

				if (button == null)
					break;

				final Context context = button.getContext();
				final ViewGroup parent = (ViewGroup)button.getParent();
				final ViewGroup.LayoutParams layoutParams = button.getLayoutParams();

				if (context == null || parent == null || layoutParams == null)
					break;

				for ( int i=0; i<colors.length; ++i) {

					final Button b;

					// The layout's template button is reused for the first color. Each further
					// color gets a new button with the same layout params, added to the same
					// parent.
					if (i == 0) {
						b = button;
					} else {
						b = new Button(context);
						b.setLayoutParams(layoutParams);
						parent.addView(b);
					}

					// The color is kept in the tag, and the click handler reads it back to set
					// paintColor.
					b.setTag(colors[i]);
					b.setBackgroundColor(colors[i]);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							paintColor = (Integer)v.getTag();
							Button b = findViewById(R.id.button_paintcolor);
							b.setBackgroundColor(paintColor);
							removeDialog(DIALOG_RECENT_COLORS);
						}
					});
				}

				builder.setTitle("Current Paint Colors");
				builder.setView(rootView);

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_RECENT_COLORS);
					}
				});

				dialog = builder.create();
				break;
			}

		case DIALOG_RATE: {

			builder.setTitle("Like Paint Tester?");
			builder.setMessage("Please take a moment to rate us in Google Play");
			builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int id)
				{
					analytics.logEvent("rate_rate", null);
					getSharedPreferences("com.prilalio.painttester", MODE_PRIVATE)
							.edit().putBoolean("rated", true).apply();
					openStore(true);
				}
			});
			builder.setNegativeButton("Remind Me Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int id)
				{
					analytics.logEvent("rate_later", null);
					getSharedPreferences("com.prilalio.painttester", MODE_PRIVATE)
							.edit()
							.putLong("rateRemindAfterTime", 1000 * 60 * 60 * 24 * 3
									+  (new Date()).getTime()
							).apply();
				}
			});
			builder.setNeutralButton("No Thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int id)
				{
					analytics.logEvent("rate_no", null);
					getSharedPreferences("com.prilalio.painttester", MODE_PRIVATE)
							.edit()
						.putBoolean("ratePromptNoThanks", true)
						.apply();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					analytics.logEvent("rate_cancel", null);
				}
			});

			dialog = builder.create();
			break;
		}

		case DIALOG_UPGRADE: {

			// This case needs the details bundle from onSkuDetailsLoaded; it is the only caller
			// that supplies it.
			builder.setTitle(arguments.getString("title"));

			String upgradeMessage =
					String.format(
							"%s\n\n%s",
							arguments.getString("message"),
							arguments.getString("price")
					);

			builder.setMessage(upgradeMessage);
			builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int id)
				{
					analytics.logEvent("upgrade_upgrade", null);
					int result = purchaseManager.launchPurchase(UPGRADE_PRODUCT);
					// A non-zero result from launching the purchase shows the upgrade error
					// dialog; a successful purchase arrives through onPurchasesChanged.
					if (result != 0)
						showDialog(DIALOG_UPGRADE_ERROR);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int id)
				{
					analytics.logEvent("upgrade_cancel", null);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					analytics.logEvent("upgrade_cancel", null);
				}
			});

			return builder.create();
		}

		case DIALOG_SAVE_ERROR:
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_save)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) { }
			});
			dialog = builder.create();
			break;

		case DIALOG_SHARE_ERROR:
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_share)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int id) {
								}
							});

			dialog = builder.create();
			break;

		case DIALOG_INIT_ERROR:
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_init).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int id) {
									// Acknowledging this error ends the whole process.
									System.exit(1);
								}
							});

			dialog = builder.create();
			break;

		case DIALOG_UPGRADE_ERROR:
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.error_upgrade).setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);

			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id, arguments);
			break;
		}

		return dialog;
	}

	/**
	 * Each invalidateOptionsMenu call runs this again, so the shop and upgrade items follow
	 * shopEnabled and upgraded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.paint, menu);

		if (!shopEnabled) {
			menu.removeItem(R.id.action_shop);
		}

		if (upgraded)
			menu.removeItem(R.id.action_upgrade);

		return true;
	}

	/**
	 * Frees the painter and the product database, drops the view references and destroys the
	 * banner, which also stops bannerActive from driving pause and resume.
	 */
	@Override
	protected void onDestroy() {

		if (paintSession != null) {
			paintSession.release();
			paintSession = null;
		}

		if (shopManager != null) {
			shopManager.close();
			shopManager = null;
		}

		photoView = null;
		eraserSizeSeekBar = null;
		brushSizeSeekBar = null;
		fillAreaSeekBar = null;
		brightnessSeekBar = null;

		if ( adHostView != null ) {
			adHostView.destroy();
			adHostView = null;
			bannerActive = false;
		}

		super.onDestroy();
	}

	/**
	 * Each action is logged to analytics before it runs; unhandled ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			analytics.logEvent("save", null);
			savePhoto();
			return true;
		case R.id.action_about:
			analytics.logEvent("about", null);
			showAboutDialog();
			return true;
		case R.id.action_new:
			analytics.logEvent("open", null);
			launchPhotoPicker(true); // check dialog
			return true;
		case R.id.action_share:
			analytics.logEvent("share", null);
			sharePhoto();
			return true;
		case R.id.action_invite:
			analytics.logEvent("invite", null);
			inviteFriends();
			return true;
		case R.id.action_upgrade: {
			Bundle analyticsparams = new Bundle();
			analyticsparams.putString("campaign", "menu");
			analytics.logEvent("upgrade", analyticsparams);

			startUpgradeFlow();
			return true;
		}
		case R.id.action_help:
		    startTutorial();
		    return true;
		case R.id.action_shop:
			analytics.logEvent("shop", null);
			openShop();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	@SuppressLint("ApplySharedPref")
	protected void onPause() {

		super.onPause();

		// save painter color
		SharedPreferences theSharedPreferences = getSharedPreferences(
				"com.prilalio.painttester", MODE_PRIVATE);
		SharedPreferences.Editor theSharedPreferencesEditor = theSharedPreferences
				.edit();
			// The paint color is stored so that onCreate can restore it on the next launch.
			theSharedPreferencesEditor.putInt("paintColor", paintColor);

		// This save should be synchronous
		theSharedPreferencesEditor.commit();

		// save action log
		if (paintSession != null) {
			try {
				// Writes the full log (true), which onCreate replays through readActionLog on the
				// next start.
				PhotoManager.writeActionLog(paintSession.toLogString(true));
			} catch (IOException e) {
				PaintTesterApplication.reportError("saveLog", e);
			}
		}

		if (adHostView != null && bannerActive)
			adHostView.pause();
	}

	/**
	 * Click handler for the tool radio buttons.
	 */
	public void onRadioGroupClicked(View v) {
		updateToolVisibility();
	}

	/**
	 * An empty result array is ignored, and only the first entry of grantResults decides the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		if (grantResults.length == 0)
			return;

		boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

		switch (requestCode) {
			case PERMISSION_SAVE: {
				if (granted) {
					savePhoto();
				} else {
					Toast.makeText(this, "Save Cancelled", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case PERMISSION_OPEN: {
				if (granted) {
					// Replays the stored file pick, so the import goes on as if the result had
					// just arrived.
					onActivityResult(REQUEST_CHOOSE_PHOTO, RESULT_OK, pendingIntent);
				} else {
					Toast.makeText(this, "Open Cancelled", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case PERMISSION_START: {
				// This case continues the start-up flow whether or not access was granted, in the
				// same way onStart does when no photo is loaded.
				if (photoFile == null) {
					if (firstLaunch) {
						firstLaunch = false;
						startTutorial();
					} else {
						launchPhotoPicker(false);
					}
				}
				break;
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// ads have to resume
		if (adHostView != null && bannerActive)
			adHostView.resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps a pending camera target, which onCreate reads back after recreation.
		outState.putString("photoFile",
				photoFile != null ? photoFile.getAbsolutePath() : null);
		if (lastLocation != null) {
			outState.putDouble("lat", lastLocation.getLatitude());
			outState.putDouble("lon", lastLocation.getLongitude());
		}
	}

	/**
	 * Refreshes the purchase state, locks phones to portrait and pads the toolbars on landscape
	 * tablets. It then either shows the loaded photo, possibly followed by the rate prompt, or
	 * starts the flow that gets a first photo.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		upgraded = purchaseManager.isPurchased(UPGRADE_PRODUCT);

		if (adHostView != null)
			findViewById(R.id.adView_parent).setVisibility(upgraded ? View.GONE : View.VISIBLE);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Sizes are converted to dp. For example, 1080×1920 px at density 3.0 is 360×640 dp, whose
		// smaller side is below 600, so the device is treated as a phone.
		int screenWidth = (int) (dm.widthPixels / dm.density);
		int screenHeight = (int) (dm.heightPixels / dm.density);

		int smallestDimension = Math.min(screenHeight, screenWidth);
		boolean isTablet = smallestDimension >= 600;
		boolean isLandscape = screenWidth > screenHeight;

		// set orientation as appropriate
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (isLandscape) {
			// pad the toolbars on landscape tablets
			int pad = 200;
			View lowerToolbar = findViewById(R.id.toolbar_lower);
			View upperToolbar =  findViewById(R.id.toolbar_upper);
			lowerToolbar.setPadding(
					pad,
					lowerToolbar.getPaddingTop(),
					pad,
					lowerToolbar.getPaddingBottom()
			);
			upperToolbar.setPadding(
					pad,
					upperToolbar.getPaddingTop(),
					pad,
					upperToolbar.getPaddingBottom()
			);
		}

		if (PhotoManager.currentUri != null && paintSession != null) {

			refreshPaintImage();

			// check if user needs to rate now

			SharedPreferences sp = getSharedPreferences("com.prilalio.painttester", MODE_PRIVATE);

			// The rate prompt needs at least three launches, no earlier No Thanks, no earlier
			// rating, the remind-later time passed, and the remote not_churn flag set.
			boolean launchedEnough = sp.getInt("launchCount", 0) >= 3;
			boolean neverDismissed = !sp.getBoolean("ratePromptNoThanks", false);
			boolean notPreviouslyRated = !sp.getBoolean("rated", false);
			boolean remindAfterTimeReached = sp.getLong("rateRemindAfterTime", 0) < (new Date()).getTime();

			boolean notChurned = remoteConfig.getBoolean("not_churn");

			if (launchedEnough && neverDismissed && notPreviouslyRated && remindAfterTimeReached && notChurned) {
				showDialog(DIALOG_RATE);
			}

		} else if (photoFile == null) {

			if (permissionHelper.needsStoragePermission()) {
				permissionHelper.requestStoragePermission(PERMISSION_START);
			} else if (firstLaunch) {
				firstLaunch = false;
				startTutorial();
			} else {
				launchPhotoPicker(false);
			}

		}

		// Set last, so code that runs earlier in this method still sees the activity as not yet
		// visible.
		activityVisible = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		activityVisible = false;
	}
	
	/**
	 * Sends touches on the photo to the selected tool, in bitmap coordinates. The event is
	 * consumed in every case except a down outside the image, which is declined.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent e) {

		if (paintSession == null || view == null || e == null)
			return true;

		// Uses the pointer that caused this event, so a second finger's down reports that finger's
		// position.
		int pointerIndex = e.getActionIndex();
		float coords[] = { e.getX(pointerIndex), e.getY(pointerIndex) };
		int result[] = {0,0};
		toBitmapCoords(coords, result);
		int imageX = result[0];
		int imageY = result[1];
		
		RadioGroup toolsGroup = findViewById(R.id.tools_group);
		int checkedButtonId = toolsGroup.getCheckedRadioButtonId();

		int action = e.getActionMasked();

		// normalize coordinates
		if (imageX < 0 || imageY < 0 || imageX >= imageWidth
				|| imageY >= imageHeight) {
			if (action == MotionEvent.ACTION_DOWN) {
				return false;
			} else if (action == MotionEvent.ACTION_UP) {
				action = MotionEvent.ACTION_CANCEL;
			}
		}

		switch (checkedButtonId) {

		case R.id.button_brush:

			if (action == MotionEvent.ACTION_DOWN)
				paintSession.beginBatch();

			// Diameter example: progress 20 is 50 dp, or 100 view pixels at density 2.0; with the
			// image shown at scale 0.5 that is 200 bitmap pixels, giving radius 100.
			int diameter = toImageScale(brushSizeToPixels(brushSizeSeekBar.getProgress()));
			paintSession.paintWithRadius(imageX, imageY, diameter / 2, paintColor);

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				paintSession.endBatch();
			else if (action == MotionEvent.ACTION_POINTER_DOWN)
				paintSession.endBatchUndo();

			break;

		case R.id.button_eraser:

			Log.i("PaintActivity", "eraser, action = " + action);

			if (action == MotionEvent.ACTION_DOWN)
				paintSession.beginBatch();

			diameter = toImageScale(brushSizeToPixels(eraserSizeSeekBar.getProgress()));
			paintSession.paintAt(imageX, imageY, diameter / 2);

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				paintSession.endBatch();
			else if (action == MotionEvent.ACTION_POINTER_DOWN)
				paintSession.endBatchUndo();

			break;

		case R.id.button_paint:

			switch (action) {
			case MotionEvent.ACTION_UP:
				// Filling happens only when the finger is lifted on the image; down and move
				// events do nothing for this tool.
				paintSession.fill( imageX, imageY, fillTolerance, paintColor);
				break;

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			default:
				break;

			}

			break;
		case R.id.button_tape:

			// The tape is 25 dp wide on screen, converted to bitmap pixels at the current zoom.
			int tapeWidth =	toImageScale((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					25, getResources().getDisplayMetrics()));
			
			if (action == MotionEvent.ACTION_DOWN)
				paintSession.startTape(imageX, imageY, tapeWidth);
			else
				paintSession.extendTape(imageX, imageY, tapeWidth);
			
			// A cancel or a second finger flushes the tape, while a normal lift finishes it.
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN)
				paintSession.flushTape();
			else if (action == MotionEvent.ACTION_UP)
				paintSession.finishTape();

			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	/**
	 * The undo button is made visible only on code paths where a session exists.
	 */
	public void undo(View v) {
		
		paintSession.undo();
		
	}
	
}
