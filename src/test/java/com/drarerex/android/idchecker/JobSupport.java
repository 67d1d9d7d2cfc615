package com.drarerex.android.idchecker;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.data.EnrollUser;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.EnrollUserTask;
import com.drarerex.android.idchecker.util.DeviceUtils;
import com.drarerex.android.idchecker.util.LocalFileUtils;
import com.drarerex.android.idchecker.view.DocumentReaderView;
import com.drarerex.android.idchecker.view.PreviewView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the jobs' tests share: waiting for the app's tasks and timers, the stored preferences, the
 * device's part of the camera (a surface, pictures, sounds, the accelerometer), and the search results.
 */
final class JobSupport
{
	/** Codes and users in the web service stand-in's data (stubs/server/data.xml). */
	static final String CODE_PERMANENT = "IDC-PERM-1001";
	static final String CODE_PLAIN = "IDC-PLAIN-1002";
	static final String CODE_GUEST = "IDC-GUEST-2001";
	static final String CODE_EXPIRED = "IDC-EXPIRED-1003";

	private JobSupport()
	{
	}

	/** Holds the app's background tasks until the test runs them (runAll), for what happens while one runs. */
	static PausedExecutorService holdTasks()
	{
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return tasks;
	}

	/** Runs the main looper, and lets real time pass for background tasks, until the condition holds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (true)
		{
			ShadowLooper.idleMainLooper();
			if (condition.call())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** Waits for the next activity the app starts, and returns its intent. */
	static Intent waitForStartedActivity() throws Exception
	{
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	static UserPreferences preferences()
	{
		return new UserPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores the activation's code and whether its user is permanent, as the activation screen does. */
	static UserPreferences storeActivation(String qrCode, boolean permanent)
	{
		UserPreferences preferences = preferences();
		preferences.setQRCode(qrCode);
		preferences.setPermanentUser(permanent);
		preferences.write();
		return preferences;
	}

	/** Preferences as after activation with the permanent code (settings in English) and enrolment or login. */
	static void storeLogin(long mobileId, String number, String pin)
	{
		UserPreferences preferences = storeActivation(CODE_PERMANENT, true);
		preferences.setScanIdList("Passport;P;1,ID card;L;2,Driving licence;L;2");
		preferences.setScanDocList("Tax form;P;1,Payslip;P;2,Bank statement;P;1");
		preferences.setUserId(1001);
		preferences.setMobileId(mobileId);
		preferences.setMobileNumber(number);
		preferences.setPIN(pin);
		preferences.write();
	}

	/** The login of the stand-in's pre-enrolled device: the searches send its mobile id. */
	static void loginPreEnrolledDevice()
	{
		storeLogin(5001, "0612345678", "12345");
	}

	/** Enrols this test's own device with the stand-in through the app's task, so a test touches no shared user. */
	static EnrollUser enrollFreshDevice(String pin) throws Exception
	{
		String number = "06" + (System.nanoTime() % 100000000L);
		EnrollUserTask task = new EnrollUserTask(number, DeviceUtils.getUniqueId(RuntimeEnvironment.getApplication()), pin, CODE_PERMANENT);
		EnrollUser[] result = new EnrollUser[1];
		task.registerListener(finished -> result[0] = task.getEnrollUser());
		task.execute();
		waitUntil(() -> result[0] != null);
		assertTrue(result[0].SuccesFull);
		return result[0];
	}

	/** Types the digits into the PIN input with this id, as the keyboard does. */
	static void typePin(Activity activity, int pinInputId, String digits)
	{
		((EditText) activity.findViewById(pinInputId).findViewById(R.id.text_pin_code)).setText(digits);
		ShadowLooper.idleMainLooper();
	}

	/** Stores an activation and captured sides of the given types, each with its saved picture, as the reader leaves them. */
	static List<Document> storeDocuments(String code, boolean permanent, int... types) throws Exception
	{
		UserPreferences preferences = storeActivation(code, permanent);
		preferences.setMobileId(5001);
		File dir = LocalFileUtils.getUploadDir(RuntimeEnvironment.getApplication());
		dir.mkdirs();
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		List<Document> documents = new ArrayList<>();
		for (int type : types)
		{
			Document document = new Document();
			document.uuid = "doc-" + System.nanoTime();
			document.type = type;
			document.path = new File(dir, document.uuid + ".jpg").getAbsolutePath();
			Files.write(Paths.get(document.path), jpeg(picture));
			documents.add(document);
		}
		preferences.setDocuments(documents);
		preferences.write();
		return documents;
	}

	/** Opens the results screen with the intent the app sent and waits until the search has come back. */
	static ListView results(Intent intent) throws Exception
	{
		SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		// A frame passes, so the list lays out its rows.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity.findViewById(R.id.list_search_result);
	}

	/** The results of a search by reference, as SearchActivity sends it. */
	static ListView resultsForReference(String reference) throws Exception
	{
		return results(new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
				.putExtra("NAME", "").putExtra("DOCUMENT_NUMBER", "").putExtra("REFERENCE_NUMBER", reference)
				.putExtra("BARCODE_NUMBER", ""));
	}

	/** Taps a result row; returns the intent of the screen it opens. */
	static Intent open(ListView list, int row)
	{
		list.performItemClick(list.getChildAt(row), row, row);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The device creates the camera view's surface: the view opens the camera and starts its preview. */
	static Camera startSurface(PreviewView view)
	{
		SurfaceView surfaceView = (SurfaceView) view.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, 640, 480);
		}
		return ReflectionHelpers.getField(view, "mCamera");
	}

	/** The camera delivers a JPEG picture to the callback the app's last takePicture gave it. */
	static void deliverPicture(Camera camera, byte[] jpeg)
	{
		Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
		callback.onPictureTaken(jpeg, camera);
	}

	/** The picture as the camera encodes it. */
	static byte[] jpeg(Bitmap picture)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * The reader's countdown runs out on its timer thread, which asks the camera to focus; the camera focuses and
	 * delivers the JPEG.
	 */
	static void takePicture(DocumentReaderView view, Camera camera, byte[] jpeg) throws Exception
	{
		waitUntil(() -> !view.isTimerStarted());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		deliverPicture(camera, jpeg);
	}

	/** The document reader's countdown and shutter sounds, as DocumentReaderView plays them. */
	static void registerReaderSounds()
	{
		for (int sound : new int[] { R.raw.single_photo, R.raw.camera_click })
		{
			Uri uri = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo());
		}
	}

	/** Gives the device an accelerometer, for the screens' tilt detectors to register with. */
	static Sensor accelerometer()
	{
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(accelerometer);
		return accelerometer;
	}

	/**
	 * The device reports the accelerometer a little later than its last report (after the detectors' 100 ms gap): flat is
	 * (0, 0, 9.81), tilted forward by about 45 degrees (0, 6.9, 6.9).
	 */
	static void tilt(Sensor accelerometer, float x, float y, float z) throws Exception
	{
		Thread.sleep(150);
		ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, z }).build());
	}
}
