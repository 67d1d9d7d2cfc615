/*
 * Exercises the QR activation screens under Robolectric by playing the device's part. startCamera
 * fires the preview view's surface callbacks to get its camera, then gives the window focus. show
 * paints a QR code into an NV21 frame and pushes that frame through the camera's preview callback
 * on every poll until a condition holds. scan builds on show and stops at the first activity the
 * screen starts, returning that intent so a test can check where the code led. Outcomes are read
 * back through a fresh UserPreferences, started intents, a dialog's message and location listener
 * registrations. One test runs the 1D preview task on its own.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.CODE_GUEST;
import static com.drarerex.android.idchecker.JobSupport.CODE_PERMANENT;
import static com.drarerex.android.idchecker.JobSupport.preferences;
import static com.drarerex.android.idchecker.JobSupport.startSurface;
import static com.drarerex.android.idchecker.JobSupport.storeActivation;
import static com.drarerex.android.idchecker.JobSupport.waitForStartedActivity;
import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;

import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.DetectBarcodeFromPreviewTask;
import com.drarerex.android.idchecker.task.DetectBarcodeTask;
import com.drarerex.android.idchecker.view.PreviewView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 2: activation with a QR code that the camera's preview frames show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ActivateJobTest
{
	@Test
	public void qrCodeInPreviewFrameActivates() throws Exception
	{
		ActivityController<ActivateQRCodeLandscapeActivity> controller = Robolectric.buildActivity(ActivateQRCodeLandscapeActivity.class).setup();
		Camera camera = startCamera(controller);

		// The stored values are read through a new UserPreferences after the screen has moved on
		// to LoginActivity, so they show what activation wrote, not an object the screen still
		// holds.
		assertEquals(LoginActivity.class.getName(), scan(camera, CODE_PERMANENT).getComponent().getClassName());
		UserPreferences preferences = preferences();
		assertEquals(CODE_PERMANENT, preferences.getQRCode());
		assertEquals(1001, preferences.getUserId());
		assertEquals("What is the customer number?", preferences.getKlantRefVraag());
		assertEquals("Passport;P;1,ID card;L;2,Driving licence;L;2", preferences.getScanIdList());
	}

	@Test
	public void refusedCodeShowsServiceMessageAndScanningResumesAfterIt() throws Exception
	{
		ActivityController<ActivateQRCodeLandscapeActivity> controller = Robolectric.buildActivity(ActivateQRCodeLandscapeActivity.class).setup();
		Camera camera = startCamera(controller);

		// The nanoTime suffix makes the refused code different in each run.
		Intent alert = scan(camera, "IDC-UNKNOWN-" + System.nanoTime());
		assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
		// The refusal intent is played out by building AlertDialogActivity with it. After the
		// dialog is dismissed and the looper idles, receiveResult passes the activity's result
		// code back to the activation screen, as the system would. The guest scan that follows
		// relies on that result having been delivered.
		AlertDialogActivity alertActivity = Robolectric.buildActivity(AlertDialogActivity.class, alert).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This QR code is unknown.", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		shadowOf(controller.get()).receiveResult(alert, shadowOf(alertActivity).getResultCode(), null);

		assertEquals(CheckIdActivity.class.getName(), scan(camera, CODE_GUEST).getComponent().getClassName());
		assertFalse(preferences().isPermanentUser());
	}

	@Test
	public void reactivationWaitsForAScanAndNoQRCodeOpensProductInfo() throws Exception
	{
		storeActivation(CODE_PERMANENT, true);
		Intent reactivate = new Intent(RuntimeEnvironment.getApplication(), ActivateQRCodeLandscapeActivity.class)
				.setAction(ActivateQRCodeActivity.ACTION_REACTIVATE_APP);
		ActivateQRCodeLandscapeActivity activity = Robolectric.buildActivity(ActivateQRCodeLandscapeActivity.class, reactivate).setup().get();
		// The real-time sleep plus an idle give any background work a chance to finish, so the
		// null that follows shows the reactivating screen starts nothing until a code is scanned.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		activity.findViewById(R.id.button_no_qr_code).performClick();
		Intent browser = waitForStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://product-info.example"), browser.getData());
	}

	@Test
	public void portraitActivationAwaitsALocationFixThatLeavingStops() throws Exception
	{
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// With GPS enabled, the portrait screen has a provider to ask for a fix.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<ActivateQRCodeActivity> controller = Robolectric.buildActivity(ActivateQRCodeActivity.class).setup();

		// Frames stop as soon as a location listener is registered, that is, once the screen is
		// waiting for a fix after taking the code.
		show(startCamera(controller), CODE_PERMANENT, () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertEquals(CODE_PERMANENT, preferences().getQRCode());
		// Leaving the screen through pause, stop and destroy must remove that listener again.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void a1DCodeInAPreviewFrameIsReadAcrossItsBars() throws Exception
	{
		// a frame 240 wide and 320 high, its bars across the frame
		int width = 240;
		int height = 320;
		// The code is encoded 320 modules wide and 1 high, giving one module per pixel row of the
		// 320-high frame.
		BitMatrix code = new Code128Writer().encode("IDC-2001", BarcodeFormat.CODE_128, height, 1);
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int i = 0; i < width * height; i++)
		{
			// Each luma pixel takes the module of its row, counted from the bottom: i = 0 is row 0
			// and module 319, and i = 240 is row 1 and module 318. Every 240-pixel row is
			// therefore all black or all white, so the bars lie across the frame; the chroma bytes
			// from index 76800 on stay 0.
			nv21[i] = (byte) (code.get(height - 1 - i / width, 0) ? 0 : 255);
		}
		DetectBarcodeFromPreviewTask task = new DetectBarcodeFromPreviewTask(nv21, width, height, ImageFormat.NV21,
				Configuration.ORIENTATION_PORTRAIT, DetectBarcodeTask.FORMAT_1D);
		boolean[] done = new boolean[1];
		task.registerListener(finished -> done[0] = true);
		task.execute();
		// The one-element array lets the listener set a flag; waitUntil idles the main looper
		// between checks so the listener's callback is delivered.
		waitUntil(() -> done[0]);
		// String.valueOf turns a null result into the text "null", so a missed read fails the
		// comparison instead of throwing.
		assertEquals("IDC-2001", String.valueOf(task.getResult()));
	}

	/** The device creates the scanner's surface (the camera opens) and gives the screen focus (the frame is placed). */
	private static Camera startCamera(ActivityController<? extends ActivateQRCodeActivity> controller)
	{
		Camera camera = startSurface((PreviewView) controller.get().findViewById(R.id.barcode_reader));
		controller.windowFocusChanged(true);
		return camera;
	}

	/** The camera shows the QR code, inside the frame, in its preview frames until the screen starts another. */
	private static Intent scan(Camera camera, String text) throws Exception
	{
		Intent[] started = new Intent[1];
		// getNextStartedActivity hands each started intent out only once, so the condition keeps
		// the one it saw in the array for scan to return.
		show(camera, text, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The camera shows the QR code, inside the frame, in its preview frames until the condition holds. */
	private static void show(Camera camera, String text, Callable<Boolean> until) throws Exception
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The side is half the shorter preview dimension. A 640x480 preview gives 240, centred
		// with offsets of 200 across and 120 down, so the code's top-left module lands at index
		// 120 * 640 + 200 = 77000.
		int side = Math.min(size.width, size.height) / 2;
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// The whole buffer starts at 255, so everything but the code's dark modules reads as
		// white.
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < side; y++)
		{
			for (int x = 0; x < side; x++)
			{
				if (matrix.get(x, y))
				{
					nv21[(y + (size.height - side) / 2) * size.width + x + (size.width - side) / 2] = 0;
				}
			}
		}
		waitUntil(() ->
		{
			// The same frame goes through the preview callback before every check, so the screen
			// keeps receiving frames while it works; waitUntil fails after 60 seconds.
			shadowOf(camera).invokePreviewCallback(nv21);
			return until.call();
		});
	}
}
