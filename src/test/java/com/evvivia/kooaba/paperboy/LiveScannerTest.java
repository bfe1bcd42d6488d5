/*
 * Drives the live scanner, camera mode and location handling under Robolectric, against the stub
 * server that is started before each test. The start helper builds an activity and then fires the
 * preview surface's created callbacks by hand. The activity's own setPreviewCallback call makes
 * the camera shadow record itself in TestCamera.current, and scan then feeds that shadow one NV21
 * frame. Results are checked by reading the stored Search back from the database, using the id in
 * the started intent. Tests that press the shutter set TestCamera.picture first, because
 * takePicture hands those bytes straight to the JPEG callback.
 */
package com.evvivia.kooaba.paperboy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.kooaba.paperboy.view.VerticalLabelView;
import com.zalsafen.reader.livescanner.search.Search;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * Live scanner (ScanActivity), camera mode (CameraActivity) and the location the searches carry,
 * with the camera shadow fed real frames and pictures, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveScannerTest.TestCamera.class)
public class LiveScannerTest {

	/**
	 * Page URL the stub server gives for the garden-monthly catalogue image. Stored searches are
	 * compared against it after recognition.
	 */
	private static final String GARDEN = "http://localhost:8765/shortcut/items/dc770660-2c12-4b8c-b905-460904e4a339";

	/** The camera shadow, which also hands takePicture's JPEG callback a real picture. */
	@Implements(Camera.class)
	public static class TestCamera extends ShadowCamera {
		/**
		 * Static, so scan can reach whichever shadow last had a preview callback set. Each new
		 * camera overwrites it, and nothing resets it between tests.
		 */
		static TestCamera current;
		/**
		 * Bytes given to the JPEG callback. Because the field is static, a value set by one test
		 * stays until another test sets it.
		 */
		static byte[] picture;
		/**
		 * The real Camera behind this shadow, passed to the callback so it receives that same
		 * object.
		 */
		@RealObject private Camera camera;

		@Implementation
		protected void setPreviewCallback(Camera.PreviewCallback callback) {
			// The superclass call keeps the callback registered, so invokePreviewCallback can
			// reach it. The shadow then records itself for scan.
			super.setPreviewCallback(callback);
			current = this;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Skips the shutter and raw callbacks and calls the JPEG one synchronously. The
			// picture is therefore delivered inside the click that asked for it, which lets the
			// file-output test assert right after performClick.
			jpeg.onPictureTaken(picture, camera);
		}
	}

	private DatabaseAdapterDecorator database;

