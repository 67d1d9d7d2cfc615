/*
 * Checks the cleanup MainActivity runs when it is built, its menu buttons, and InfoActivity's
 * contact entries. The first test creates files in the upload and images directories, lists one
 * upload in the stored documents, and expects creation to delete the unlisted upload and the old
 * image while keeping the rest. Every click is checked through Robolectric's record of started
 * activities, which the helpers read and consume one intent at a time.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.storeActivation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.util.LocalFileUtils;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5 and 6: the main menu opens each screen and cleans up old files; the info entries dial, mail and browse. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobTest
{
	@Test
	public void mainMenuCleansUpAndOpensEachScreen() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		LocalFileUtils.createDirectories(app);
		// stored is listed in the preferences and must survive; stray sits in the same directory
		// but is unlisted and must be removed.
		File stored = new File(LocalFileUtils.getUploadDir(app), "stored.jpg");
		File stray = new File(LocalFileUtils.getUploadDir(app), "stray.jpg");
		File oldImage = new File(LocalFileUtils.getImagesDir(app), "old.jpg");
		File newImage = new File(LocalFileUtils.getImagesDir(app), "new.jpg");
		for (File file : new File[] { stored, stray, oldImage, newImage })
		{
			assertTrue(file.createNewFile());
		}
		// Backdates old.jpg by two days, 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, computed as a
		// long; new.jpg keeps the current time and must stay.
		assertTrue(oldImage.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		Document document = new Document();
		document.path = stored.getAbsolutePath();
		// The document list is written on top of the activation preferences, so both are in place
		// when MainActivity is created.
		UserPreferences preferences = storeActivation(JobSupport.CODE_PERMANENT, true);
		preferences.setDocuments(Collections.singletonList(document));
		preferences.write();

		// Building the activity runs the cleanup, so the files are checked right after setup().
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		assertTrue(stored.exists());
		assertFalse(stray.exists());
		assertFalse(oldImage.exists());
		assertTrue(newImage.exists());

		// Each assert reads the intent its own click started, provided every click starts one, so
		// each screen is checked against the right button.
		assertOpens(main, R.id.button_info, InfoActivity.class);
		assertOpens(main, R.id.button_settings, SettingsActivity.class);
		assertOpens(main, R.id.button_check_id, CheckIdActivity.class);
		assertOpens(main, R.id.button_search_id, SearchActivity.class);
		assertOpens(main, R.id.button_validate_id, SearchWithBarcodeLandscapeActivity.class);
	}

	@Test
	public void infoEntriesDialMailAndBrowse()
	{
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)).setup().get();

		assertEquals(Uri.parse("tel:+31201234567"), click(info, R.id.text_phone_t, Intent.ACTION_DIAL).getData());
		assertMail(click(info, R.id.text_info_email, Intent.ACTION_SEND), "info@idchecker.example", "Request for information", "more information");
		assertEquals(Uri.parse("http://www.idchecker.example/nl"), click(info, R.id.text_website_nl, Intent.ACTION_VIEW).getData());
	}

	private static void assertOpens(Activity activity, int buttonId, Class<? extends Activity> screen)
	{
		activity.findViewById(buttonId).performClick();
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Fails if the click started nothing with the given action, and returns the intent so the
	 * caller can check its data or extras.
	 */
	private static Intent click(Activity activity, int viewId, String action)
	{
		activity.findViewById(viewId).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent;
	}

	private static void assertMail(Intent intent, String address, String subject, String textPart)
	{
		assertArrayEquals(new String[] { address }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(subject, intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is only checked to contain a phrase, so the rest of the mail text may vary.
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains(textPart));
	}
}
