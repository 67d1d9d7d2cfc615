/*
 * Drives the Settings screen under Robolectric from a logged-in or freshly enrolled device, then
 * checks the stored preferences and which activity starts next. Each test builds its activities
 * itself. When one screen starts another for a result, the test builds the next screen from the
 * started intent and feeds the reply back with callOnActivityResult. Background work is either
 * held in a PausedExecutorService and released with runAll, or awaited with waitUntil. Each is
 * followed by idling the main looper so posted callbacks run. startSettings and pickLanguage are
 * the steps the tests share.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.enrollFreshDevice;
import static com.drarerex.android.idchecker.JobSupport.loginPreEnrolledDevice;
import static com.drarerex.android.idchecker.JobSupport.preferences;
import static com.drarerex.android.idchecker.JobSupport.storeLogin;
import static com.drarerex.android.idchecker.JobSupport.typePin;
import static com.drarerex.android.idchecker.JobSupport.waitForStartedActivity;
import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.drarerex.android.idchecker.data.EnrollUser;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.util.LocaleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8 and 9 from Settings: change the language, change the PIN, reactivate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest
{
	/**
	 * Shared application context; its shadow records started activities, which the tests take one
	 * at a time with getNextStartedActivity.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void pickingDutchFetchesDutchSettingsAndComesBackInDutch() throws Exception
	{
		loginPreEnrolledDevice();
		SettingsActivity settings = startSettings();

		// Holding tasks before the pick keeps the settings fetch pending, so the test can show
		// that dismissing the notice alone does not finish the screen.
		PausedExecutorService tasks = JobSupport.holdTasks();
		pickLanguage(settings, "Dutch");
		// The notice is dismissed before the settings in Dutch come in: the screen waits for them.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("De taal is gewijzigd.", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// Dismissal callbacks are posted to the main looper; idling runs them, and the screen must
		// still be open because the held fetch has not run yet.
		ShadowLooper.idleMainLooper();
		assertFalse(settings.isFinishing());
		// Releasing the held fetch and idling again lets its result be stored, after which the
		// screen finishes and starts itself again.
		tasks.runAll();
		ShadowLooper.idleMainLooper();
		// The new lists and language replace the old ones, while the PIN 12345 from the login is
		// kept.
		UserPreferences stored = preferences();
		assertEquals("Paspoort;P;1,Identiteitskaart;L;2,Rijbewijs;L;2", stored.getScanIdList());
		assertEquals("nl", stored.getLanguage());
		assertEquals("Loonheffing;P;1,Loonstrook;P;2,Bankafschrift;P;1", stored.getScanDocList());
		assertEquals("12345", stored.getPIN());
		assertTrue(settings.isFinishing());
		// The next started activity must be SettingsActivity again, so the user comes back to the
		// same screen.
		Intent again = shadowOf(mApp).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());

		// Only the stored language may bring Dutch back, not the locale this process still has.
		LocaleUtils.changeLocale(mApp, "en");
		SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
		restarted.findViewById(R.id.button_change_language).performClick();
		ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		// Menu entries are read from the dialog's adapter as MenuItem objects; index 0 and 1 are
		// the two language choices in menu order.
		assertEquals("Engels", ((MenuItem) menu.getItem(0)).getTitle().toString());
		assertEquals("Nederlands", ((MenuItem) menu.getItem(1)).getTitle().toString());
	}

	@Test
	public void changedPINReachesServiceAndLogsIn() throws Exception
	{
		// Enrolls with PIN 13579 and stores that login, so the current PIN typed below must match
		// it.
		EnrollUser user = enrollFreshDevice("13579");
		storeLogin(user.mobileIDField, user.phoneNumberField, "13579");
		SettingsActivity settings = startSettings();

		settings.findViewById(R.id.button_change_pin).performClick();
		// The request is taken from Settings' shadow; its requestCode is needed later to hand the
		// result back.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		// Clearing the recorded starts makes the next getNextStartedActivity return only what
		// ChangePINActivity itself starts.
		shadowOf(mApp).clearNextStartedActivities();
		// The screen goes off and on: a fresh instance comes back that still answers Settings.
		ChangePINActivity first = Robolectric.buildActivity(ChangePINActivity.class, request.intent).setup().pause().resume().get();
		Intent again = shadowOf(mApp).getNextStartedActivity();
		// The first instance must finish and start itself again with FLAG_ACTIVITY_FORWARD_RESULT,
		// so its eventual reply still answers Settings' original request.
		assertTrue(first.isFinishing() && (again.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// Only the relaunched instance receives the PIN entries.
		ChangePINActivity changePIN = Robolectric.buildActivity(ChangePINActivity.class, again).setup().get();
		typePin(changePIN, R.id.pin_input1, "13579");
		typePin(changePIN, R.id.pin_input_new, "24680");
		typePin(changePIN, R.id.pin_input_new_confirm, "24680");
		// The change completes asynchronously, so the test waits for the screen to finish before
		// reading the stored PIN.
		waitUntil(changePIN::isFinishing);
		assertEquals("24680", preferences().getPIN());

		// Robolectric does not route the result to Settings, so it is handed over with the
		// original request code and the finished screen's result code and intent.
		shadowOf(settings).callOnActivityResult(request.requestCode, shadowOf(changePIN).getResultCode(), shadowOf(changePIN).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals(settings.getString(R.string.notification_change_pin_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A fresh login with 24680 must open MainActivity, showing that the changed PIN is the one
		// now accepted.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(mApp, LoginActivity.class)).setup().get();
		typePin(login, R.id.pin_input, "24680");
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongCurrentPINAndUnconfirmedNewPINAreRefused()
	{
		loginPreEnrolledDevice();
		// ChangePINActivity is opened directly, without Settings, since only its own input checks
		// are under test.
		ChangePINActivity changePIN = Robolectric.buildActivity(ChangePINActivity.class, new Intent(mApp, ChangePINActivity.class)).setup().get();
		View newPIN = changePIN.findViewById(R.id.pin_input2);

		// 54321 differs from the stored 12345: a toast refuses it and the new-PIN section stays
		// hidden.
		typePin(changePIN, R.id.pin_input1, "54321");
		assertEquals(changePIN.getString(R.string.notification_pin_input_nok), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, newPIN.getVisibility());

		typePin(changePIN, R.id.pin_input1, "12345");
		assertEquals(View.VISIBLE, newPIN.getVisibility());
		typePin(changePIN, R.id.pin_input_new, "11111");
		// New PIN and confirmation differ: both fields must be emptied, the screen stays open and
		// the stored PIN is left at 12345.
		typePin(changePIN, R.id.pin_input_new_confirm, "22222");
		assertEquals(changePIN.getString(R.string.notification_pin_confirm_nok), ShadowToast.getTextOfLatestToast());
		assertEquals("", pinText(changePIN, R.id.pin_input_new));
		assertEquals("", pinText(changePIN, R.id.pin_input_new_confirm));
		assertFalse(changePIN.isFinishing());
		assertEquals("12345", preferences().getPIN());
	}

	@Test
	public void pinChangeRefusedByServiceKeepsOldPIN() throws Exception
	{
		// The stand-in gives out mobile user ids from 5001 up, so id 1 is a user it does not know.
		storeLogin(1, "0612345678", "12345");
		// The screen is opened directly with a login the service rejects.
		ChangePINActivity changePIN = Robolectric.buildActivity(ChangePINActivity.class, new Intent(mApp, ChangePINActivity.class)).setup().get();

		typePin(changePIN, R.id.pin_input1, "12345");
		typePin(changePIN, R.id.pin_input_new, "24680");
		typePin(changePIN, R.id.pin_input_new_confirm, "24680");
		// The refusal arrives asynchronously, so the test waits for that specific failure toast
		// instead of checking at once.
		waitUntil(() -> changePIN.getString(R.string.notification_change_pin_nok).equals(ShadowToast.getTextOfLatestToast()));
		// On refusal the screen stays open and the old PIN remains stored.
		assertFalse(changePIN.isFinishing());
		assertEquals("12345", preferences().getPIN());
	}

	@Test
	public void reactivationResetsAndOpensActivation() throws Exception
	{
		loginPreEnrolledDevice();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)).setup().get();
		main.findViewById(R.id.button_settings).performClick();
		// MainActivity opens Settings for a result; the request is kept so the final reply can be
		// delivered to it.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The controller is kept, not just the activity, so this first instance can be paused,
		// stopped and destroyed after it relaunches.
		ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();

		// A language change first relaunches Settings, which hands MainActivity's reply on.
		pickLanguage(first.get(), "English");
		// Dismissing the notice lets the relaunch go ahead once the English settings are in.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		waitUntil(first.get()::isFinishing);
		// The old instance is destroyed before the new one is built, as happens when a screen
		// relaunches itself.
		first.pause().stop().destroy();
		Intent relaunch = shadowOf(mApp).getNextStartedActivity();
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, relaunch).setup().get();

		settings.findViewById(R.id.button_reactivate_app).performClick();
		// Confirms the reactivation dialog with its positive button; idling the looper runs the
		// reset.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Reactivation clears the stored QR code, sets the mobile id to 0 and finishes Settings
		// with a reply for MainActivity.
		assertTrue(settings.isFinishing());
		assertEquals("", preferences().getQRCode());
		assertEquals(0, preferences().getMobileId());

		// Robolectric does not forward by itself: the relaunched screen's reply goes to MainActivity's request.
		shadowOf(main).callOnActivityResult(request.requestCode, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		Intent next = shadowOf(mApp).getNextStartedActivity();
		// MainActivity answers that reply by opening the landscape activation screen with the
		// reactivate action, and finishes itself.
		assertEquals(ActivateQRCodeLandscapeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ActivateQRCodeActivity.ACTION_REACTIVATE_APP, next.getAction());
		assertTrue(main.isFinishing());
	}

	@Test
	public void reactivationDeclinedResetsNothing()
	{
		loginPreEnrolledDevice();
		SettingsActivity settings = startSettings();

		settings.findViewById(R.id.button_reactivate_app).performClick();
		// Declining must leave everything as loginPreEnrolledDevice stored it: the permanent code,
		// mobile id 5001 and no started activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(settings.isFinishing());
		assertEquals(JobSupport.CODE_PERMANENT, preferences().getQRCode());
		assertEquals(5001, preferences().getMobileId());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	/**
	 * Builds Settings through the full create, start and resume cycle, with no caller waiting for
	 * a result.
	 */
	private SettingsActivity startSettings()
	{
		return Robolectric.buildActivity(SettingsActivity.class, new Intent(mApp, SettingsActivity.class)).setup().get();
	}

	/** Clicks the language button and picks the item with this title from the context menu it opens. */
	private static void pickLanguage(Activity activity, String title)
	{
		activity.findViewById(R.id.button_change_language).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Every item whose title matches is clicked; if none matches, nothing is clicked and the
		// menu stays open.
		for (int i = 0; i < items.getCount(); i++)
		{
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title))
			{
				shadowOf(menu).clickOnItem(i);
			}
		}
	}

	/**
	 * Each PIN input id names a container; its inner text_pin_code field holds the typed digits.
	 */
	private static String pinText(Activity activity, int pinInputId)
	{
		return ((EditText) activity.findViewById(pinInputId).findViewById(R.id.text_pin_code)).getText().toString();
	}
}