	@Before
	public void setUp() {
		// Answers the recognition requests on localhost:8765 and serves the pages whose URLs the
		// tests compare.
		TestServer.start();
		// Used for result counts. The stored helper opens its own adapter on the same application
		// to read single searches.
		database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(RuntimeEnvironment.getApplication()));
	}

	/**
	 * setup runs create, start, resume and visible. The surface step follows because the test has
	 * to invoke the registered surface callbacks itself.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		createSurface(activity);
		return activity;
	}

	private static void createSurface(Activity activity) {
		SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.camera_preview)).getHolder();
		// The callbacks come from the shadow's fake holder, which keeps those the activity
		// registered. Each one gets the view's own holder.
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) activity.findViewById(R.id.camera_preview))
				.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * Polls up to 400 times, draining the main looper and sleeping 25 ms each round, which gives
	 * background work about 10 seconds. It returns quietly on timeout, so the caller's next
	 * assertion reports the failure.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** Feeds one preview frame and waits until its recognition has ended. */
	private static Intent scan(final ScanActivity activity, byte[] jpeg) throws Exception {
		// The JPEG is converted to a 640 by 480 NV21 frame, the form delivered to the preview
		// callback here.
		TestCamera.current.invokePreviewCallback(TestImages.nv21(jpeg, 640, 480));
		// Finishing marks a recognition that led to another activity. If none happens, await gives
		// up and getNextStartedActivity can return null.
		await(() -> activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The picture turned clockwise, as a camera held sideways takes it. */
	private static byte[] turned(byte[] jpeg, int degrees) {
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bitmap is rotated with filtering and re-encoded as JPEG at quality 90. A quarter
		// turn swaps width and height.
		Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true)
				.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A QR code in a landscape frame. */
	private static byte[] qrFrame() {
		// The QR JPEG turned a quarter clockwise, so the code lies sideways in the frame. Its URL
		// is the one the QR result is checked against.
		return turned(TestImages.qrJpeg("http://localhost:8765/works-with"), 90);
	}

	private static Search stored(long id) {
		// Opens a separate adapter on each call, so the test reads whatever the activity stored
		// without going through the database field.
		return new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(RuntimeEnvironment.getApplication())).fetchSearch(id);
	}

	private static long vibration() {
		// Length in milliseconds of the last vibration requested from the shadow vibrator.
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void liveScanRecognizesQrCodesAndCatalogueItems() throws Exception {
		// Each scan uses a fresh ScanActivity, because a successful scan finishes the activity it
		// ran in.
		Intent qr = scan(start(ScanActivity.class, null), qrFrame());
		assertEquals(QrResultActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals("http://localhost:8765/works-with", qr.getStringExtra("url"));
		assertEquals(PaperboyApplication.VIBRATE_TIME_MILLIS, vibration());

		Intent result = scan(start(ScanActivity.class, null), TestImages.catalogueJpeg("garden-monthly.png"));
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		Search search = stored(result.getLongExtra("search_result_id", -1));
		assertEquals(GARDEN, search.getUrl());
		assertTrue(search.isRecognized() && !search.isPending());
		// A count of 2 means the QR scan stored a search as well as the catalogue scan.
		assertEquals(2, database.getSearchResultsCount());
	}

	@Test
	public void scanningPausesWhileTheInfoPageIsOpen() throws Exception {
		ScanActivity activity = start(ScanActivity.class, null);
		activity.findViewById(R.id.info_button).performClick();
		WebView page = (WebView) activity.findViewById(R.id.content_webview);
		assertEquals(View.VISIBLE, page.getVisibility());

		// With the info page open, a QR frame gets half a second. The activity must still be
		// running, so the frame led to no result.
		TestCamera.current.invokePreviewCallback(TestImages.nv21(qrFrame(), 640, 480));
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "shortcut://goback");
		assertEquals(View.GONE, page.getVisibility());
		Intent qr = scan(activity, qrFrame());
		assertEquals(QrResultActivity.class.getName(), qr.getComponent().getClassName());
	}

	@Test
	public void infoPageGetsTheAppInfoAndShowsTheSupportedPublications() {
		ScanActivity activity = start(ScanActivity.class, null);
		activity.findViewById(R.id.info_button).performClick();
		WebView page = (WebView) activity.findViewById(R.id.content_webview);
		// the app info is sent after the page load is asked for, so the new page keeps it
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.kooaba = eval({"));
		// the supported publications link loads their page in the view, instead of the link
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "shortcut://goto/supportedpublications"));
		// The publications page is now the last URL loaded, replacing the app-info script.
		assertEquals("http://localhost:8765/works-with", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void cameraFrameAndHintKeepToTheScreen() {
		// The xhdpi qualifier fixes the display metrics that the frame width is compared against.
		CameraActivity activity = start(CameraActivity.class, null);
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.camera_preview).getParent();
		// Child 1 of the preview's parent is measured to the full screen width.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, frame.getChildAt(1).getMeasuredWidth());
		View hint = frame.getChildAt(2);
		// Given an exact 100 px width and an unspecified height, the hint must take exactly that
		// width.
		hint.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertEquals(100, hint.getMeasuredWidth());

		// a label made in code gets its text later; 12 words take 660 of the 940 px and stay one line
		VerticalLabelView label = new VerticalLabelView(activity);
		// Measured once before any text, so the later measures show that text set afterwards is
		// taken into account.
		label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		label.setText("ooo");
		label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int oneLine = label.getMeasuredWidth();
		label.setText("ooo ooo ooo ooo ooo ooo ooo ooo ooo ooo ooo ooo");
		label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The same width as one short word, because the twelve words still fit on one line.
		assertEquals(oneLine, label.getMeasuredWidth());
	}

	@Test
	public void changeModeSwitchesBetweenScannerAndCameraAndIsRemembered() {
		ScanActivity scanner = start(ScanActivity.class, null);
		scanner.findViewById(R.id.change_mode_button).performClick();
		assertEquals(CameraActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
		// The mode is saved under "mode" in MyPrefsFile: "camera" here, and "scanner" after
		// switching back.
		assertEquals("camera", scanner.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("mode", null));
		assertTrue(scanner.isFinishing());

		CameraActivity camera = start(CameraActivity.class, null);
		camera.findViewById(R.id.change_mode_button).performClick();
		assertEquals(ScanActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		assertEquals("scanner", camera.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("mode", null));
	}

	@Test
	public void cameraPictureIsRecognizedStoredAndOpened() throws Exception {
		final CameraActivity activity = start(CameraActivity.class, null);
		// Set before the click, since the shadow delivers the picture during the click itself.
		TestCamera.picture = TestImages.catalogueJpeg("garden-monthly.png");
		activity.findViewById(R.id.shutter_button).performClick();
		await(() -> activity.isFinishing());

		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(GARDEN, stored(result.getLongExtra("search_result_id", -1)).getUrl());
		assertEquals(PaperboyApplication.VIBRATE_TIME_MILLIS, vibration());
	}

	@Test
	public void unrecognizedPictureIsStoredAndShowsTheContentPage() throws Exception {
		final CameraActivity activity = start(CameraActivity.class, null);
		TestCamera.picture = TestImages.unrelatedJpeg();
		// onKeyDown returns false for an unrelated key and true for the camera key, which takes
		// the picture.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		// The content web view is polled for because it appears only once the unrecognized result
		// is back.
		await(() -> activity.findViewById(R.id.content_webview) != null);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_webview).getVisibility());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Id 1 is the first row inserted, so the test expects no earlier search in the database.
		Search search = stored(1);
		assertFalse(search.isRecognized());
		assertEquals(activity.getString(R.string.image_not_recognized_title), search.getTitle());
	}

	@Test
	public void pictureIsTurnedByTheRoundedDeviceOrientation() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before the activity starts, so it is there when the
		// activity looks for sensors.
		shadowOf(sensors).addSensor(accelerometer);
		final CameraActivity activity = start(CameraActivity.class, null);
		// the device held at 100 degrees, which rounds to a quarter turn
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {-9.66f, -1.70f, 0f}).build());
		// The picture is turned a quarter counter-clockwise. Getting the GARDEN result shows the
		// activity turned it upright again using the rounded orientation.
		TestCamera.picture = turned(TestImages.catalogueJpeg("garden-monthly.png"), -90);

		activity.findViewById(R.id.shutter_button).performClick();
		await(() -> activity.isFinishing());
		assertEquals(GARDEN, stored(shadowOf(activity).getNextStartedActivity().getLongExtra("search_result_id", -1)).getUrl());
	}

	@Test
	public void pictureRequestedForAFileIsWrittenThereAndReturned() throws Exception {
		File file = File.createTempFile("picture", null);
		// ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT asks the camera to write the picture into that
		// file and return it.
		CameraActivity activity = start(CameraActivity.class, new Intent(CameraActivity.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)));
		TestCamera.picture = TestImages.qrJpeg("http://localhost:8765/works-with");
		activity.findViewById(R.id.shutter_button).performClick();

		// No waiting is needed: the synchronous takePicture lets the file be written and the
		// activity finish within the click.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(java.util.Arrays.equals(TestCamera.picture, Files.readAllBytes(file.toPath())));
		// A capture request stores no search.
		assertEquals(0, database.getSearchResultsCount());
	}

	@Test
	public void locationReachesPhotoSearchesAndTheScanner() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.37);
		fix.setLongitude(8.54);

		// Built step by step so the location is simulated after create and before start, with the
		// looper drained on both sides.
		ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class).create();
		shadowOf(getMainLooper()).idle();
		shadowOf(manager).simulateLocation(fix);
		shadowOf(getMainLooper()).idle();
		final ScanActivity scanActivity = scanner.start().resume().visible().get();
		// getLocation is polled because the location can arrive after the looper runs.
		await(() -> scanActivity.getLocation() != null);
		assertEquals(47.37, scanActivity.getLocation().getLatitude(), 1e-9);
		// Called by hand because this activity was not built through start.
		createSurface(scanActivity);
		Search scanned = stored(scan(scanActivity, TestImages.catalogueJpeg("garden-monthly.png")).getLongExtra("search_result_id", -1));
		assertEquals(47.37, scanned.getLatitude(), 1e-9);
		assertEquals(8.54, scanned.getLongitude(), 1e-9);

		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(SearchActivity.ACTION_SEARCH)).setup().get();
		shadowOf(getMainLooper()).idle();
		// Starting the search activity asks another activity for a picture, and that intent names
		// an EXTRA_OUTPUT file.
		Intent camera = shadowOf(search).getNextStartedActivityForResult().intent;
		FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.write(TestImages.catalogueJpeg("garden-monthly.png"));
		out.close();
		// The catalogue JPEG is written to that file first, so RESULT_OK starts a photo search,
		// which must carry the same location.
		shadowOf(search).receiveResult(camera, Activity.RESULT_OK, null);
		await(() -> search.isFinishing());
		Search stored = stored(shadowOf(search).getNextStartedActivity().getLongExtra("search_result_id", -1));
		assertEquals(47.37, stored.getLatitude(), 1e-9);
		assertEquals(8.54, stored.getLongitude(), 1e-9);

		// with "Use location" off the scanner sends none
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enable_gps", false).commit();
		// A fresh scanner after the preference change. A search without a location reads back as
		// latitude and longitude 0.0.
		Search unlocated = stored(scan(start(ScanActivity.class, null), TestImages.catalogueJpeg("garden-monthly.png"))
				.getLongExtra("search_result_id", -1));
		assertEquals(0.0, unlocated.getLatitude(), 0.0);
		assertEquals(0.0, unlocated.getLongitude(), 0.0);
	}
}
