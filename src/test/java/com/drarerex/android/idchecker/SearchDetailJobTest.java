/*
 * Exercises SearchDetailActivity on results fetched from the service by reference: the fields and
 * status colour it shows, the zoomable pass photo, sending a report with or without an address,
 * and validating a person, including refusals. Each test starts logged in through the @Before
 * method. JobSupport.resultsForReference and open() produce the intent that starts the detail
 * screen. Replies arrive asynchronously, so the tests wait on a toast or on a new dialog, and
 * reports are checked in the mail files found in OUTBOX.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.open;
import static com.drarerex.android.idchecker.JobSupport.resultsForReference;
import static com.drarerex.android.idchecker.JobSupport.text;
import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarerex.android.idchecker.data.Search;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.view.PhotoZoomDialog;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 13: a search result's detail (dates, status, pass photo), its validation and its report; an
 * uploaded check is found by its reference, validated and reported.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailJobTest
{
	/** Where the stand-in, started from the project folder, writes the reports it cannot mail. */
	static final File OUTBOX = new File("stubs/server/state/outbox");

	/**
	 * The detail and validation requests carry the logged-in device's mobile id, as the refused
	 * validation's message shows, so each test starts from a pre-enrolled login.
	 */
	@Before
	public void loggedIn()
	{
		JobSupport.loginPreEnrolledDevice();
	}

	static SearchDetailActivity detail(Intent intent)
	{
		// setup() runs create through resume, so the screen is filled from the intent's Search
		// before this returns.
		return Robolectric.buildActivity(SearchDetailActivity.class, intent).setup().get();
	}

	/** Clicks a button of the dialog on screen and returns the message of the dialog that follows. */
	static String answer(int button) throws Exception
	{
		// Keeps the current dialog so the wait can tell when a different one replaces it; the
		// message is then read from that new dialog.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(button).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The stand-in's report that holds the text. */
	static String report(String text) throws Exception
	{
		// Returns the first file whose text holds the marker, so markers must be unique; the tests
		// make them unique with System.nanoTime().
		for (File file : OUTBOX.listFiles())
		{
			String mail = Files.readString(file.toPath());
			if (mail.contains(text))
			{
				return mail;
			}
		}
		throw new AssertionError("no report with " + text + " in " + OUTBOX.getAbsolutePath());
	}

	@Test
	public void detailShowsThePersonAndReportsToAnotherAddress() throws Exception
	{
		// Row 0 of the results for a fixed reference; the expected values below are what the
		// service holds for it.
		SearchDetailActivity detail = detail(open(resultsForReference("REF-1001"), 0));
		View screen = detail.getWindow().getDecorView();
		assertEquals("Jan de Vries", text(screen, R.id.text_value_name));
		assertEquals("1980-04-12", text(screen, R.id.text_value_dob));
		assertEquals("2031-06-30", text(screen, R.id.text_value_valid_date));
		assertEquals("2024-03-05", text(screen, R.id.text_value_check_date));
		TextView status = detail.findViewById(R.id.text_value_status);
		assertEquals("Administrative check OK", status.getText().toString());
		// Compared as a resolved colour, since getCurrentTextColor returns the colour value, not
		// the resource id.
		assertEquals(detail.getColor(R.color.status_ok), status.getCurrentTextColor());

		ImageView photo = detail.findViewById(R.id.image_passphoto);
		assertNotNull(photo.getDrawable());
		photo.performClick();
		// Clicking the photo must open a PhotoZoomDialog that is showing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoZoomDialog && ShadowDialog.getLatestDialog().isShowing());

		detail.findViewById(R.id.button_prompt_send_report).performClick();
		// The positive answer to the report prompt opens the address panel; idling the main looper
		// lets that change apply before its visibility is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		View sendReport = detail.findViewById(R.id.send_report);
		assertEquals(View.VISIBLE, sendReport.getVisibility());
		// A unique address lets report() find this test's mail among the earlier ones.
		String address = "auditor." + System.nanoTime() + "@example.com";
		((EditText) sendReport.findViewById(R.id.text_email_address)).setText(address);
		sendReport.findViewById(R.id.button_send_report).performClick();
		waitUntil(() -> "Send Report OK".equals(ShadowToast.getTextOfLatestToast()));
		// A successful send hides the address panel again.
		assertEquals(View.GONE, sendReport.getVisibility());
		assertTrue(report("To: " + address).contains("Subject: ID check report REF-1001"));
	}

	@Test
	public void uploadedCheckIsFoundByReferenceValidatedAndReportedWithoutAddress() throws Exception
	{
		// A fresh reference per run, so the search below finds only the check uploaded here.
		String reference = "REF-T" + System.nanoTime();
		// Posts a check straight to the upload form, outside the app, so the search has a new
		// record that carries a photo.
		MultipartEntity form = new MultipartEntity();
		form.addPart("QRcode", new StringBody(JobSupport.CODE_PERMANENT));
		form.addPart("ClientRef", new StringBody(reference));
		form.addPart("MobileUserID", new StringBody("5001"));
		form.addPart("IDImage1", new FileBody(new File("stubs/server/photo-maria.jpg")));
		HttpPost post = new HttpPost("https://upload.example/UploadForm.aspx");
		post.setEntity(form);
		new DefaultHttpClient().execute(post);

		SearchDetailActivity detail = detail(open(resultsForReference(reference), 0));
		assertNotNull(((ImageView) detail.findViewById(R.id.image_passphoto)).getDrawable());
		detail.findViewById(R.id.button_prompt_validate_person).performClick();
		// The validation result is shown in a new dialog after the positive answer; answer() waits
		// for it and returns its message.
		assertEquals(detail.getString(R.string.notification_successful_validation), answer(DialogInterface.BUTTON_POSITIVE));
		// The results are fetched again, so the flags reflect the service's state after
		// validation, not the Search the screen started with.
		Search later = (Search) resultsForReference(reference).getAdapter().getItem(0);
		assertTrue(later.visualCheckCompletedField && later.passphotoOKField);

		detail.findViewById(R.id.button_prompt_send_report).performClick();
		// The negative answer sends the report without asking for an address, and the mail then
		// starts with To: (none).
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> "Send Report OK".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(report("Subject: ID check report " + reference).startsWith("To: (none)"));
	}

	@Test
	public void refusedValidationShowsTheServicesMessageOrTheGenericOne() throws Exception
	{
		// The intent is built while the device is still known, because a search from an unknown
		// device returns a refusal row that open() cannot open.
		Intent intent = open(resultsForReference("REF-1003"), 0);
		// The service no longer knows this device.
		UserPreferences preferences = JobSupport.preferences();
		preferences.setMobileId(4999);
		preferences.write();
		SearchDetailActivity detail = detail(intent);
		detail.findViewById(R.id.button_prompt_validate_person).performClick();
		// The service's own refusal text is shown as is, including the mobile id it did not know.
		assertEquals("Unknown mobile user: 4999.", answer(DialogInterface.BUTTON_NEGATIVE));

		// No connection: no message from the service.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "1");
		try
		{
			detail.findViewById(R.id.button_prompt_validate_person).performClick();
			assertEquals(detail.getString(R.string.notification_failed_validation), answer(DialogInterface.BUTTON_POSITIVE));
		}
		finally
		{
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}

		// Leaving while a validation runs: its result no longer reaches the screen.
		PausedExecutorService tasks = JobSupport.holdTasks();
		ActivityController<SearchDetailActivity> left = Robolectric.buildActivity(SearchDetailActivity.class, intent).setup();
		left.get().findViewById(R.id.button_prompt_validate_person).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The screen is destroyed before the task finishes; running it afterwards must show no new
		// dialog, so the latest dialog is still the prompt.
		left.pause().stop().destroy();
		tasks.runAll();
		ShadowLooper.idleMainLooper();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}
}
