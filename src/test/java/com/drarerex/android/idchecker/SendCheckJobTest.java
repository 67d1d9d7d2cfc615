/*
 * Covers sending captured documents from CheckIdActivity. The send button starts APIService with
 * the image paths and any prompt answers; runUpload runs that service on the test thread and
 * delivers its result, which returns to the screen as a toast or dialog and as notification 1. The
 * tests seed documents with JobSupport.storeDocuments before building the activity, and confirm a
 * success by searching the service for the uploaded reference. A refusal must keep the documents
 * and their files for another try, and a second send while one is pending is answered with a
 * dialog.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.preferences;
import static com.drarerex.android.idchecker.JobSupport.resultsForReference;
import static com.drarerex.android.idchecker.JobSupport.storeDocuments;
import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.service.APIService;
import com.drarerex.android.idchecker.view.DocumentPreviewView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 11: sending the captured check from CheckIdActivity through APIService to the web service. */
@RunWith(RobolectricTestRunner.class)
public class SendCheckJobTest
{
	@Test
	public void sendUploadsTheImagesAndTheServiceHoldsTheCheck() throws Exception
	{
		storeDocuments(JobSupport.CODE_PLAIN, true, 2, 2, 2048);
		ActivityController<CheckIdActivity> controller = Robolectric.buildActivity(CheckIdActivity.class).setup();
		CheckIdActivity check = controller.get();
		String reference = "REF-" + System.nanoTime();
		((EditText) check.findViewById(R.id.text_reference_number)).setText(reference);

		// Send shows the loading view and starts APIService; nothing runs the service until
		// runUpload.
		check.findViewById(R.id.button_send).performClick();
		assertEquals(View.VISIBLE, check.findViewById(R.id.loading_view).getVisibility());
		Intent upload = runUpload();

		// The intent carries paths for a second ID image and for an extra image, so both kinds of
		// document are sent.
		assertTrue(upload.hasExtra("ID_IMAGE2_PATH") && upload.hasExtra("EXTRA_IMAGE1_PATH"));
		// After a successful upload the stored list becomes null rather than empty, and the image
		// files are deleted.
		assertNull(preferences().getDocumentsAsList());
		assertFalse(new File(upload.getStringExtra("ID_IMAGE1_PATH")).exists());
		assertEquals(check.getString(R.string.notification_upload_data_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) check.findViewById(R.id.text_reference_number)).getText().toString());
		assertEquals(View.GONE, check.findViewById(R.id.loading_view).getVisibility());
		// Queries the service by the reference to confirm it holds the check, including a cropped
		// back-side image.
		String found = new String(new URL("https://mobile.api.example/RestService/SearchOn_Name_Docnumber_Referencenumber_Barcode/"
				+ "YOUR_API_ID/YOUR_API_PINCODE/5001/true/false/empty/empty/" + reference + "/0").openStream().readAllBytes(), StandardCharsets.UTF_8);
		// found is the assertion message, so a failure prints the service's reply.
		assertTrue(found, found.contains("<clientRefField>" + reference + "</clientRefField>") && found.contains("<backsideImageCroppedField>"));

