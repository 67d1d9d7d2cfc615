/*
 * Tests SearchActivity's form, the results list it opens and the barcode search screen it hands
 * the name to. The @Before method logs in the device whose mobile id the searches use. A search
 * starts SearchResultActivity, JobSupport.results turns that intent into a ListView, and open()
 * turns a row into the detail intent, or null for a refusal row. At least one field needs two
 * characters after trimming; the form enforces this with a dialog, the barcode screen by starting
 * AlertDialogActivity.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.open;
import static com.drarerex.android.idchecker.JobSupport.results;
import static com.drarerex.android.idchecker.JobSupport.resultsForReference;
import static com.drarerex.android.idchecker.JobSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.drarerex.android.idchecker.data.Search;
import com.drarerex.android.idchecker.preference.UserPreferences;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: search by name, document, reference or barcode; the results list opens a person. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest
{
	@Before
	public void loggedIn()
	{
		JobSupport.loginPreEnrolledDevice();
	}

	@Test
	public void searchByNameListsPersonsWithStatusAndOpensOne() throws Exception
	{
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
		((EditText) search.findViewById(R.id.text_name)).setText("de VRIES");
		search.findViewById(R.id.button_search).performClick();

		ListView list = results(shadowOf(search).getNextStartedActivity());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Jan de Vries", text(list.getChildAt(0), R.id.text_name));
		assertEquals("1980-04-12", text(list.getChildAt(0), R.id.text_dob));
		// Rows 0 and 1 show different status texts, so the status is taken per record.
		assertEquals("Received", text(list.getChildAt(0), R.id.text_status));
		assertEquals("Unknown", text(list.getChildAt(1), R.id.text_status));

		// Row 1 is opened first; its Search travels in the intent as the SEARCH parcelable.
		Intent detail = open(list, 1);
		assertEquals(SearchDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("REF-1005", ((Search) detail.getParcelableExtra("SEARCH")).clientRefField);
		// Two persons in one list get their own photo files, so each detail shows its own photo.
		assertPhoto("photo-jan.jpg", open(list, 0));
		assertPhoto("photo-anna.jpg", open(list, 2));

		// The barcode button hands the typed name to the barcode search.
		search.findViewById(R.id.button_barcode).performClick();
		Intent barcode = shadowOf(search).getNextStartedActivity();
		SearchWithBarcodeLandscapeActivity barcodeSearch = Robolectric.buildActivity(SearchWithBarcodeLandscapeActivity.class,
				barcode).setup().get();
		// The name arrives with its case kept.
		assertEquals("de VRIES", text(barcodeSearch.getWindow().getDecorView(), R.id.text_name));
	}

	@Test
	public void fewerThanTwoCharactersInEveryFieldShowADialog() throws Exception
	{
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
		((EditText) search.findViewById(R.id.text_name)).setText(" a ");
		((EditText) search.findViewById(R.id.text_document_number)).setText("N");
		((EditText) search.findViewById(R.id.text_barcode_number)).setText("4");
		search.findViewById(R.id.button_search).performClick();
		assertEquals(search.getString(R.string.notification_search_minimum_chars),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(search).getNextStartedActivity());

		// Two characters in any one field are enough.
		((EditText) search.findViewById(R.id.text_reference_number)).setText("RE");
		// The short values stay in their fields; the two-character reference alone is enough to
		// start the results screen.
		search.findViewById(R.id.button_search).performClick();
		assertEquals(SearchResultActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		// The validation search by name has the same rule, shown by the alert screen.
		SearchWithBarcodeLandscapeActivity barcodeSearch = Robolectric.buildActivity(SearchWithBarcodeLandscapeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchWithBarcodeLandscapeActivity.class).putExtra("NAME", "a "))
				.setup().get();
		// The barcode screen takes its name from the NAME extra; with "a " it starts
		// AlertDialogActivity with the message in ALERT_DIALOG_MESSAGE instead of showing a dialog
		// itself.
		barcodeSearch.findViewById(R.id.button_search).performClick();
		Intent alert = shadowOf(barcodeSearch).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(search.getString(R.string.notification_search_minimum_chars), alert.getStringExtra("ALERT_DIALOG_MESSAGE"));
	}

	@Test
	public void noResultListsNothingAndARefusalCannotBeOpened() throws Exception
	{
		// A reference unique to this run matches nothing and yields an empty list, not an error
		// row.
		assertEquals(0, resultsForReference("REF-NONE-" + System.nanoTime()).getAdapter().getCount());

		// A device the service does not know gets a refusal row, which does not open.
		UserPreferences preferences = JobSupport.preferences();
		// With this stored mobile id the results hold a single refusal row with errorCodeField 20,
		// and open() returns null for it.
		preferences.setMobileId(4999);
		preferences.write();
		ListView list = resultsForReference("REF-1001");
		assertEquals(20, ((Search) list.getAdapter().getItem(0)).errorCodeField);
		assertNull(open(list, 0));
	}

	/** The detail's photo file holds the photo the service sent. */
	private static void assertPhoto(String served, Intent detail) throws Exception
	{
		// Compares the served file's bytes with the file named by passPhotoField, so the photo
		// must be on disk by the time the detail intent exists.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server", served)),
				Files.readAllBytes(Paths.get(((Search) detail.getParcelableExtra("SEARCH")).passPhotoField)));
	}
}
