/*
 * Checks the help-video variant of the landscape reader, which startReader builds directly with a
 * two-sided ID card selection. watchVideo takes the HelpVideoActivity request the reader started,
 * checks the video's URI and completes playback. Whether that request appears depends on the
 * stored activation's permanent flag and on earlier viewing. shoot presses start, lets the
 * countdown end and delivers an 800x600 blue JPEG through takePicture, after which the tests save,
 * retake or open the zoom. Saved and zoomed pictures are measured against the frame's share of the
 * screen.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.jpeg;
import static com.drarerex.android.idchecker.JobSupport.startSurface;
import static com.drarerex.android.idchecker.JobSupport.storeActivation;
import static com.drarerex.android.idchecker.JobSupport.takePicture;
import static com.drarerex.android.idchecker.JobSupport.tilt;
import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.data.DocumentSelection;
import com.drarerex.android.idchecker.view.DocumentReaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 15: capture with the help video (DocumentReaderLandscapeWithVideoActivity, started with a
 * DOCUMENT_SELECTION as CheckIdActivity starts its reader; HelpVideoActivity plays raw/videohelp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CaptureWithVideoJobTest
{
	@Before
	public void registerSounds()
	{
		// The countdown and shutter sounds need registered media info before the reader plays
		// them.
		JobSupport.registerReaderSounds();
	}

	@Test
	public void permanentUserSeesTheVideoOnceAndCapturesBothSides() throws Exception
	{
		storeActivation(JobSupport.CODE_PERMANENT, true);
		// For a permanent user who has not yet seen the video, the first start must request it.
		DocumentReaderLandscapeWithVideoActivity reader = startReader();
		watchVideo(reader);

		// The camera is started only after the video has finished.
		Camera camera = startSurface(reader.findViewById(R.id.document_reader));
		shoot(reader, camera);
		reader.findViewById(R.id.button_save).performClick();
		TextView instruction = reader.findViewById(R.id.text_instruction);
		// After the first save, the reader switches its instruction to the turn-around label;
		// waiting on that text lets the second side start from the camera view.
		waitUntil(() -> reader.getString(R.string.label_turn_document_around).equals(instruction.getText().toString()));
		assertEquals(View.GONE, reader.findViewById(R.id.document_preview_snapshot).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.button_cancel).getVisibility());
		shoot(reader, camera);
		reader.findViewById(R.id.button_save).performClick();
		waitUntil(reader::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		// The sides come back as a parcelable array under DOCUMENTS, with each entry's sideIndex
		// matching its position.
		Parcelable[] documents = shadowOf(reader).getResultIntent().getParcelableArrayExtra("DOCUMENTS");
		assertEquals(2, documents.length);
		View frame = reader.findViewById(R.id.document_reader_frame);
		DisplayMetrics screen = reader.getResources().getDisplayMetrics();
		for (int side = 0; side < 2; side++)
		{
			Document document = (Document) documents[side];
			assertEquals(side, document.sideIndex);
			assertEquals(2, document.type);
			// The frame's share of the 800x600 picture, turned a quarter.
			BitmapFactory.Options saved = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decode reads only the saved file's size.
			saved.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(document.path, saved);
			// The saved width follows the frame's height and the saved height its width, within 1
			// pixel for rounding. For example, a frame 400 high on a screen 800 high gives a width
			// of 400 * 600 / 800 = 300.
			assertEquals(frame.getHeight() * 600f / screen.heightPixels, saved.outWidth, 1);
			assertEquals(frame.getWidth() * 800f / screen.widthPixels, saved.outHeight, 1);
		}

		// Not again for a permanent user who saw it.
		assertNull(shadowOf(startReader()).getNextStartedActivityForResult());
	}

	@Test
	public void videoEveryTimeForGuests() throws Exception
	{
		storeActivation(JobSupport.CODE_GUEST, false);
		// A guest gets the video request on every start.
		watchVideo(startReader());
		watchVideo(startReader());
	}

	@Test
	public void tiltingDisablesStartAndSwapsTheOverlay() throws Exception
	{
		// The accelerometer is added before the reader is built so the reader's tilt detector
		// registers with it.
		Sensor accelerometer = JobSupport.accelerometer();
		DocumentReaderLandscapeWithVideoActivity reader = startReader();
		View start = reader.findViewById(R.id.button_start);
		View overlay = reader.findViewById(R.id.document_reader_overlay);

		tilt(accelerometer, 0f, 0f, 9.81f);
		assertTrue(start.isEnabled());
		// The overlay's bitmap while the phone is flat is kept, to compare by identity later.
		Bitmap level = ((BitmapDrawable) overlay.getBackground()).getBitmap();

		tilt(accelerometer, 0f, 6.9f, 6.9f);
		assertFalse(start.isEnabled());
		assertNotSame(level, ((BitmapDrawable) overlay.getBackground()).getBitmap());
		// A click on the disabled start button must not start the countdown.
		start.performClick();
		assertFalse(((DocumentReaderView) reader.findViewById(R.id.document_reader)).isTimerStarted());

		tilt(accelerometer, 0f, 0f, 9.81f);
		assertTrue(start.isEnabled());
		// assertSame requires the very same bitmap object back, not an equal copy.
		assertSame(level, ((BitmapDrawable) overlay.getBackground()).getBitmap());
	}

	@Test
	public void previewOpensTheZoomWhichClosesAndRetakeReturnsToTheCamera() throws Exception
	{
		storeActivation(JobSupport.CODE_PERMANENT, true);
		DocumentReaderLandscapeWithVideoActivity reader = startReader();
		View overlay = reader.findViewById(R.id.document_reader_overlay);
		View zoomOverlay = reader.findViewById(R.id.document_preview_zoom_overlay);
		ImageView zoom = reader.findViewById(R.id.document_preview_zoom);
		// Before any capture, a click on the overlay opens no zoom.
		overlay.performClick();
		assertEquals(View.GONE, zoomOverlay.getVisibility());

		shoot(reader, startSurface(reader.findViewById(R.id.document_reader)));
		overlay.performClick();
		assertEquals(View.VISIBLE, zoomOverlay.getVisibility());
		View frame = reader.findViewById(R.id.document_reader_frame);
		DisplayMetrics screen = reader.getResources().getDisplayMetrics();
		// Unlike the saved file, the zoomed drawable is not turned: its width follows the frame's
		// share of 800 across and its height the frame's share of 600 down.
		assertEquals(frame.getWidth() * 800f / screen.widthPixels, zoom.getDrawable().getIntrinsicWidth(), 1);
		assertEquals(frame.getHeight() * 600f / screen.heightPixels, zoom.getDrawable().getIntrinsicHeight(), 1);
		reader.findViewById(R.id.button_close).performClick();
		assertEquals(View.GONE, zoomOverlay.getVisibility());
		// Closing the zoom also clears its image.
		assertNull(zoom.getDrawable());

		reader.findViewById(R.id.button_retake).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.document_preview_snapshot).getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.button_save).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.button_cancel).getVisibility());
		// Retake returns to the camera preview, with cancel in view again and save hidden.
		assertTrue(((DocumentReaderView) reader.findViewById(R.id.document_reader)).isPreviewing());
	}

	/** Starts the reader for a two-sided ID card ("ID card;L;2" in the ScanIDlist), as CheckIdActivity starts its reader. */
	private static DocumentReaderLandscapeWithVideoActivity startReader()
	{
		DocumentSelection idCard = new DocumentSelection();
		idCard.name = "ID card";
		idCard.type = 2;
		idCard.format = DocumentSelection.FORMAT_LANDSCAPE;
		idCard.numberOfSides = 2;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentReaderLandscapeWithVideoActivity.class);
		intent.putExtra("DOCUMENT_SELECTION", idCard);
		// setup runs create through resume, so a returned reader may already have requested the
		// video.
		return Robolectric.buildActivity(DocumentReaderLandscapeWithVideoActivity.class, intent).setup().get();
	}

	/** The reader has asked for the help video: it plays raw/videohelp to its end and closes. */
	private static void watchVideo(Activity reader)
	{
		// The request is null, and the field access throws, if the reader started no activity.
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(HelpVideoActivity.class.getName(), intent.getComponent().getClassName());
		HelpVideoActivity help = Robolectric.buildActivity(HelpVideoActivity.class, intent).setup().get();
		VideoView video = (VideoView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		// The expected URI is built from the package name and the raw resource id.
		assertEquals("android.resource://" + help.getPackageName() + "/" + R.raw.videohelp, shadowOf(video).getVideoURIString());
		// The completion listener is called directly with no player, ending playback; the help
		// screen must then finish.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(help.isFinishing());
	}

	/** Start: the countdown runs on the reader's timer, then the camera focuses and delivers a JPEG of its 800x600 picture size. */
	private static void shoot(Activity reader, Camera camera) throws Exception
	{
		DocumentReaderView view = reader.findViewById(R.id.document_reader);
		reader.findViewById(R.id.button_start).performClick();
		// The countdown must be running right after start is pressed.
		assertTrue(view.isTimerStarted());
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		takePicture(view, camera, jpeg(picture));
		assertEquals(View.VISIBLE, reader.findViewById(R.id.document_preview_snapshot).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.button_save).getVisibility());
		// While a snapshot is shown, cancel is hidden and save is offered.
		assertEquals(View.GONE, reader.findViewById(R.id.button_cancel).getVisibility());
	}
}
