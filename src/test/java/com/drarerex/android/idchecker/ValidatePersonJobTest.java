package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static com.drarerex.android.idchecker.SearchJobTest.open;
import static com.drarerex.android.idchecker.SearchJobTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.drarerex.android.idchecker.data.Search;
import com.drarerex.android.idchecker.view.BarcodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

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
		SearchJobTest.loginPreEnrolledDevice();
	}

	@Test
	public void nameSearchFromTheMainMenuValidatesThePerson() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_validate_id).performClick();
		ActivityController<SearchWithBarcodeLandscapeActivity> controller = Robolectric.buildActivity(
				SearchWithBarcodeLandscapeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		SearchWithBarcodeLandscapeActivity screen = controller.get();

		// The sideways name field asks for portrait; turning the device shows the real field.
		screen.findViewById(R.id.text_fake_name).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		EditText name = screen.findViewById(R.id.text_name);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.text_fake_name).getVisibility());

		name.setText("maria JANSEN");
		screen.findViewById(R.id.button_search).performClick();
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(SearchResultActivity.ACTION_VALIDATE_SEARCH, search.getAction());
		Intent validate = open(results(search), 0);
		assertEquals(ValidatePersonActivity.class.getName(), validate.getComponent().getClassName());

		ValidatePersonActivity person = Robolectric.buildActivity(ValidatePersonActivity.class, validate).setup().get();
		assertNotNull(((ImageView) person.findViewById(R.id.image_passphoto)).getDrawable());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		person.findViewById(R.id.button_no).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals(person.getString(R.string.notification_successful_validation),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Search later = (Search) SearchJobTest.resultsForReference("REF-1003").getAdapter().getItem(0);
		assertTrue(later.visualCheckCompletedField);
		assertFalse(later.passphotoOKField);

		person.findViewById(R.id.button_back).performClick();
		assertTrue(person.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(person).getResultCode());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scannedBarcodeFindsThePerson() throws Exception
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		SearchWithBarcodeLandscapeActivity screen = Robolectric.buildActivity(SearchWithBarcodeLandscapeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchWithBarcodeLandscapeActivity.class)).setup().get();
		screen.findViewById(R.id.button_scan_barcode).performClick();
		BarcodeReaderView reader = screen.findViewById(R.id.barcode_reader);
		assertEquals(View.VISIBLE, reader.getVisibility());
		Camera camera = JobSupport.startSurface(reader);

		// The device moves: the tilt starts an autofocus, and a focused picture is taken.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f})
				.setTimestamp(1).build());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		BitMatrix bars = new Code128Writer().encode("480012345", BarcodeFormat.CODE_128, 600, 200);
		Bitmap picture = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < bars.getWidth(); x++)
		{
			for (int y = 0; y < bars.getHeight(); y++)
			{
				picture.setPixel(x, y, bars.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		JobSupport.deliverPicture(camera, jpeg.toByteArray());

		Intent search = JobSupport.waitForStartedActivity();
		assertEquals("480012345", search.getStringExtra("BARCODE_NUMBER"));
		Intent detail = open(results(search), 0);
		assertEquals(SearchDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("REF-1001", ((Search) detail.getParcelableExtra("SEARCH")).clientRefField);
	}
}
