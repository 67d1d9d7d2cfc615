/*
 * Runs the validate-person flow in a landscape configuration, starting from the logged-in state
 * set up in @Before. The name path goes from MainActivity to the barcode search screen and rotates
 * to portrait to reach the real name field. It then searches, opens the first result, answers the
 * photo question and checks the stored search record. The barcode path sends an accelerometer
 * tilt, an autofocus callback and a generated Code 128 picture to a shadow camera. It expects a
 * search for the decoded number whose first result opens the detail. JobSupport's open and results
 * turn a search intent into the intent of a chosen result.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.open;
import static com.drarerex.android.idchecker.JobSupport.results;
import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.drarerex.android.idchecker.data.Search;
import com.drarerex.android.idchecker.view.BarcodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 14: validate a person, found by a typed name (then ValidatePersonActivity) or by a barcode in
 * a camera picture (then the detail), on the landscape barcode search screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ValidatePersonJobTest
{
	@Before
	public void loggedIn()
	{
		// Every test starts with the pre-enrolled device logged in.
		JobSupport.loginPreEnrolledDevice();
	}

	@Test
	public void nameSearchFromTheMainMenuValidatesThePerson() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_validate_id).performClick();
		// The search screen is built from the intent MainActivity just started, and its controller
		// is kept for the rotation below.
		ActivityController<SearchWithBarcodeLandscapeActivity> controller = Robolectric.buildActivity(
				SearchWithBarcodeLandscapeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		SearchWithBarcodeLandscapeActivity screen = controller.get();

		// The sideways name field asks for portrait; turning the device shows the real field.
		screen.findViewById(R.id.text_fake_name).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		// Adding +port and calling configurationChange delivers the rotation to the same instance,
		// where the real field replaces the sideways one.
		controller.configurationChange();
		EditText name = screen.findViewById(R.id.text_name);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.text_fake_name).getVisibility());

		name.setText("maria JANSEN");
		screen.findViewById(R.id.button_search).performClick();
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(SearchResultActivity.ACTION_VALIDATE_SEARCH, search.getAction());
		// The search must carry the validate action, and its first result must open
		// ValidatePersonActivity.
		Intent validate = open(results(search), 0);
		assertEquals(ValidatePersonActivity.class.getName(), validate.getComponent().getClassName());

		ValidatePersonActivity person = Robolectric.buildActivity(ValidatePersonActivity.class, validate).setup().get();
		assertNotNull(((ImageView) person.findViewById(R.id.image_passphoto)).getDrawable());
		// The current dialog is remembered so the wait below ends only when a new one, the
		// validation outcome, appears.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		person.findViewById(R.id.button_no).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals(person.getString(R.string.notification_successful_validation),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Searching again by reference REF-1003 shows what was stored: the visual check is done
		// and the photo is marked not OK.
		Search later = (Search) JobSupport.resultsForReference("REF-1003").getAdapter().getItem(0);
		assertTrue(later.visualCheckCompletedField);
		assertFalse(later.passphotoOKField);

		// Leaving while a validation runs: its result no longer reaches the screen.
		PausedExecutorService tasks = JobSupport.holdTasks();
		// A second instance built from the same intent gets a yes answer while tasks are held.
		ActivityController<ValidatePersonActivity> left = Robolectric.buildActivity(ValidatePersonActivity.class, validate).setup();
		left.get().findViewById(R.id.button_yes).performClick();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// It is destroyed before runAll, so the finished validation must leave the latest dialog
		// unchanged.
		left.pause().stop().destroy();
		tasks.runAll();
		ShadowLooper.idleMainLooper();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

		person.findViewById(R.id.button_back).performClick();
		// Back finishes the first screen with RESULT_CANCELED.
		assertTrue(person.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(person).getResultCode());
	}

	@Test
	public void scannedBarcodeFindsThePerson() throws Exception
	{
		// The accelerometer is obtained before the screen is built, so the tilt below can be sent
		// through it.
		Sensor accelerometer = JobSupport.accelerometer();
		SearchWithBarcodeLandscapeActivity screen = Robolectric.buildActivity(SearchWithBarcodeLandscapeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchWithBarcodeLandscapeActivity.class)).setup().get();
		screen.findViewById(R.id.button_scan_barcode).performClick();
		BarcodeReaderView reader = screen.findViewById(R.id.barcode_reader);
		assertEquals(View.VISIBLE, reader.getVisibility());
		// The returned camera is the one the later autofocus and picture callbacks are delivered
		// to.
		Camera camera = JobSupport.startSurface(reader);

		// The device moves: the tilt starts an autofocus, and a focused picture is taken.
		JobSupport.tilt(accelerometer, 0, 0, 9.81f);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A white picture twice the barcode's size with the barcode in its upper-left quarter: a true half-size decode and legacy graphics' top-left crop both hold it.
		BitMatrix bars = new Code128Writer().encode("480012345", BarcodeFormat.CODE_128, 1200, 200);
		// Code128Writer returns at least the requested 1200 by 200, so for that size the picture
		// is 2400 by 400, which is 960000 pixels, stored row by row.
		int width = 2 * bars.getWidth();
		int[] pixels = new int[width * 2 * bars.getHeight()];
		Arrays.fill(pixels, Color.WHITE);
		for (int y = 0; y < bars.getHeight(); y++)
		{
			for (int x = 0; x < bars.getWidth(); x++)
			{
				// Index y * width + x uses the full picture width as the row stride, which keeps
				// the bars in the upper-left quarter.
				pixels[y * width + x] = bars.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		// Width is passed as the stride too, matching how the pixel array was filled.
		Bitmap picture = Bitmap.createBitmap(pixels, width, 2 * bars.getHeight(), Bitmap.Config.ARGB_8888);
		JobSupport.deliverPicture(camera, JobSupport.jpeg(picture));

		Intent search = JobSupport.waitForStartedActivity();
		// The decoded number reaches the search as BARCODE_NUMBER, and its first result opens the
		// detail for REF-1001.
		assertEquals("480012345", search.getStringExtra("BARCODE_NUMBER"));
		Intent detail = open(results(search), 0);
		assertEquals(SearchDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("REF-1001", ((Search) detail.getParcelableExtra("SEARCH")).clientRefField);
	}
}
