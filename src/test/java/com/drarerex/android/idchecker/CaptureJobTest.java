/*
 * Drives the capture of IDs and documents from CheckIdActivity's pickers through the landscape
 * reader and back. checkId stores an activation with the ID and document lists and builds
 * CheckIdActivity. open taps a picker button and the row with a given name, and pick returns the
 * intent CheckIdActivity then starts for a result. The test builds the reader from that intent and
 * gets its camera through startSurface; capture then presses take, waits out the countdown,
 * completes focus and delivers a grey JPEG. The reader's result goes back to CheckIdActivity
 * through receiveResult, and what was stored is checked through UserPreferences, the saved files
 * and the preview list.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.jpeg;
import static com.drarerex.android.idchecker.JobSupport.preferences;
import static com.drarerex.android.idchecker.JobSupport.startSurface;
import static com.drarerex.android.idchecker.JobSupport.storeActivation;
import static com.drarerex.android.idchecker.JobSupport.storeDocuments;
import static com.drarerex.android.idchecker.JobSupport.takePicture;
import static com.drarerex.android.idchecker.JobSupport.tilt;
import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.data.DocumentSelection;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.view.CameraAutoFocusTrigger;
import com.drarerex.android.idchecker.view.DocumentPreviewView;
import com.drarerex.android.idchecker.view.DocumentReaderView;
import com.drarerex.android.idchecker.view.DocumentZoomDialog;
import com.drarerex.android.idchecker.view.TurnDocumentAroundView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Job 10: capturing an ID or document from CheckIdActivity through DocumentReaderLandscapeActivity: the pickers, the
 * camera, save or retake, the sides returned, stored and previewed, replacing and removing, the tilt and the manual tray.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobTest
{
	@Before
	public void registerSounds()
	{
		// Media info for the reader's countdown and shutter sounds is added before each test,
		// because the shadowed media player has no info for a source unless it is registered.
		JobSupport.registerReaderSounds();
	}

	@Test
	public void twoSidedIdIsCapturedStoredAndPreviewed() throws Exception
	{
		CheckIdActivity check = checkId(JobSupport.CODE_PLAIN, true);
		// checkId stores "ID card" as a two-sided entry, so the reader takes two captures before
		// it finishes.
		Intent request = pick(check, R.id.button_scan_id, "ID card");
		DocumentReaderLandscapeActivity reader = Robolectric.buildActivity(DocumentReaderLandscapeActivity.class, request).setup().get();
		Camera camera = startSurface((DocumentReaderView) reader.findViewById(R.id.document_reader));

		capture(reader, camera);
		reader.findViewById(R.id.button_save).performClick();
		TurnDocumentAroundView turn = (TurnDocumentAroundView) reader.findViewById(R.id.turn_document_around_view);
		// The turn-around view shows only briefly after the first save, so stepUntil runs single
		// looper tasks to catch it. Waiting for it to hide again keeps the second capture from
		// starting while it is still up.
		stepUntil(turn::isShowing);
		waitUntil(() -> !turn.isShowing());
		capture(reader, camera);
		reader.findViewById(R.id.button_save).performClick();
		waitUntil(reader::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		// CheckIdActivity stores the returned sides only once receiveResult passes the reader's
		// result intent back, as the system would.
		shadowOf(check).receiveResult(request, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
		List<Document> documents = preferences().getDocumentsAsList();
		assertEquals(2, documents.size());
		for (Document document : documents)
		{
			assertEquals(2, document.type);
			// Each side must name a file that holds the saved picture's bytes.
			assertTrue(new File(document.path).length() > 0);
		}
		DocumentPreviewView preview = (DocumentPreviewView) check.findViewById(R.id.document_preview);
		assertEquals(2, preview.getCount());
		// Clicking the second preview item must open a DocumentZoomDialog, and that dialog must be
		// the latest one and showing.
		preview.performItemClick(null, 1, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DocumentZoomDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pickersAreBuiltFromTheStoredLists() throws Exception
	{
		CheckIdActivity check = checkId(JobSupport.CODE_PLAIN, true);
		check.findViewById(R.id.button_scan_id).performClick();
		// rows idles the looper first so the picker's rows exist; their order follows the stored
		// list.
		assertEquals(List.of("Passport", "ID card"), rows(check, R.id.id_picker));
		Intent request = pick(check, R.id.button_scan_doc, "Payslip");
		assertEquals(View.GONE, check.findViewById(R.id.document_picker).getVisibility());
		// The reader's request carries the chosen entry as the parcelable DOCUMENT_SELECTION
		// extra: the payslip gives type 2048 with two sides.
		DocumentSelection selection = request.getParcelableExtra("DOCUMENT_SELECTION");
		assertEquals(2048, selection.type);
		assertEquals(2, selection.numberOfSides);

		// a user who is not permanent captures IDs only
		assertEquals(View.GONE, checkId(JobSupport.CODE_GUEST, false).findViewById(R.id.button_scan_doc).getVisibility());
	}

	@Test
	public void pickingASecondIdAsksToReplaceTheCurrentOne() throws Exception
	{
		// One stored side of type 1 and one of type 2048 are saved, each with its own picture
		// file.
		List<Document> stored = storeDocuments(JobSupport.CODE_PLAIN, true, 1, 2048);
		CheckIdActivity check = checkId(JobSupport.CODE_PLAIN, true);

		open(check, R.id.button_scan_id, "ID card");
		answer(R.string.notification_remove_current_id, DialogInterface.BUTTON_NEGATIVE);
		// Declining starts no reader and keeps both stored sides.
		assertNull(shadowOf(check).getNextStartedActivity());
		assertEquals(2, preferences().getDocumentsAsList().size());

		open(check, R.id.button_scan_id, "ID card");
		answer(R.string.notification_remove_current_id, DialogInterface.BUTTON_POSITIVE);
		// After a yes, the reader is started for the new ID of type 2. The type 1 side and its
		// file are gone, and only the 2048 side stays.
		DocumentSelection selection = shadowOf(check).getNextStartedActivity().getParcelableExtra("DOCUMENT_SELECTION");
		assertEquals(2, selection.type);
		assertEquals(2048, preferences().getDocumentsAsList().get(0).type);
		assertEquals(1, preferences().getDocumentsAsList().size());
		assertFalse(new File(stored.get(0).path).exists());
	}

	@Test
	public void longPressRemovesADocumentAfterAYes() throws Exception
	{
		List<Document> stored = storeDocuments(JobSupport.CODE_PLAIN, true, 1, 2048);
		CheckIdActivity check = checkId(JobSupport.CODE_PLAIN, true);
		DocumentPreviewView preview = (DocumentPreviewView) check.findViewById(R.id.document_preview);
		// The position of the 2048 item is looked up rather than assumed, so the test does not
		// depend on the preview's order.
		int position = ((Document) preview.getItemAtPosition(0)).type == 2048 ? 0 : 1;

		// The long-click listener is called directly, with no item view.
		preview.getOnItemLongClickListener().onItemLongClick(preview, null, position, position);
		answer(R.string.notification_remove_document, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, preview.getCount());
		assertEquals(1, preferences().getDocumentsAsList().get(0).type);
		// stored.get(1) is the 2048 side, whose file must be deleted along with it.
		assertFalse(new File(stored.get(1).path).exists());
	}

	@Test
	public void retakeShowsTheCameraAgainAndCancelReturnsNothing() throws Exception
	{
		// The accelerometer is added before the reader is built; the listener count checked after
		// the tray closes holds only with it present.
		JobSupport.accelerometer();
		CheckIdActivity check = checkId(JobSupport.CODE_PLAIN, true);
		Intent request = pick(check, R.id.button_scan_id, "Passport");
		DocumentReaderLandscapeActivity reader = Robolectric.buildActivity(DocumentReaderLandscapeActivity.class, request).setup().get();
		capture(reader, startSurface((DocumentReaderView) reader.findViewById(R.id.document_reader)));

		reader.findViewById(R.id.button_retake).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.document_preview_snapshot).getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.button_save).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.button_take).getVisibility());
		// closing the manual tray starts the tilt sensing and the autofocus again
		reader.findViewById(R.id.handle).performClick();
		reader.findViewById(R.id.handle).performClick();
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).getListeners().size());

		reader.findViewById(R.id.button_cancel).performClick();
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
		shadowOf(check).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(reader).getResultIntent());
		assertEquals(0, ((DocumentPreviewView) check.findViewById(R.id.document_preview)).getCount());
		// With nothing saved, getDocumentsAsList gives null, not an empty list.
		assertNull(preferences().getDocumentsAsList());

		// opened with no selection: nothing to capture
		DocumentReaderLandscapeActivity empty = Robolectric.buildActivity(DocumentReaderLandscapeActivity.class, new Intent()).create().get();
		assertTrue(empty.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
	}

	@Test
	public void tiltHidesTakeAndTheManualTrayPausesCapture() throws Exception
	{
		// The sensor must exist before the reader is built so the reader's tilt detector can
		// register with it.
		Sensor accelerometer = JobSupport.accelerometer();
		ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		Intent request = pick(checkId(JobSupport.CODE_PLAIN, true), R.id.button_scan_id, "Passport");
		DocumentReaderLandscapeActivity reader = Robolectric.buildActivity(DocumentReaderLandscapeActivity.class, request).setup().get();
		View take = reader.findViewById(R.id.button_take);

		// Both readings have a length near gravity: 6.9 squared twice is 95.22, whose root is
		// about 9.76 against 9.81. They therefore differ only in direction.
		tilt(accelerometer, 0, 6.9f, 6.9f);
		assertEquals(View.GONE, take.getVisibility());
		tilt(accelerometer, 0, 0, 9.81f);
		assertEquals(View.VISIBLE, take.getVisibility());

		// the passport's vertical tray shows its manual at full width
		assertEquals(reader.getResources().getDimensionPixelSize(R.dimen.manual_content_width), reader.findViewById(R.id.content).getLayoutParams().width);
		DocumentReaderView view = (DocumentReaderView) reader.findViewById(R.id.document_reader);
		// With the countdown started, opening the tray must stop the reader's timer and leave no
		// sensor listener. Closing the tray registers listeners again.
		take.performClick();
		reader.findViewById(R.id.handle).performClick();
		assertFalse(view.isTimerStarted());
		assertTrue(sensors.getListeners().isEmpty());
		reader.findViewById(R.id.handle).performClick();
		assertFalse(sensors.getListeners().isEmpty());
	}

	@Test
	public void autofocusKeepsTriggeringWhenTheMethodOrTimerIntervalChanges() throws Exception
	{
		Sensor accelerometer = JobSupport.accelerometer();
		AtomicInteger triggers = new AtomicInteger();
		// The trigger is built on its own with a callback that counts its triggers, so its method
		// and interval can be switched directly.
		CameraAutoFocusTrigger trigger = new CameraAutoFocusTrigger(RuntimeEnvironment.getApplication(), triggers::incrementAndGet);
		trigger.startTriggeringAutoFocus();

		// to the timer (first trigger after 2.5 s) and straight back: a tilt triggers
		trigger.setMethod(CameraAutoFocusTrigger.METHOD_TIMER);
		// Exactly one trigger after the tilt also shows that the timer set just before fired
		// nothing in between.
		trigger.setMethod(CameraAutoFocusTrigger.METHOD_ACCELEROMETER);
		tilt(accelerometer, 0, 0, 9.81f);
		assertEquals(1, triggers.get());

		// The interval is set before the switch to the timer; waitUntil then allows up to 60
		// seconds for the next trigger.
		trigger.setTimerInterval(100);
		trigger.setMethod(CameraAutoFocusTrigger.METHOD_TIMER);
		waitUntil(() -> triggers.get() > 1);
		trigger.setTimerInterval(60);
		// timed holds the count at the moment the interval changed, in an effectively final local
		// for the lambda. A further trigger must follow, showing the running timer survives the
		// change.
		int timed = triggers.get();
		waitUntil(() -> triggers.get() > timed);
		// destroy stops the trigger so it does not keep firing after the test.
		trigger.destroy();
	}

	/** CheckIdActivity for an activation with the ID and document lists that the stand-in gives IDC-PLAIN-1002. */
	private static CheckIdActivity checkId(String code, boolean permanent)
	{
		// storeActivation writes the code first. The lists are then set on the same preferences
		// and written again, before CheckIdActivity is built and reads them.
		UserPreferences stored = storeActivation(code, permanent);
		stored.setScanIdList("Passport;P;1,ID card;L;2");
		stored.setScanDocList("Payslip;P;2");
		stored.write();
		return Robolectric.buildActivity(CheckIdActivity.class).setup().get();
	}

	/** The names in the open picker. */
	private static List<String> rows(Activity activity, int pickerId)
	{
		ShadowLooper.idleMainLooper();
		// The picker's first child is the ListView; only the rows it has laid out as child views
		// are read.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(pickerId)).getChildAt(0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			names.add(((Button) list.getChildAt(i).findViewById(R.id.button_select_document)).getText().toString());
		}
		return names;
	}

	/** Opens a picker with its button and taps the row with the name; returns the reader's intent. */
	private static Intent pick(CheckIdActivity check, int button, String name) throws Exception
	{
		open(check, button, name);
		// getNextStartedActivityForResult hands each request out only once. It is null, and the
		// field access fails, if no reader was started.
		return shadowOf(check).getNextStartedActivityForResult().intent;
	}

	private static void open(CheckIdActivity check, int button, String name)
	{
		check.findViewById(button).performClick();
		// Any button other than button_scan_id is taken to open the document picker.
		int pickerId = button == R.id.button_scan_id ? R.id.id_picker : R.id.document_picker;
		ListView list = (ListView) ((ViewGroup) check.findViewById(pickerId)).getChildAt(0);
		// A name that is not in the picker gives index -1, for which getChildAt returns null, so
		// the click fails with a NullPointerException.
		list.getChildAt(rows(check, pickerId).indexOf(name)).findViewById(R.id.button_select_document).performClick();
	}

	/** Answers the latest question dialog, which must ask the given message. */
	private static void answer(int message, int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Idling lets the work the answer posts run before the test checks its effects.
		ShadowLooper.idleMainLooper();
	}

	/** Take: the countdown ends, the camera focuses and delivers a picture, which is shown for save or retake. */
	private static void capture(DocumentReaderLandscapeActivity reader, Camera camera) throws Exception
	{
		DocumentReaderView view = (DocumentReaderView) reader.findViewById(R.id.document_reader);
		reader.findViewById(R.id.button_take).performClick();
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		// takePicture waits until the reader's countdown timer has stopped before it completes
		// focus and delivers the picture.
		takePicture(view, camera, jpeg(picture));
		assertEquals(View.VISIBLE, reader.findViewById(R.id.document_preview_snapshot).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.button_save).getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.button_take).getVisibility());
	}

	/** Runs the main looper one task at a time until the condition holds, for what shows only briefly. */
	private static void stepUntil(Callable<Boolean> condition) throws Exception
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call())
		{
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// When the looper has nothing queued, the loop sleeps 20 ms so background threads can
			// post work. Otherwise it runs one task and checks again. waitUntil would drain the
			// whole queue and could run past a state that shows only briefly; this loop fails
			// after 15 seconds.
			if (looper.isIdle())
			{
				Thread.sleep(20);
			}
			else
			{
				looper.runOneTask();
			}
		}
	}
}