		// the notification reports the result and opens the screen on top
		Notification notification = shadowOf(notificationManager()).getNotification(1);
		assertEquals(check.getString(R.string.notification_upload_data_ok), notification.tickerText);
		// The content intent starts CheckIdActivity; delivering it to the open screen through
		// newIntent must cancel notification 1.
		notification.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CheckIdActivity.class.getName(), opened.getComponent().getClassName());
		controller.newIntent(opened);
		assertNull(shadowOf(notificationManager()).getNotification(1));
	}

	@Test
	public void theQuestionOrTheDataCheckIsAskedFirst() throws Exception
	{
		storeDocuments(JobSupport.CODE_PERMANENT, true, 1);
		UserPreferences preferences = preferences();
		// With a customer-reference question set, the dialog shows the question and hides the data
		// check fields.
		preferences.setKlantRefVraag("What is the customer number?");
		preferences.write();
		Robolectric.buildActivity(CheckIdActivity.class).setup().get().findViewById(R.id.button_send).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What is the customer number?", ((TextView) question.findViewById(R.id.text_question)).getText().toString());
		assertEquals(View.GONE, question.findViewById(R.id.do_data_check).getVisibility());
		String answer = "CUST-" + System.nanoTime();
		((EditText) question.findViewById(R.id.text_answer)).setText(answer);
		// The positive answer starts the upload; idling the main looper lets the click's work
		// finish before the service intent is read.
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// No address was asked, so no ZIPCODE extra is sent.
		assertNull(runUpload().getStringExtra("ZIPCODE"));
		// the service holds the check under the answer
		assertEquals(1, resultsForReference(answer).getCount());

		// a user who is not permanent: the address is asked, and only the ID is sent
		storeDocuments(JobSupport.CODE_GUEST, false, 1, 2048);
		preferences = preferences();
		preferences.setKlantRefVraag("");
		preferences.setDoDataCheck(true);
		preferences.write();
		CheckIdActivity check = Robolectric.buildActivity(CheckIdActivity.class).setup().get();
		assertEquals(1, ((DocumentPreviewView) check.findViewById(R.id.document_preview)).getCount());
		check.findViewById(R.id.button_send).performClick();
		AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, address.findViewById(R.id.klant_ref_vraag).getVisibility());
		((EditText) address.findViewById(R.id.text_zipcode)).setText("1234AB");
		((EditText) address.findViewById(R.id.text_housenumber)).setText("12");
		address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Only the service intent is checked here; this upload is never run.
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("1234AB", upload.getStringExtra("ZIPCODE"));
		assertEquals("12", upload.getStringExtra("HOUSE_NUMBER"));
		assertTrue(upload.hasExtra("ID_IMAGE1_PATH"));
		assertFalse(upload.hasExtra("EXTRA_IMAGE1_PATH"));
	}

	@Test
	public void aRefusedUploadKeepsTheDocumentsAndASecondSendWaitsForTheFirst() throws Exception
	{
		// An unknown QR code makes the service refuse the upload; the nanoTime suffix keeps it
		// from matching any known code.
		storeDocuments("IDC-UNKNOWN-" + System.nanoTime(), true, 2, 2);
		CheckIdActivity check = Robolectric.buildActivity(CheckIdActivity.class).setup().get();
		((EditText) check.findViewById(R.id.text_reference_number)).setText("REF-" + System.nanoTime());
		check.findViewById(R.id.button_send).performClick();
		// The second click comes before the first upload has run, so the screen shows the
		// already-uploading dialog instead of starting the service again.
		check.findViewById(R.id.button_send).performClick();
		assertEquals(check.getString(R.string.notification_already_uploading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Intent upload = runUpload();
		assertEquals(View.GONE, check.findViewById(R.id.loading_view).getVisibility());
		// After the refusal both stored documents, their files and the preview count remain, and
		// the notification reports failure.
		assertEquals(2, preferences().getDocumentsAsList().size());
		assertTrue(new File(upload.getStringExtra("ID_IMAGE1_PATH")).exists());
		assertEquals(2, ((DocumentPreviewView) check.findViewById(R.id.document_preview)).getCount());
		assertEquals(check.getString(R.string.notification_upload_data_nok), shadowOf(notificationManager()).getNotification(1).tickerText);
		// The refused second click started no service; a click after the first upload has ended
		// starts one again.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		check.findViewById(R.id.button_send).performClick();
		assertEquals(APIService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theUploadTaskLeavesOutAMissingPictureAndARefusalKeepsTheOthers() throws Exception
	{
		List<Document> documents = storeDocuments("IDC-UNKNOWN-" + System.nanoTime(), true, 2, 2);
		// The first picture's file is removed, so the upload must go on with the remaining one.
		new File(documents.get(0).path).delete();
		CheckIdActivity check = Robolectric.buildActivity(CheckIdActivity.class).setup().get();
		((EditText) check.findViewById(R.id.text_reference_number)).setText("REF-" + System.nanoTime());
		// Calls the upload directly instead of through the button and its prompts; the loading
		// view going back to GONE marks its end.
		check.uploadData("", "5001");
		waitUntil(() -> check.findViewById(R.id.loading_view).getVisibility() == View.GONE);
		// The service's refusal text is shown in a dialog and the remaining picture stays on disk.
		assertEquals("The QR code is unknown or has expired.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(new File(documents.get(1).path).exists());
	}

	@Test
	public void theImagesAreSentAtTheResolutionOfTheSettings() throws Exception
	{
		storeDocuments(JobSupport.CODE_PLAIN, true, 2);
		UserPreferences preferences = preferences();
		// Wi-Fi limits of 50 × 50: the test expects the 64 × 48 pictures to arrive at exactly
		// half, 32 × 24, both within the limits.
		preferences.setResWidthWifi(50);
		preferences.setResHeightWifi(50);
		preferences.write();
		CheckIdActivity check = Robolectric.buildActivity(CheckIdActivity.class).setup().get();
		String reference = "REF-" + System.nanoTime();
		((EditText) check.findViewById(R.id.text_reference_number)).setText(reference);
		check.findViewById(R.id.button_send).performClick();
		runUpload();
		String found = new String(new URL("https://mobile.api.example/RestService/SearchOn_Name_Docnumber_Referencenumber_Barcode/"
				+ "YOUR_API_ID/YOUR_API_PINCODE/5001/true/false/empty/empty/" + reference + "/0").openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Cuts the base64 text of the front image out of the XML reply; (?s) lets the dots match
		// across line breaks.
		String image = found.replaceAll("(?s).*<frontsideImageCroppedField>(.*)</frontsideImageCroppedField>.*", "$1");
		BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
		// the pictures are 64 x 48
		assertEquals(32, sent.getWidth());
		assertEquals(24, sent.getHeight());
	}

	private static NotificationManager notificationManager()
	{
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The host runs the upload service that the screen started, with the same intent (so the receiver it holds is the
	 * screen's), while the device reports the app's screen on top; then the result broadcast is delivered.
	 */
	private static Intent runUpload() throws Exception
	{
		// Takes the intent the screen started and fails if it is not for APIService.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(APIService.class.getName(), intent.getComponent().getClassName());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), CheckIdActivity.class);
		ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setTasks(Collections.singletonList(task));
		APIService service = Robolectric.buildIntentService(APIService.class, intent).create().get();
		// onHandleIntent is protected, so it is called by reflection; it runs on the test thread,
		// so the upload has finished when the call returns.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
		// Delivers the result broadcast and any work posted to the main thread before the caller
		// checks the screen.
		ShadowLooper.idleMainLooper();
		return intent;
	}
}
